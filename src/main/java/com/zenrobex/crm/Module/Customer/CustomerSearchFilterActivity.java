/*
 * Lets the user edit a list of customer search filter fields and returns the edited list as the
 * activity result. The fields arrive as a parcelable list in the intent extras and are kept in
 * mItems, which ItemAdapter shows row by row. Group, activity and lead-source fields use a chips
 * row that edits field.list, a list of {code, name} pairs. The other fields use a text row that
 * edits field.value and field.valueCode through date, place, rating and user pickers. Every picker
 * writes back into the same field objects in mItems, so the OK button only has to send mItems
 * back.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.ActivityArea.ActivityArea;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.zenrobex.crm.Module.Group.Group;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.Module.Place.PlaceSelectDialog;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchFilterActivity extends AppCompatActivity {
    /**
     * One key serves both ways: the caller puts the incoming fields under it, and the OK button
     * puts the edited list under it in the result intent.
     */
    public static final String EXTRAS_CUSTOMER_FILTER_FIELDS="filterFields";

    /**
     * Adapter positions index straight into this list, and pickers change its entries in place
     * rather than replacing them.
     */
    private final ArrayList<CustomerSearchFilterField> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    private Context mContext;
    private AppCompatActivity mActivity;

    /**
     * Cache of lead-source {code, name} pairs. It stays empty until the first fetch parses, and
     * getLeadSource checks for emptiness to decide whether to call the service again.
     */
    private List<String[]> LeadSource = new LinkedList<>();
    /**
     * Receives the lead-source pairs, either from the cache or freshly parsed from the service
     * response.
     */
    private interface ListenerGetLeadSource {
        void callback(List<String[]> list);
    }
    /**
     * Kept as a field so the loading dialog's cancel handler can reach the request that is
     * running.
     */
    private WebService webServiceLeadSource = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_search_filter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = getApplicationContext();

        //== region RecycleView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter reads mItems only when it binds rows, so adding the passed fields below,
        // before the first layout pass, needs no notify call.
        recyclerView.setAdapter(mItemAdapter = new ItemAdapter());

        //== region Prepare Variable
        Bundle extras=getIntent().getExtras();
        if (extras != null) {
            // If the extra is missing or null, mItems stays empty and the screen shows no rows; OK
            // would then return an empty list.
            ArrayList<CustomerSearchFilterField> passedFields=extras.getParcelableArrayList(EXTRAS_CUSTOMER_FILTER_FIELDS);
            if (passedFields!=null) {
                mItems.addAll(passedFields);
            }
        }


        //== region Activity Config
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        //== region toolbar view
        TextView txtTitle=(TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle,getString(R.string.abc_filter_with));
        TextView btnOk=(TextView)findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        // Returns the same mItems instance that holds every edit made on this screen. The close
        // button finishes without calling setResult, so the caller gets RESULT_CANCELED and its
        // own fields stay as they were.
        btnOk.setOnClickListener(view -> {
            Intent output= new Intent();
            output.putParcelableArrayListExtra(EXTRAS_CUSTOMER_FILTER_FIELDS,mItems);
            mActivity.setResult(RESULT_OK,output);
            mActivity.finish();
        });
        //== region Button Close
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        // Back arrow drawn white at 56 by 56 pixels.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawableAPI -> {
            iconicsDrawableAPI.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawableAPI.setSizeXPx(56);
            iconicsDrawableAPI.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(view -> finish());
        //== endregion Button Close


        //== region Select Customer Group
        startActivityForResultGroup = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The picker sends back, under EXTRA_KEY, the row position that was sent as a
                // string at launch. It is parsed to find the field to update, and the whole
                // returned selection replaces that field's list.
                if (result.getResultCode() == RESULT_OK) {
                    Intent mIntent = result.getData();
                    if (mIntent != null) {
                        String posString = mIntent.getStringExtra(GroupSelectActivity.EXTRA_KEY);
                        ArrayList<Group> SelectedGroup = (ArrayList<Group>) mIntent.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
                        int pos = Integer.parseInt(posString);
                        // For example, a result key of "2" with groups {g1, A} and {g2, B} sets
                        // the third field's list to [{g1, A}, {g2, B}] and redraws only that row.
                        mItems.get(pos).list = convertGroupToArray(SelectedGroup);
                        mItemAdapter.notifyItemChanged(pos);
                    }
                }
            });
        //== endregion Select Customer Group

        //== region Select Activity

        startActivityForResultArea = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The area picker runs in single-select mode, so the one returned area is wrapped
                // in a one-element list and field.list ends up holding exactly one pair.
                if (result.getResultCode() == RESULT_OK){
                    Intent mIntent=result.getData();
                    String poString= mIntent.getStringExtra(ActivityAreaSelectActivity.EXTRA_KEY);
                    ActivityArea SelectedActivity=(ActivityArea) mIntent.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY);
                    int pos=Integer.parseInt(poString);
                    CustomerSearchFilterField item=mItems.get(pos);
                    ArrayList<ActivityArea> aList=new ArrayList<>();
                    aList.add(SelectedActivity);
                    item.list=convertAreaToArray(aList);
                    mItemAdapter.notifyItemChanged(pos);
                }
            });
        //== endregion Select Activity

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a result with this request code comes back OK, every row is redrawn, posted through
        // the UI thread.
        if (resultCode==RESULT_OK && requestCode==6874) {
            runOnUiThread(() -> mItemAdapter.notifyDataSetChanged());
        }
    }

    /**
     * Both launchers are assigned in onCreate because registerForActivityResult has to be called
     * before the activity is started. The chips row's click handler launches them later.
     */
    private ActivityResultLauncher<Intent> startActivityForResultGroup;
    private ActivityResultLauncher<Intent> startActivityForResultArea;

    @Override
    public void onResume() {
        // Hides the soft keyboard each time the screen comes back to the front, not only on its
        // first show.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }


    /**
     * Linear search that returns the first field with the given mode, or null when none has it.
     */
    private CustomerSearchFilterField getFieldByMode(CustomerSearchFilterField.fieldMode mode){
        for (CustomerSearchFilterField item: mItems) {
            if (item.mode==mode){
                return item;
            }
        }
        return null;
    }

    /**
     * Turns stored pairs into groups, with index 0 as the code and index 1 as the name. Each array
     * needs at least two entries.
     */
    private LinkedList<Group> convertArrayToGroup(List<String[]> sourceData){
        LinkedList<Group> ReturnList=new LinkedList<>();
        for (String[] item:sourceData) {
            Group m=new Group();
            m.code=item[0];
            m.name=item[1];
            ReturnList.add(m);
        }
        return ReturnList;
    }

    /**
     * Same pair layout as the group conversion: index 0 is the code and index 1 is the name.
     */
    private LinkedList<ActivityArea> convertArrayToActivityArea(List<String[]> sourceData){
        LinkedList<ActivityArea> ReturnList=new LinkedList<>();
        for (String[] item:sourceData) {
            ActivityArea m=new ActivityArea();
            m.code=item[0];
            m.name=item[1];
            ReturnList.add(m);
        }
        return ReturnList;
    }

    /**
     * Reverse of convertArrayToGroup. List order is kept, so a round trip keeps the order of the
     * selection.
     */
    private List<String[]> convertGroupToArray(ArrayList<Group> sourceData){
        List<String[]> ReturnList=new LinkedList<>();
        for (Group item:sourceData) {
            String[] m={item.code,item.name};
            ReturnList.add(m);
        }
        return ReturnList;
    }
    /**
     * Builds {code, name} pairs from areas in list order. It is used to store the single area
     * returned by the area picker.
     */
    private List<String[]> convertAreaToArray(ArrayList<ActivityArea> sourceData){
        List<String[]> ReturnList=new LinkedList<>();
        for (ActivityArea item:sourceData) {
            String[] m={item.code,item.name};
            ReturnList.add(m);
        }
        return ReturnList;
    }


    /**
     * The first call fetches from the service behind a loading dialog. Later calls are answered at
     * once from the cache. If the fetch fails, the cache stays empty, so the next tap tries again.
     */
    private void getLeadSource(ListenerGetLeadSource listener){
        if (LeadSource.isEmpty()){

            DialogLoading loading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
            loading.show(getSupportFragmentManager(), "");
            // Cancelling the loading dialog cancels the request that is running.
            loading.setOnCancel(() -> webServiceLeadSource.cancel());
            webServiceLeadSource = WebService.newInstance(mActivity).setAction("RVCRM_06_16").setCallback(new WebService.Callback() {
                @Override
                public void success(JSONObject result) {
                    // Parsing and the listener call run on the UI thread because the listener
                    // opens a dialog. The loading dialog is dismissed first.
                    mActivity.runOnUiThread(() -> {
                        loading.dismiss();
                        List<String[]> listObj = new LinkedList<>();
                        try {
                            // Expects "Data" to be an array of two-element arrays. For example,
                            // [["7","Referral"]] becomes the single pair {"7", "Referral"}.
                            JSONArray mData = result.getJSONArray("Data");
                            for (int i = 0; i <= mData.length() - 1; i++) {
                                JSONArray mChild = mData.getJSONArray(i);
                                String[] mItem = {mChild.getString(0), mChild.getString(1)};
                                listObj.add(mItem);
                            }
                            // The listener is called before the cache is filled. If a
                            // JSONException is thrown while parsing, neither happens and the error
                            // message is shown as a toast.
                            listener.callback(listObj);
                            LeadSource = listObj;
                        } catch (JSONException e) {
                            Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                        }
                    });
                    // Logged after each successful response, outside the UI-thread block, whether
                    // or not parsing succeeds.
                    AnalyticsUtility.setEvent(mActivity, "customer", "View lead Source");
                }
                @Override
                public void error(String message) {
                    // On error the message is toasted and the dialog closed. The cache is left as
                    // it was.
                    Utility.showToastInThread(mActivity, message, 1000);
                    loading.dismiss();
                }
            }).post();
        }
        else{
            // Hands over the cached list instance itself.
            listener.callback(LeadSource);
        }
    }

    /**
     * Shows each field in mItems in one of two row layouts chosen by its mode, and binds the row's
     * editing controls to that field.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_CHIPS = 1;
        private final int VIEW_TYPE_LINK = 2;

        private final int COLOR_ICON=Color.parseColor("#666666");
        private final int COLOR_ACTION=Color.parseColor("#bbbbbb");
        private final int COLOR_INACTIVE=Color.parseColor("#bbbbbb");

        /**
         * 16dp converted to pixels once per adapter. It is used as the top and bottom padding of
         * the text rows.
         */
        private final int MARGIN_FIELD= (int)Utility.convertDpToPixel(16,mContext);

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Group, activity and lead-source fields get the chips layout. Every other mode, such
            // as dates, place, rating and user creator, gets the text layout.
            CustomerSearchFilterField item=mItems.get(position);
            if (item.mode==CustomerSearchFilterField.fieldMode.activity
                    || item.mode==CustomerSearchFilterField.fieldMode.group
                    || item.mode==CustomerSearchFilterField.fieldMode.leadSources){
                return VIEW_TYPE_CHIPS;
            }
            else {
                return VIEW_TYPE_LINK;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_CHIPS) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_chips, parent, false);
                return new ItemViewHolder_chips(view);
            }
            else if (viewType==VIEW_TYPE_LINK) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_textview, parent, false);
                return new ItemViewHolder_link(view);
            }

            // Reached only for a view type other than the two that getItemViewType returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CustomerSearchFilterField item= mItems.get(position);
            // Both holder classes implement SearchFieldHolder, so this cast holds for every view
            // this adapter creates.
            SearchFieldHolder itemHolder = (SearchFieldHolder) holder;
            itemHolder.setupView(item,position);
        }

        private void setIconField(ImageView imageView,CustomerSearchFilterField field,int color){
            // The toCreateDate row shows a blank icon. For other modes, if getIcon returns null,
            // the ImageView is left unchanged.
            if (field.mode==CustomerSearchFilterField.fieldMode.toCreateDate){
                imageView.setImageResource(android.R.color.transparent);
            }
            else {
                IIcon mIcon = CustomerSearchFilterField.getIcon(field);
                if (mIcon != null) {
                    imageView.setImageDrawable(new IconicsDrawable(mContext, mIcon).apply((iconicsDrawableAPI -> {
                        iconicsDrawableAPI.setColorList(ColorStateList.valueOf(color));
                        return null;
                    })));
                }
            }
        }
        /**
         * Uses the default gray icon tint.
         */
        private void setIconField(ImageView imageView,CustomerSearchFilterField field){
            setIconField(imageView, field, COLOR_ICON);
        }

        /**
         * Chips row: a title, a placeholder that shows the same title text, and the chips for the
         * selected pairs.
         */
        class ItemViewHolder_chips extends RecyclerView.ViewHolder implements SearchFieldHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtValue;

            public ChipsView chipsView;

            public View line1;
            public ItemViewHolder_chips(View itemView) {
                super(itemView);
                imgIcon=itemView.findViewById(R.id.imgIcon);
                txtTitle=itemView.findViewById(R.id.txtTitle);
                txtValue=itemView.findViewById(R.id.txtValue);
                chipsView=itemView.findViewById(R.id.chipsView);
                line1=itemView.findViewById(R.id.line1);
            }
            /**
             * Rebinds every listener and the whole chip set on each bind, because recycled holders
             * may still carry another field's state.
             */
            public void setupView(CustomerSearchFilterField field,int position){
                setIconField(imgIcon, field);
                FontFace.instance.setFont(txtTitle,getString(field.titleRes));
                FontFace.instance.setFont(txtValue,getString(field.titleRes));
                txtValue.setTextColor(COLOR_INACTIVE);
                // One listener serves both the placeholder and the chips and branches on the
                // field's mode.
                View.OnClickListener clickValue=view -> {
                    if (field.mode==CustomerSearchFilterField.fieldMode.group){
                        // The current selection is passed so the group picker can start from it.
                        // The position goes out as a string and comes back in the result.
                        LinkedList<Group> selectedG=convertArrayToGroup(field.list);
                        Intent mIntent=new Intent(mActivity, GroupSelectActivity.class);
                        mIntent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE,GroupSelectActivity.MODE_MULTI_SELECT);
                        mIntent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP,selectedG);
                        mIntent.putExtra(GroupSelectActivity.EXTRA_KEY,String.valueOf(position));
                        startActivityForResultGroup.launch(mIntent);
                    }
                    else if(field.mode==CustomerSearchFilterField.fieldMode.activity){
                        Intent intent=new Intent(mActivity, ActivityAreaSelectActivity.class);
                        // The area picker is launched in single-select mode and is not given the
                        // current selection.
                        intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_ONE_SELECT);
                        intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY, String.valueOf(position));
                        startActivityForResultArea.launch(intent);
                    }
                    else if (field.mode==CustomerSearchFilterField.fieldMode.leadSources) {
                        // The dialog lists the lead sources. The chosen pair replaces the whole
                        // list, so a field holds at most one lead source.
                        getLeadSource(result -> {
                            Utility.createDialog(mActivity, result, (dialog, which) -> {
                                String[] item=result.get(which);
                                field.list.clear();
                                field.list.add(item);
                                notifyItemChanged(position);
                            });
                        });
                    }
                };
                if (field.mode==CustomerSearchFilterField.fieldMode.group) {
                    chipsView.setChipsColorRes(R.color.colorPrimary);
                }
                else if (field.mode==CustomerSearchFilterField.fieldMode.activity){
                    chipsView.setChipsColorRes(R.color.colorAccent);
                }
                else if (field.mode==CustomerSearchFilterField.fieldMode.leadSources){
                    chipsView.setChipsColor(Color.parseColor("#00C853"));
                }
                txtValue.setOnClickListener(clickValue);
                chipsView.setOnClickListener(clickValue);
                chipsView.setShowPicture(false);
                // The change listener is detached while the chips are refilled, so any change
                // events raised by addChips do not rewrite field.list. It is attached again just
                // after.
                chipsView.clear();
                chipsView.setOnChangeListener(null);
                List<ChipsViewItem> chips=convertArrayToChips(field.list);
                chipsView.addChips(chips);
                // Removing chips in the view writes the new pairs straight into the field, which
                // is the object the OK button returns.
                chipsView.setOnChangeListener(items -> {
                    field.list=convertChipsToArray(items);
                    setActive(field);
                });
                setActive(field);
            }
            /**
             * A non-empty list shows the title and chips. An empty list shows only the
             * placeholder, and INVISIBLE keeps the hidden views' space in the layout.
             */
            private void setActive(CustomerSearchFilterField field){
                if (!field.list.isEmpty()) {
                    txtTitle.setVisibility(View.VISIBLE);
                    txtValue.setVisibility(View.GONE);
                    chipsView.setVisibility(View.VISIBLE);
                }
                else {
                    txtTitle.setVisibility(View.INVISIBLE);
                    txtValue.setVisibility(View.VISIBLE);
                    chipsView.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Each pair becomes a chip with Id taken from index 0 (the code) and Text from index 1
             * (the name).
             */
            private List<ChipsViewItem> convertArrayToChips(List<String[]> oldList){
                List<ChipsViewItem> chips = new LinkedList<>();
                for (String[] item: oldList) {
                    ChipsViewItem mChips = new ChipsViewItem();
                    mChips.Id = item[0];
                    mChips.Text = item[1];
                    chips.add(mChips);
                }
                return chips;
            }

            /**
             * Reverse of convertArrayToChips, keeping the chip order.
             */
            private List<String[]> convertChipsToArray(List<ChipsViewItem> oldList){
                List<String[]> pairs=new LinkedList<>();
                for (ChipsViewItem item: oldList) {
                    String[] mChips={item.Id,item.Text};
                    pairs.add(mChips);
                }
                return pairs;
            }
        }

        /**
         * Text row for a single-value field: the value text opens a picker chosen by mode, and a
         * close icon clears the value.
         */
        class ItemViewHolder_link extends RecyclerView.ViewHolder implements SearchFieldHolder{
            public RelativeLayout layout;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView txtValue;
            public TextView btnAdd;
            public View line1;

            public ItemViewHolder_link(View itemView) {
                super(itemView);
                layout=itemView.findViewById(R.id.layout);
                imgIcon=itemView.findViewById(R.id.imgIcon);
                btnAction=itemView.findViewById(R.id.btnAction);
                txtTitle=itemView.findViewById(R.id.txtTitle);
                txtValue=itemView.findViewById(R.id.txtValue);
                btnAdd=itemView.findViewById(R.id.btnAdd);
                line1=itemView.findViewById(R.id.line1);
            }

            public void setupView(CustomerSearchFilterField field,int position){
                setIconField(imgIcon, field);
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iconicsDrawableAPI -> {
                    iconicsDrawableAPI.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                    return null;
                }));

                FontFace.instance.setFont(txtTitle,getString(field.titleRes));


                setActive(field);
                // Adds top and bottom padding of MARGIN_FIELD to the row.
                layout.setPadding(0,MARGIN_FIELD,0,MARGIN_FIELD);

                // The add button is hidden on every filter row.
                btnAdd.setVisibility(View.INVISIBLE);
                // Clears both the value and the code. It does nothing when the value is already
                // empty.
                btnAction.setOnClickListener(view -> {
                    if (!field.value.isEmpty()){
                        field.value="";
                        field.valueCode="";
                        setActive(field);
                    }
                });
                txtValue.setOnClickListener(view -> {
                    if (field.mode==CustomerSearchFilterField.fieldMode.fromCreateDate || field.mode==CustomerSearchFilterField.fieldMode.toCreateDate){
                        // The stored value is parsed to seed the date picker. The picked date is
                        // stored as its short-date string in both value and valueCode.
                        DateTimeUtility.DateTimeObj currentDate = DateTimeUtility.getDateTry(mContext, field.value);
                        DateTimeUtility.showDatePicker(mActivity, currentDate, (newDate) -> {
                            field.value = newDate.getShortDate();
                            field.valueCode = field.value;
                            setActive(field);
                        });
                    }
                    else if (field.mode==CustomerSearchFilterField.fieldMode.place){
                        PlaceSelectDialog dl= PlaceSelectDialog.newInstance().setListener(item -> {
                            field.value=item.name;
                            field.valueCode=item.code;
                            // With a place number, for example name "North", code "12" and number
                            // "3", the value becomes "North(3)" and the code becomes "12,3".
                            if (!item.number.isEmpty()) {
                                field.value = field.value + "(" + item.number + ")";
                                field.valueCode = field.valueCode + "," + item.number;
                            }
                            setActive(field);
                        });
                        dl.show(mActivity.getSupportFragmentManager(),"");
                    }
                    else if (field.mode==CustomerSearchFilterField.fieldMode.rating){
                        // Builds five options with codes "1" to "5" and labels like "3 " followed
                        // by the star string. Picking index 2 stores code "3".
                        List<String[]> RatingItems=new LinkedList<>();
                        for (int i = 1; i <= 5; i++) {
                            String[] strings={String.valueOf(i),i+" "+getString(R.string.abc_star)};
                            RatingItems.add(strings);
                        }
                        Utility.createDialog(mActivity, RatingItems, (dialogInterface, i) -> {
                            field.value=RatingItems.get(i)[1];
                            field.valueCode=RatingItems.get(i)[0];
                            setActive(field);
                        });
                    }
                    else if (field.mode==CustomerSearchFilterField.fieldMode.userCreator){
                        // Single-select mode, so only the first returned user is used, for both
                        // name and code.
                        UserSelectDialog dl= UserSelectDialog.newInstance(UserSelectDialog.selectMode.single).setListener(UserItems -> {
                            field.value=UserItems.get(0).name;
                            field.valueCode=UserItems.get(0).user_code;
                            setActive(field);
                        });
                        dl.show(mActivity.getSupportFragmentManager(),"");
                    }
                });
            }

            /**
             * An empty value shows the field title in gray as a placeholder and hides the title
             * and the clear icon. Otherwise the value is shown in black with both of them visible.
             */
            private void setActive(CustomerSearchFilterField field){
                if (field.value.isEmpty()) {
                    FontFace.instance.setFont(txtValue,getString(field.titleRes));
                    txtValue.setTextColor(COLOR_INACTIVE);
                    txtTitle.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.GONE);
                }
                else {
                    FontFace.instance.setFont(txtValue,field.value);
                    txtValue.setTextColor(Color.BLACK);
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Lets onBindViewHolder bind either row type through one call, without checking which holder
     * it has.
     */
    interface SearchFieldHolder{
        void setupView(CustomerSearchFilterField field,int position);
    }
}
