/*
 * Binds a list of report filter fields to editable rows and turns the values the user enters back
 * into filter conditions. getItemViewType maps each field's VisibleInOutputMode to one of five row
 * kinds, and onCreateViewHolder inflates a matching holder. Each holder's setupView writes user
 * edits straight into the shared ReportFilterField objects, in Value1 and Value2. getCondition
 * later reads those same objects, so the field list is the only state passed from editing to
 * querying. Single-select and multi-select rows share createDialog. Multi-select values are kept
 * in Value1 as one comma-joined string.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Report.ReportFilterField.Mode;
import com.garralin.crm.Module.Report.ReportFilterField.ReportDomainsObject;
import com.garralin.crm.R;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.DateTimeUtility.DateTimeObj;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ReportFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType. Progress is used only for null entries in the list.
     */
    private final int VIEW_TYPE_PROGRESS = 0;
    private final int VIEW_TYPE_TEXT = 1;
    private final int VIEW_TYPE_DATE = 2;
    private final int VIEW_TYPE_SELECT = 3;
    private final int VIEW_TYPE_MULTI_SELECT = 4;

    /**
     * Shared with the caller: holders change Value1 and Value2 on these objects in place. A null
     * element stands for a loading row.
     */
    private List<ReportFilterField> mItems;
    private Activity mActivity;

    /**
     * Colors used for the field icon, for empty placeholder text and for clear buttons.
     */
    private int COLOR_ICON = Color.parseColor("#666666");
    private int COLOR_UN_ACTIVE = Color.parseColor("#bbbbbb");
    private int COLOR_ACTION = Color.parseColor("#bbbbbb");

    public ReportFilterAdapter(Activity activity, List<ReportFilterField> items) {
        mItems = items;
        mActivity = activity;
    }

    /**
     * Replaces the list reference only and does not notify the RecyclerView, so the caller must
     * trigger a refresh.
     */
    public void setItems(List<ReportFilterField> items) {
        mItems = items;
    }

    /**
     * Builds one condition per field that has at least one non-empty value, stamped with the given
     * report id and the current user's language. Null entries are skipped. Value1 and Value2 must
     * not be null, because equals is called on them. For example, a date field with Value1 "" and
     * Value2 set still yields a condition, with an empty Value1.
     */
    public ArrayList<ReportFilterCondition> getCondition(String pReportId) {
        ArrayList<ReportFilterCondition> result = new ArrayList<ReportFilterCondition>();

        String Language = UserCurrent.getInstance().language;

        for (ReportFilterField filterField : mItems) {
            if (filterField != null && (!filterField.Value1.equals("") || !filterField.Value2.equals(""))) {
                ReportFilterCondition condition = new ReportFilterCondition();
                condition.UID =  filterField.UID;
                condition.ReportId = pReportId;
                condition.TableName = filterField.TableName;
                condition.FieldName = filterField.FieldName;
                condition.Value1 = filterField.Value1;
                condition.Value2 = filterField.Value2;
                condition.Language = Language;
                result.add(condition);
            }
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null item becomes a progress row. Any mode not matched below falls back to a plain
        // text row.
        ReportFilterField item = mItems.get(position);

        if (item == null)
            return VIEW_TYPE_PROGRESS;

        else if (item.VisibleInOutputMode == ReportFilterField.Mode.Text) {
            return VIEW_TYPE_TEXT;
        } else if (item.VisibleInOutputMode == ReportFilterField.Mode.DatePicker) {
            return VIEW_TYPE_DATE;
        } else if (
                item.VisibleInOutputMode == ReportFilterField.Mode.SelectWithList
                        || item.VisibleInOutputMode == ReportFilterField.Mode.SelectWithObject
                ) {
            return VIEW_TYPE_SELECT;
        } else if (
                item.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithList
                        || item.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithObject
                ) {
            return VIEW_TYPE_MULTI_SELECT;
        }

        return VIEW_TYPE_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the five view types from getItemViewType reach here, so the final null return is
        // not hit for them.
        if (viewType == VIEW_TYPE_PROGRESS) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_inbox_loading_item, parent, false);
            return new ItemViewHolderProgress(v1);
        } else if (viewType == VIEW_TYPE_TEXT) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_report_filter_edittext, parent, false);
            return new ItemViewHolder_text(v1);

        } else if (viewType == VIEW_TYPE_DATE) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_report_filter_date, parent, false);
            return new ItemViewHolder_date(v1);

        } else if (viewType == VIEW_TYPE_SELECT) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_report_filter_list, parent, false);
            return new ItemViewHolder_list(v1);

        } else if (viewType == VIEW_TYPE_MULTI_SELECT) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_report_filter_chips, parent, false);
            return new ItemViewHolder_chips(v1);

        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Progress rows need no data. Every other holder implements ReportFilterHolder, so the
        // cast holds for all non-progress types.
        if (holder instanceof ItemViewHolderProgress) {
            ItemViewHolderProgress itemViewHolder = (ItemViewHolderProgress) holder;
        } else {
            final ReportFilterField item = mItems.get(position);
            final ReportFilterHolder reportFilterHolder = (ReportFilterHolder) holder;
            reportFilterHolder.setupView(item, position);
        }
    }

    private class ItemViewHolderProgress extends RecyclerView.ViewHolder {
        public ProgressWheel progressBar;

        ItemViewHolderProgress(View view) {
            super(view);
            progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Common binding entry point, so onBindViewHolder can bind any field row without knowing its
     * concrete holder type.
     */
    interface ReportFilterHolder {

        public void setupView(ReportFilterField filterField, int position);

    }

    /**
     * Free-text row. The typed text lives in Value1, and the clear button and title show only
     * while it is non-empty.
     */
    private class ItemViewHolder_text extends RecyclerView.ViewHolder implements ReportFilterHolder {
        public ImageView imgIcon;
        public ImageView btnAction;
        public TextView txtTitle;

        public View line1;
        public EditText editText;

        /**
         * Replaced on every bind, so that each bound field gets its own watcher and listener.
         */
        public MyTextWatcher myTextWatcher;

        ItemViewHolder_text(View view) {
            super(view);
            editText = (EditText) view.findViewById(R.id.editText);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            btnAction = (ImageView) view.findViewById(R.id.btnAction);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            line1 = (View) view.findViewById(R.id.line1);

            // Attached at construction so that a watcher is always present for setupView to
            // remove.
            myTextWatcher = new MyTextWatcher();
            editText.addTextChangedListener(myTextWatcher);

        }

        @Override
        public void setupView(final ReportFilterField field, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(field))
                    .color(COLOR_ICON));


            //region edtText
            editText.removeTextChangedListener(myTextWatcher); // detach
            btnAction.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
            editText.setHint(field.FieldDescription);

            FontFace.instance.setFont(txtTitle, field.FieldDescription);
            FontFace.instance.setFont(editText, field.Value1);


            // A fresh watcher is attached before its listener is set. Until setListener runs,
            // onTextChanged ignores changes because the listener is null.
            myTextWatcher = new MyTextWatcher();
            editText.addTextChangedListener(myTextWatcher); // re-attach
            myTextWatcher.setListener(new ChangeTextListener() {
                @Override
                public void change(String s) {
                    field.Value1 = s;
                    setActive(field);
                }
            });



            //endregion

            setActive(field);

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the model first. setText("") then fires the watcher again with "",
                    // which leaves Value1 unchanged.
                    field.Value1 = "";
                    editText.setText("");
                    setActive(field);
                }
            });

        }

        /**
         * Treats an empty Value1 as inactive. The clear button becomes GONE and the title becomes
         * INVISIBLE, so the title keeps its space.
         */
        private void setActive(final ReportFilterField item)
        {
            if (item.Value1.equals("")) {
                btnAction.setVisibility(View.GONE); // hide
                txtTitle.setVisibility(View.INVISIBLE);
            } else {
                btnAction.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * Date-range row. Value1 is the start date and Value2 is the end date, each stored as the
     * short date string of the chosen date, with its own picker and clear button.
     */
    private class ItemViewHolder_date extends RecyclerView.ViewHolder implements ReportFilterHolder {
        public ImageView imgIcon;
        public ImageView btnAction;
        public ImageView btnAction2;
        public TextView txtTitle;
        public TextView txtValue;
        public TextView txtValue2;


        ItemViewHolder_date(View view) {
            super(view);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            btnAction = (ImageView) view.findViewById(R.id.btnAction);
            btnAction2 = (ImageView) view.findViewById(R.id.btnAction2);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtValue = (TextView) view.findViewById(R.id.txtValue);
            txtValue2 = (TextView) view.findViewById(R.id.txtValue2);

        }

        @Override
        public void setupView(final ReportFilterField field, final int position) {

            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(field))
                    .color(COLOR_ICON));

            btnAction.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
            btnAction2.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));

            FontFace.instance.setFont(txtTitle, field.FieldDescription);

            setActive(field);

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    field.Value1 = "";
                    setActive(field);
                }
            });

            btnAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    field.Value2 = "";
                    setActive(field);
                }
            });

            txtValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens at the date parsed from the current start value, through
                    // getDateTry with the user's language.
                    DateTimeObj dateTimeObj = DateTimeUtility.getDateTry(mActivity, UserCurrent.getInstance().language, field.Value1);
                    DateTimeUtility.showDatePicker(mActivity, dateTimeObj, new DateTimeUtility.OnDateTimeSetListener() {
                        @Override
                        public void onDateTimeSet(DateTimeObj dateTimeObj) {
                            field.Value1 = dateTimeObj.getShortDate();
                            setActive(field);
                        }
                    });

                }
            });

            txtValue2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no end date is set yet, the picker opens at the start date. For
                    // example, with start set and end empty, the end picker begins on the start
                    // day.
                    DateTimeObj dateTimeObj = DateTimeUtility.getDateTry(mActivity, UserCurrent.getInstance().language, field.Value2.equals("") ? field.Value1 : field.Value2);
                    DateTimeUtility.showDatePicker(mActivity, dateTimeObj, new DateTimeUtility.OnDateTimeSetListener() {
                        @Override
                        public void onDateTimeSet(DateTimeObj dateTimeObj) {
                            field.Value2 = dateTimeObj.getShortDate();
                            setActive(field);
                        }
                    });

                }
            });
        }

        /**
         * Each end of the range is handled separately. Empty shows the from-date or to-date
         * placeholder in the inactive color with its clear button INVISIBLE. Set shows the value
         * in black.
         */
        private void setActive(final ReportFilterField item)
        {
            if (item.Value1.equals("")) {
                btnAction.setVisibility(View.INVISIBLE);
                txtValue.setTextColor(COLOR_UN_ACTIVE);
                FontFace.instance.setFont(txtValue, mActivity.getString(R.string.abc_from_date));
            } else {
                btnAction.setVisibility(View.VISIBLE);
                txtValue.setTextColor(Color.BLACK);
                FontFace.instance.setFont(txtValue, item.Value1);
            }

            if (item.Value2.equals("")) {

                btnAction2.setVisibility(View.INVISIBLE);
                txtValue2.setTextColor(COLOR_UN_ACTIVE);
                FontFace.instance.setFont(txtValue2, mActivity.getString(R.string.abc_to_date));

            } else {
                btnAction2.setVisibility(View.VISIBLE);
                txtValue2.setTextColor(Color.BLACK);
                FontFace.instance.setFont(txtValue2, item.Value2);
            }
        }
    }

    // Shows a picker with the non-empty domain entries; empty entries are removed from the source lists
    private void createDialog(List<String> domainList, List<ReportDomainsObject> domainObject, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Each row is styled as black 15dp text. Alignment and direction are set only on API 17
        // and later, where those view methods exist.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,15);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                }
                FontFace.instance.setFont(textView);

                return view;
            }
        };

        Iterator itr = domainList.iterator();

        while (itr.hasNext()) {
            String domain = (String) itr.next();
            if (domain.equals(""))
                itr.remove();
            else
                adapter.add(domain);
        }

        Iterator itr2 = domainObject.iterator();
        while (itr2.hasNext()) {
            ReportDomainsObject domain = (ReportDomainsObject) itr2.next();
            if (domain.Value.equals("") && domain.Name.equals(""))
                itr2.remove();
            else
                adapter.add(domain.Name);
        }

        builder.setAdapter(adapter, onClickListener);

        if (adapter.getCount() != 0)
            builder.show();

    }

    /**
     * Single-select row. Value1 holds the picked item: the plain string in SelectWithList mode, or
     * the object's Value in SelectWithObject mode.
     */
    private class ItemViewHolder_list extends RecyclerView.ViewHolder implements ReportFilterHolder {
        public ImageView imgIcon;
        public ImageView btnAction;
        public TextView txtTitle;
        public TextView txtValue;
        public View line1;


        ItemViewHolder_list(View view) {
            super(view);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            btnAction = (ImageView) view.findViewById(R.id.btnAction);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtValue = (TextView) view.findViewById(R.id.txtValue);
            line1 = (View) view.findViewById(R.id.line1);

        }

        @Override
        public void setupView(final ReportFilterField field, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(field))
                    .color(COLOR_ICON));


            btnAction.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
            FontFace.instance.setFont(txtTitle, field.FieldDescription);


            setActive(field);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    field.Value1 = "";
                    setActive(field);
                }
            });

            txtValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createDialog(field.DomainsList, field.DomainsObject, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If the mode is neither single-select mode, result stays empty and
                            // the field is cleared.
                            String result = "";
                            if (field.VisibleInOutputMode == Mode.SelectWithList) {
                                result = field.DomainsList.get(i);

                            } else if (field.VisibleInOutputMode == Mode.SelectWithObject) {
                                result = field.DomainsObject.get(i).Value;
                            }
                            field.Value1 = result;
                            setActive(field);
                        }
                    });
                }
            });

        }

        /**
         * Maps a stored Value back to its display Name with a linear scan. Returns an empty string
         * when no entry matches, which leaves the value text blank but black.
         */
        private String findNameByValue(String value, List<ReportDomainsObject> list) {
            for (ReportDomainsObject obj : list) {
                if (obj.Value.equals(value))
                    return obj.Name;
            }

            //not found
            return "";
        }

        /**
         * With no value, the field description is shown in the inactive color as a placeholder,
         * and the clear button and title are hidden.
         */
        private void setActive(final ReportFilterField item) {
            if (item.Value1.equals("")) {

                btnAction.setVisibility(View.INVISIBLE);
                txtValue.setTextColor(COLOR_UN_ACTIVE);
                FontFace.instance.setFont(txtValue, item.FieldDescription);
                txtTitle.setVisibility(View.INVISIBLE);

            } else {

                if (item.VisibleInOutputMode == Mode.SelectWithList) {
                    FontFace.instance.setFont(txtValue, item.Value1);

                } else if (item.VisibleInOutputMode == Mode.SelectWithObject) {
                    FontFace.instance.setFont(txtValue, findNameByValue(item.Value1, item.DomainsObject));

                }

                txtValue.setTextColor(Color.BLACK);
                btnAction.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);

            }
        }


    }

    /**
     * Multi-select row. The selected values are kept as comma-separated text in Value1, shown as
     * chips, and added one at a time through the picker dialog.
     */
    private class ItemViewHolder_chips extends RecyclerView.ViewHolder implements ReportFilterHolder {
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtValue;
        public ChipsView chipsView;

        public View line1;

        ItemViewHolder_chips(View view) {
            super(view);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtValue = (TextView) view.findViewById(R.id.txtValue);
            chipsView = (ChipsView) view.findViewById(R.id.chipsView);

            line1 = (View) view.findViewById(R.id.line1);

        }

        @Override
        public void setupView(final ReportFilterField field, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(field))
                    .color(COLOR_ICON));

            FontFace.instance.setFont(txtTitle, field.FieldDescription);
            FontFace.instance.setFont(txtValue, field.FieldDescription);
            txtValue.setTextColor(COLOR_ACTION);
            // One listener serves both the placeholder text and the chip area, so a tap on either
            // opens the picker.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createDialog(field.DomainsList, field.DomainsObject, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String result = "";
                            if (field.VisibleInOutputMode == Mode.MultiSelectWithList) {
                                result = field.DomainsList.get(i);

                            } else if (field.VisibleInOutputMode == Mode.MultiSelectWithObject) {
                                result = field.DomainsObject.get(i).Value;

                            }

                            // The pick is merged through a HashSet, so a repeated pick adds
                            // nothing and the joined order is not preserved. For example, Value1
                            // "a,b" plus "a" stays {a,b}, while plus "c" gives a join of {a,b,c}
                            // in set order.
                            if (field.Value1.equals("")) {
                                field.Value1 = result;
                            } else {
                                String[] arr = field.Value1.split(",");

                                Set<String> stringSet = new HashSet<String>(Arrays.asList(arr));
                                stringSet.add(result);
                                field.Value1 = TextUtils.join(",", stringSet);
                            }
                            // The chips are rebuilt from Value1 so the display matches the merged
                            // set.
                            chipsView.clear();
                            chipsView.addChips(convertValueToChipsItem(field));
                            setActive(field);
                        }
                    });
                }
            };

            txtValue.setOnClickListener(onClickListener);

            chipsView.setOnClickListener(onClickListener);

            chipsView.setShowPicture(false);

            chipsView.clear();

            // The change listener is removed while the chips are refilled from the model, so
            // building the initial chips does not write back into Value1.
            chipsView.setOnChangeListener(null);
            chipsView.addChips(convertValueToChipsItem(field));
            // When the user removes chips, Value1 is rebuilt from the remaining chip Ids and
            // duplicates are dropped. No chips left gives "", which switches the row back to its
            // placeholder.
            chipsView.setOnChangeListener(new ChipsView.OnChangeListener() {
                @Override
                public void change(List<ChipsViewItem> Items) {

                    List<String> stringList = new LinkedList<>();
                    for (ChipsViewItem item : Items) {
                        stringList.add(item.Id);
                    }
                    Set<String> stringSet = new HashSet<String>(stringList);
                    field.Value1 = TextUtils.join(",", stringSet);

                    setActive(field);
                }
            });

            setActive(field);
        }

        /**
         * Splits Value1 on commas into chips. In list mode each value is its own label. In object
         * mode the label is the matching object's Name, and a value with no matching domain object
         * produces no chip.
         */
        private List<ChipsViewItem> convertValueToChipsItem(ReportFilterField field) {
            List<ChipsViewItem> result = new LinkedList<>();

            if (!field.Value1.equals("")) {
                String[] arr = field.Value1.split(",");

                for (String value : arr) {
                    if (field.VisibleInOutputMode == Mode.MultiSelectWithList) {
                        result.add(new ChipsViewItem(value, value, "", ""));

                    } else if (field.VisibleInOutputMode == Mode.MultiSelectWithObject) {

                        for (ReportDomainsObject obj : field.DomainsObject) {
                            if (obj.Value.equals(value)) {
                                result.add(new ChipsViewItem(value, obj.Name, "", ""));
                                break;
                            }
                        }
                    }
                }

            }

            return result;
        }

        /**
         * Shows either the placeholder text or the chips, never both. The chip view is GONE when
         * empty, so it takes no space.
         */
        private void setActive(final ReportFilterField item) {
            if (item.Value1.equals("")) {
                txtTitle.setVisibility(View.INVISIBLE);
                txtValue.setVisibility(View.VISIBLE);
                chipsView.setVisibility(View.GONE);

            } else {
                txtTitle.setVisibility(View.VISIBLE);
                txtValue.setVisibility(View.GONE);
                chipsView.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Forwards only onTextChanged, passing the full current text, and does nothing while no
     * listener is set.
     */
    private class MyTextWatcher implements TextWatcher {
        private ChangeTextListener listener;

        public void setListener(ChangeTextListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null)
                listener.change(s.toString());

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do here
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing to do here
        }
    }

    /**
     * Callback that receives the whole text of the field after each change.
     */
    interface ChangeTextListener {
        public void change(String s);
    }

}
