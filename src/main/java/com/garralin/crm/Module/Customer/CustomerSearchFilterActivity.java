/*
 * Shows an editable list of customer search filter fields received from the launching intent and
 * hands the edited list back as the activity result. onCreate copies the parcelable list into
 * mItems, and ItemAdapter renders it. Group, activity area and lead source fields get a chips row;
 * every other mode gets a single-value text row. Values arrive from picker activities started for
 * result, from dialogs, or from a web service for lead sources. Each path writes into the shared
 * CustomerSearchFilterField objects and refreshes the row. OK returns mItems under the same extra
 * key; the close button finishes without setting a result.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.ActivityArea.ActivityArea;
import com.garralin.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.garralin.crm.Module.Group.Group;
import com.garralin.crm.Module.Group.GroupSelectActivity;
import com.garralin.crm.Module.Place.Place;
import com.garralin.crm.Module.Place.PlaceSelectDialog;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.garralin.crm.View.ContactPicker.ContactModel;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter editor screen; its whole state is mItems, which the row holders and onActivityResult
 * change in place.
 */
public class CustomerSearchFilterActivity extends AppCompatActivity {

    public static final int REQUEST_SEARCH_FILTER = 243;
    /**
     * Extra key used twice: to read the incoming field list in onCreate and to write the edited
     * list into the result intent, so the caller reads the result under the same key it sent.
     */
    public static final String EXTRAS_CUSTOMER_FILTER_FIELDS = "filterFields";

    private Context mContext;
    private AppCompatActivity mActivity;
    /**
     * Positions in this list are sent to picker activities as EXTRA_KEY strings and parsed back in
     * onActivityResult, so the list's order and size must not change while a picker is open.
     */
    private ArrayList<CustomerSearchFilterField> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Called before setContentView, so the layout and the getString calls below run after
        // whatever language setting it applies.
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_customer_search_filter);
        // The keyboard starts hidden here; onResume then forces it to stay hidden each time the
        // screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        // The application context is used for icon drawables and dp conversion; the activity
        // reference is needed for dialogs, fragment managers and startActivityForResult.
        mContext = getApplicationContext();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        // The adapter is attached before mItems is filled; this works because getItemCount reads
        // mItems live and the first layout pass happens after onCreate returns.
        mRecyclerView.setAdapter(mItemAdapter);

        Bundle extras = getIntent().getExtras();
        // Without extras the list stays empty and the screen shows no rows.
        if (extras != null) {
            ArrayList<CustomerSearchFilterField> choices = extras.getParcelableArrayList(EXTRAS_CUSTOMER_FILTER_FIELDS);
            mItems.addAll(choices);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is removed because a separate close button with its own back-arrow
        // image is used instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        // The toolbar title is turned off because the title is drawn in the custom toolbar_title
        // TextView.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_filter_with));

        TextView btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent =
                        new Intent();
                // The same field objects edited in place by the rows are returned, so every change
                // made on screen is carried in this list.
                intent.putParcelableArrayListExtra(EXTRAS_CUSTOMER_FILTER_FIELDS, mItems);
                mActivity.setResult(RESULT_OK, intent);
                mActivity.finish();
            }
        });

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,btnCloseImg);

        // finish() without setResult leaves the caller with RESULT_CANCELED and no data, so edits
        // are dropped.
        btnClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {finish();}});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on request code; the repeated requestCode checks inside each case are always
        // true there, so only resultCode decides.
        switch (requestCode) {

            // On an OK result every row is redrawn; this branch changes no field.
            case 6874:

                if (resultCode == RESULT_OK && requestCode == 6874) {
                    ContactModel contact = data.getParcelableExtra("selected_contact");
                    runOnUiThread(new Runnable() {@Override public void run() {mItemAdapter.notifyDataSetChanged();}});
                }
                break;

            case GroupSelectActivity.REQUEST_CODE_SELECT_GROUP:

                if (resultCode == RESULT_OK && requestCode == GroupSelectActivity.REQUEST_CODE_SELECT_GROUP) {

                    String key = data.getStringExtra(GroupSelectActivity.EXTRA_KEY);
                    // Recovers the row index from the string sent by the click handler: a group
                    // row at position 2 sends "2", Integer.valueOf gives 2, and mItems.get(2) is
                    // updated. A non-numeric key would throw NumberFormatException.
                    Integer index = Integer.valueOf(key);

                    // The multi-select result replaces the field's whole list, turned into the
                    // [code, name] pairs that all chip fields share.
                    ArrayList<Group> groups = (ArrayList<Group>) data.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
                    CustomerSearchFilterField filter = mItems.get(index);
                    filter.list = convertGroupToArray(groups);
                    mItemAdapter.notifyItemChanged(index);
                }
                break;

            case ActivityAreaSelectActivity.REQUEST_CODE_SELECT_ACTIVITY_AREA:

                if (resultCode == RESULT_OK && requestCode == ActivityAreaSelectActivity.REQUEST_CODE_SELECT_ACTIVITY_AREA) {

                    String key = data.getStringExtra(ActivityAreaSelectActivity.EXTRA_KEY);
                    Integer index = Integer.valueOf(key);

                    CustomerSearchFilterField filter = mItems.get(index);
                    // The single selected area is wrapped in a one-element list, so this field
                    // holds at most one area after a selection.
                    ActivityArea area = (ActivityArea) data.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY);
                    ArrayList<ActivityArea> areas = new ArrayList<>();
                    areas.add(area);
                    filter.list = convertAreaToArray(areas);
                    mItemAdapter.notifyItemChanged(index);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Reapplied on every resume, so coming back from a picker or dialog does not open the
        // keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    /**
     * Linear scan that returns the first field with the given mode, or null when none matches.
     */
    private CustomerSearchFilterField getFieldByMode(CustomerSearchFilterField.fieldMode mode) {
        for (CustomerSearchFilterField field : mItems)
            if (field.mode == mode) return field;
        return null;
    }

    /**
     * Each array must hold the code at index 0 and the name at index 1; a shorter array throws
     * ArrayIndexOutOfBoundsException. The result is passed to the group picker as its current
     * selection.
     */
    private LinkedList<Group> convertArrayToGroup (List<String[]> list) {
        LinkedList<Group> groups = new LinkedList<>();
        for (String[] item : list) {
            Group group = new Group();
            group.code = item[0];
            group.name = item[1];
            groups.add(group);
        }
        return groups;
    }

    /**
     * Same [code, name] layout as the group conversion, building ActivityArea objects instead.
     */
    private LinkedList<ActivityArea> convertArrayToActivityArea (List<String[]> list) {
        LinkedList<ActivityArea> areas = new LinkedList<>();
        for (String[] item : list) {
            ActivityArea area = new ActivityArea();
            area.code = item[0];
            area.name = item[1];
            areas.add(area);
        }
        return areas;
    }

    /**
     * Inverse of convertArrayToGroup; keeps the picker's order and yields the pair format that
     * ChipsView rows read.
     */
    private List<String[]> convertGroupToArray (ArrayList<Group> groups) {
        List<String[]> list = new LinkedList<>();
        for (Group group : groups) {
            String[] item = new String[] {group.code,group.name};
            list.add(item);
        }
        return list;
    }

    /**
     * Same pair layout for activity areas; used for the one-element list built in
     * onActivityResult.
     */
    private List<String[]> convertAreaToArray (ArrayList<ActivityArea> areas) {
        List<String[]> list = new LinkedList<>();
        for (ActivityArea area : areas) {
            String[] item = new String[] {area.code,area.name};
            list.add(item);
        }
        return list;
    }

    /**
     * Cache of lead sources as [code, label] pairs. An empty list means "not loaded", so a server
     * reply with no entries causes a new request on every click.
     */
    private List<String[]> LeadSource = new LinkedList<>();
    private interface ListenerGetLeadSource {void callback(List<String[]> items);}
    /**
     * Kept in a field so the loading dialog's cancel handler can abort the request in flight.
     */
    private WebService webServiceLeadSource = null;
    /**
     * Serves lead sources from the cache when filled; otherwise shows a cancellable loading
     * dialog, posts the request and, on success, parses, calls the listener and fills the cache.
     * The listener is called on the UI thread in both paths.
     */
    private void getLeadSource(final ListenerGetLeadSource listener) {

        if (LeadSource.size() == 0) {
            final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
            dialogLoading.show(mActivity.getFragmentManager(), "");
            // The handler reads webServiceLeadSource, which is assigned just below; a cancel only
            // happens after the dialog is shown, by which time the field is set.
            dialogLoading.setOnCancel(new DialogLoading.listener() {@Override public void onCancel() {webServiceLeadSource.cancel();}});
            webServiceLeadSource = WebService.newInstance(mActivity)
                    .setAction("RVCRM_06_16")
                    .setCallback(new WebService.Callback() {
                        @Override
                        public void success(final JSONObject json) {
                            // Parsing and the callback run on the UI thread because the listener
                            // opens a dialog.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.dismiss();
                                    final List<String[]> items = new LinkedList<>();
                                    try {
                                        JSONArray PlaceArray = json.getJSONArray("Data");
                                        // Each element of "Data" is itself an array whose first
                                        // two entries become code and label; the bound i <= length
                                        // - 1 is the same as i < length.
                                        for (int i = 0; i <= PlaceArray.length() - 1; i++) {
                                            JSONArray _data = PlaceArray.getJSONArray(i);
                                            final String[] item = new String[]{_data.getString(0), _data.getString(1)};
                                            items.add(item);
                                        }
                                        // The listener runs before the cache is set. On a
                                        // JSONException neither happens, so the cache stays empty
                                        // and the next click fetches again.
                                        listener.callback(items);
                                        LeadSource = items;
                                    } catch (JSONException e) {
                                        Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                                    }
                                }
                            });
                            // Logged on every successful reply, including one whose parsing
                            // failed.
                            AnalyticsUtility.setEvent(mActivity, "customer", "View lead Source");
                        }

                        @Override
                        public void error(String message) {
                            // On error only a toast is shown and the dialog closed; the cache is
                            // unchanged, so the next click retries.
                            Utility.showToastInThread(mActivity, message, 1000);
                            dialogLoading.dismiss();
                        }
                    })
                    .post();
        }
        else listener.callback(LeadSource);
    }

    /**
     * Lets onBindViewHolder hand a field to either row type without knowing which holder class it
     * has.
     */
    interface SearchFieldHolder {
        void setupView(CustomerSearchFilterField field, int position);
    }


    /**
     * Two row kinds: chips rows for multi-item fields and link rows for single-value fields,
     * chosen per position by the field's mode.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_CHIPS = 1;
        private final int VIEW_TYPE_LINK = 2;
        private int COLOR_ICON = Color.parseColor("#666666");
        private int COLOR_ACTION = Color.parseColor("#bbbbbb");
        private int COLOR_INACTIVE = Color.parseColor("#bbbbbb");
        /**
         * 16dp converted to pixels once per adapter and reused as the top and bottom padding of
         * each link row.
         */
        private int MARGIN_FIELD = (int) Utility.convertDpToPixel(16,mContext);

        public ItemAdapter() {
        }

        public int getItemCount() {
            // Reads mItems live, so items added after the adapter is attached are counted.
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            CustomerSearchFilterField field = mItems.get(position);
            // Only these three modes use chips; every other mode, including dates, place, rating
            // and creator user, falls to the link row.
            if (field.mode == CustomerSearchFilterField.fieldMode.activity ||
                field.mode == CustomerSearchFilterField.fieldMode.group ||
                field.mode == CustomerSearchFilterField.fieldMode.leadSources) return VIEW_TYPE_CHIPS;
            else return VIEW_TYPE_LINK;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView;
            RecyclerView.ViewHolder holder;

            if (viewType == VIEW_TYPE_CHIPS) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_chips, parent, false);
                holder = new ItemViewHolder_chips(itemView);
                return holder;
            }
            else if (viewType == VIEW_TYPE_LINK) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_textview, parent, false);
                holder = new ItemViewHolder_link(itemView);
                return holder;
            }
            else return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final CustomerSearchFilterField field = mItems.get(position);

            ((SearchFieldHolder)holder).setupView(field,position);

        }

        private void setIconField(ImageView imgIcon, CustomerSearchFilterField field, int color) {

            // The toCreateDate row shows a transparent image instead of an icon; every other mode
            // gets its icon from CustomerSearchFilterField.getIcon.
            if (field.mode == CustomerSearchFilterField.fieldMode.toCreateDate)
                imgIcon.setImageResource(android.R.color.transparent);
            else {
                IIcon icon = CustomerSearchFilterField.getIcon(field);
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, icon).color(color));
            }
        }

        /**
         * Shortcut that tints the icon with the default icon grey.
         */
        private void setIconField(ImageView imgIcon, CustomerSearchFilterField field) {
            setIconField(imgIcon,field,COLOR_ICON);
        }

        /**
         * Row for list-valued fields: chips show the current [code, name] pairs, and tapping the
         * placeholder or the chips opens the mode's picker.
         */
        class ItemViewHolder_chips extends RecyclerView.ViewHolder implements SearchFieldHolder {

            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtValue;
            public ChipsView chipsView;
            public View line1;

            public ItemViewHolder_chips(View itemView) {
                super(itemView);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtValue = (TextView) itemView.findViewById(R.id.txtValue);
                chipsView = (ChipsView) itemView.findViewById(R.id.chipsView);
                line1 = itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final CustomerSearchFilterField field, final int position) {

                setIconField(imgIcon, field);
                // The title and the placeholder both show the field's title; the placeholder is
                // greyed until items exist.
                FontFace.instance.setFont(txtTitle,getString(field.titleRes));
                FontFace.instance.setFont(txtValue,getString(field.titleRes));
                txtValue.setTextColor(COLOR_INACTIVE);

                // One listener, shared by the placeholder text and the chips view, decides by mode
                // which picker to open.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override public void onClick(View view) {

                        if (field.mode == CustomerSearchFilterField.fieldMode.group) {

                            // The current pairs are turned into Group objects so the multi-select
                            // picker opens with them already chosen.
                            LinkedList<Group> groups = convertArrayToGroup(field.list);
                            Intent intent = new Intent(mActivity, GroupSelectActivity.class);
                            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MULTI_SELECT);
                            intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, groups);
                            // The row position goes out as a string and comes back through
                            // EXTRA_KEY to find this field in onActivityResult.
                            intent.putExtra(GroupSelectActivity.EXTRA_KEY, String.valueOf(position));
                            mActivity.startActivityForResult(intent, GroupSelectActivity.REQUEST_CODE_SELECT_GROUP);
                        }

                        else if (field.mode == CustomerSearchFilterField.fieldMode.activity) {

                            Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class);
                            // Single-select mode, and no current selection is passed, so the
                            // picker opens without a preselected area.
                            intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_ONE_SELECT);
                            intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY, String.valueOf(position));
                            mActivity.startActivityForResult(intent, ActivityAreaSelectActivity.REQUEST_CODE_SELECT_ACTIVITY_AREA);
                        }

                        else if (field.mode == CustomerSearchFilterField.fieldMode.leadSources) {

                            // Loads, or reuses, the lead source list and shows it as a choice
                            // dialog.
                            getLeadSource(new ListenerGetLeadSource() {
                                @Override
                                public void callback(final List<String[]> items) {

                                    Utility.createDialog(mActivity, items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            String[] item = items.get(i);
                                            // Clearing before adding keeps at most one lead
                                            // source; notifyItemChanged rebinds the row so the new
                                            // chip and visibility appear.
                                            field.list.clear();
                                            field.list.add(item);
                                            notifyItemChanged(position);
                                        }
                                    });
                                }
                            });
                        }
                    }
                };

                // Chip color depends on mode; the three modes always match one branch because only
                // they get chips rows.
                if (field.mode == CustomerSearchFilterField.fieldMode.group)
                    chipsView.setChipsColorRes(R.color.colorPrimary);
                else if (field.mode == CustomerSearchFilterField.fieldMode.activity)
                    chipsView.setChipsColorRes(R.color.colorAccent);
                else if (field.mode == CustomerSearchFilterField.fieldMode.leadSources)
                    chipsView.setChipsColor(Color.parseColor("#00C853"));

                txtValue.setOnClickListener(clickListener);
                chipsView.setOnClickListener(clickListener);

                chipsView.setShowPicture(false);
                // The change listener is detached while the chips are cleared and refilled, so any
                // callbacks raised during the refill never reach a field. This holder may be
                // recycled, and the old listener holds the field it showed before.
                chipsView.clear();
                chipsView.setOnChangeListener(null);
                // Refilled from the field's pairs, so the row always matches field.list after a
                // bind.
                List<ChipsViewItem> list = convertArrayToChips(field.list);
                chipsView.addChips(list);
                chipsView.setOnChangeListener(new ChipsView.OnChangeListener(){
                    @Override
                    public void change(List<ChipsViewItem> list) {
                        // When the user changes chips in the view, the field's list is rebuilt
                        // from the chips and visibility updated without a rebind.
                        field.list = convertChipsToArray(list);
                        setActive(field);
                    }
                });

                setActive(field);
            }

            /**
             * A non-empty list shows the title label and chips; an empty one shows the
             * placeholder. INVISIBLE keeps the hidden views' space in the layout, GONE does not.
             */
            private void setActive(CustomerSearchFilterField field) {

                if (field.list.size() > 0) {
                    txtTitle.setVisibility(View.VISIBLE);
                    txtValue.setVisibility(View.GONE);
                    chipsView.setVisibility(View.VISIBLE);
                } else {
                    txtTitle.setVisibility(View.INVISIBLE);
                    txtValue.setVisibility(View.VISIBLE);
                    chipsView.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Maps each pair to a chip, with the code as Id and the name as display Text.
             */
            private List<ChipsViewItem> convertArrayToChips (List<String[]> list) {

                List<ChipsViewItem> items = new LinkedList<>();

                for (String[] item : list) {
                    ChipsViewItem chi = new ChipsViewItem();
                    chi.Id = item[0];
                    chi.Text = item[1];
                    items.add(chi);
                }
                return items;
            }

            /**
             * Inverse of convertArrayToChips; chip order becomes list order.
             */
            private List<String[]> convertChipsToArray (List<ChipsViewItem> list) {

                List<String[]> items = new LinkedList<>();

                for (ChipsViewItem item : list) {
                    items.add(new String[]{item.Id, item.Text});
                }
                return items;
            }
        }

        /**
         * Row for single-value fields: the value text opens the mode's picker, and a close button
         * clears the value.
         */
        class ItemViewHolder_link extends RecyclerView.ViewHolder implements SearchFieldHolder {

            public RelativeLayout layout;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView txtValue;
            public TextView btnAdd;
            public View line1;

            public ItemViewHolder_link(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                btnAction = (ImageView) itemView.findViewById(R.id.btnAction);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtValue = (TextView) itemView.findViewById(R.id.txtValue);
                btnAdd = (TextView) itemView.findViewById(R.id.btnAdd);
                line1 = itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final CustomerSearchFilterField field, final int position) {

                setIconField(imgIcon, field);

                // The clear button, shown only when the field has a value.
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
                FontFace.instance.setFont(txtTitle,getString(field.titleRes));
                setActive(field);
                // Padding and the hidden add button are reset on every bind because recycled views
                // may keep earlier settings.
                layout.setPadding(0,MARGIN_FIELD,0,MARGIN_FIELD);
                btnAdd.setVisibility(View.INVISIBLE);

                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears only a non-empty value; value and valueCode are both emptied, so
                        // a cleared field looks the same as one never set.
                        if (!field.value.equals("")) {
                            field.value = "";
                            field.valueCode = "";
                            setActive(field);
                        }
                    }
                });

                txtValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (field.mode == CustomerSearchFilterField.fieldMode.fromCreateDate
                                || field.mode == CustomerSearchFilterField.fieldMode.toCreateDate) {

                            // The current value is parsed as the picker's starting date; the
                            // chosen short date is stored as both display value and code.
                            DateTimeUtility.DateTimeObj obj = DateTimeUtility.getDateTry(mContext, field.value);
                            DateTimeUtility.showDatePicker(mActivity, obj, new DateTimeUtility.OnDateTimeSetListener() {
                                @Override
                                public void onDateTimeSet(DateTimeUtility.DateTimeObj obj) {
                                    field.value = obj.getShortDate();
                                    field.valueCode = field.value;
                                    setActive(field);
                                }
                            });
                        } else if (field.mode == CustomerSearchFilterField.fieldMode.place) {
                            PlaceSelectDialog.newInstance().setListener(new PlaceSelectDialog.Listener() {
                                @Override
                                public void select(Place place) {
                                    field.value = place.name;
                                    field.valueCode = place.code;
                                    // With a non-empty number, name "Center", code "12" and number
                                    // "3" give value "Center(3)" and valueCode "12,3"; an empty
                                    // number leaves the plain name and code.
                                    if (!place.number.equals("")) {
                                        field.value += "(" + place.number + ")";
                                        field.valueCode += "," + place.number;
                                    }
                                    setActive(field);
                                }
                            }).show(mActivity.getFragmentManager(),"");
                        } else if (field.mode == CustomerSearchFilterField.fieldMode.rating) {
                            final List<String[]> list = new LinkedList<>();
                            // Builds five choices, code "1" to "5", each shown as the number
                            // followed by the star string; picking index 2 stores code "3" and
                            // label "3 " plus that string.
                            for (int i=1;i<=5;i++) {
                                String[] line = {String.valueOf(i), String.valueOf(i) + " " + getString(R.string.abc_star)};
                                list.add(line);
                            }
                            Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int position) {
                                        field.value = list.get(position)[1];
                                        field.valueCode = list.get(position)[0];
                                        setActive(field);
                                }
                            });
                        } else if (field.mode == CustomerSearchFilterField.fieldMode.userCreator) {

                            // Single-select mode, so only the first returned user is stored, as
                            // name for display and user_code as the code.
                            UserSelectDialog.newInstance(UserSelectDialog.selectMode.single)
                                    .setListener(new UserSelectDialog.Listener() {
                                        @Override
                                        public void select(List<User> items) {
                                            field.value = items.get(0).name;
                                            field.valueCode = items.get(0).user_code;
                                            setActive(field);
                                        }
                                    }).show(mActivity.getFragmentManager(), "");
                        }
                    }
                });
            }

            /**
             * An empty value shows the field title in grey, hides the label and removes the clear
             * button; otherwise the value is shown in black with the label and clear button.
             */
            private void setActive(CustomerSearchFilterField field) {

                if (field.value.equals("")) {
                    FontFace.instance.setFont(txtValue,getString(field.titleRes));
                    txtValue.setTextColor(COLOR_INACTIVE);
                    txtTitle.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.GONE);
                } else {
                    FontFace.instance.setFont(txtValue, field.value);
                    txtValue.setTextColor(Color.BLACK);
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Forwards each onTextChanged text to the optional listener; the other two TextWatcher
     * callbacks do nothing.
     */
    private class MyTextWatcher implements TextWatcher {

        private ChangeTextListener listener;

        public void setListener(ChangeTextListener _listener) {
            listener = _listener;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Nothing is forwarded until setListener has been called with a non-null listener.
            if (listener != null) listener.change(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }

    /**
     * Receives the full current text after each change reported by MyTextWatcher.
     */
    interface ChangeTextListener {
        void change(String text);
    }
}
