/*
 * Renders report filter fields as editable rows in a RecyclerView and picks one of five row
 * layouts from each field's mode: a loading row for a null entry, a free-text box, a from/to date
 * pair, a single-choice list, or a multi-choice chip list. Each holder writes the user's edits
 * straight back into the bound ReportFilterField's Value1 and Value2, so the adapter's list is the
 * shared state between the rows. getCondition later reads that same list and turns each field that
 * has a value into a ReportFilterCondition. The two choice rows open a list dialog built by
 * createDialog from the field's domain lists.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ReportFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Used as the context for dialogs, icons, date pickers and string lookups in every holder.
     */
    private final Activity mActivity;
    /**
     * Entries may be null, and each null shows as a loading row. The holders change these same
     * field objects in place, so getCondition sees whatever the user has entered.
     */
    private List<ReportFilterField> mItems;

    public ReportFilterAdapter(Activity activity, List<ReportFilterField> items) {
        mItems = items;
        mActivity = activity;
    }

    /**
     * Sends no change notification, so the rows redraw only after a notify call on this adapter.
     */
    public void setItems(List<ReportFilterField> items) {
        mItems = items;
    }

    @Override
    public int getItemCount() {
        // The count includes any null placeholder entries, and the list must be non-null.
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the field mode to a layout. For example, a field in MultiSelectWithObject mode
        // gives VIEW_TYPE_MULTI_SELECT (4), and a null entry gives VIEW_TYPE_PROGRESS (0).
        ReportFilterField field = mItems.get(position);
        if (field == null) {
            return VIEW_TYPE_PROGRESS;
        } else if (field.VisibleInOutputMode == ReportFilterField.Mode.Text) {
            return VIEW_TYPE_TEXT;
        } else if (field.VisibleInOutputMode == ReportFilterField.Mode.DatePicker) {
            return VIEW_TYPE_DATE;
        } else if (field.VisibleInOutputMode == ReportFilterField.Mode.SelectWithList || field.VisibleInOutputMode == ReportFilterField.Mode.SelectWithObject) {
            return VIEW_TYPE_SELECT;
        } else if (field.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithList || field.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithObject) {
            return VIEW_TYPE_MULTI_SELECT;
        }
        // Any mode not matched above falls back to the free-text row.
        return VIEW_TYPE_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This is returned as null only for a view type outside the five, which getItemViewType
        // never produces.
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        if (viewType == VIEW_TYPE_PROGRESS) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
            viewHolder = new ItemViewHolderProgress(v);
        } else if (viewType == VIEW_TYPE_TEXT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_filter_edittext, parent, false);
            viewHolder = new ItemViewHolder_text(v);
        } else if (viewType == VIEW_TYPE_DATE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_filter_date, parent, false);
            viewHolder = new ItemViewHolder_date(v);
        } else if (viewType == VIEW_TYPE_SELECT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_filter_list, parent, false);
            viewHolder = new ItemViewHolder_list(v);
        } else if (viewType == VIEW_TYPE_MULTI_SELECT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_filter_chips, parent, false);
            viewHolder = new ItemViewHolder_chips(v);
        }
        return viewHolder;
    }

    /**
     * Shows a list dialog whose rows are the non-empty strings of domainsList followed by the
     * names of domainsObjects. onClickListener receives the index of the tapped row. Empty entries
     * are removed from the lists passed in, so the caller's own lists are changed.
     */
    private void createDialog(List<String> domainsList, List<ReportFilterField.ReportDomainsObject> domainsObjects, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Each row is styled as black 15dp text with locale text direction and the app font.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                FontFace.instance.setFont(textView);
                return view;
            }
        };


        Iterator<String> iterator = domainsList.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            // Empty strings are removed from the list itself and not just skipped, so dialog
            // positions match list positions. For example, ["", "A", "B"] becomes ["A", "B"], and
            // tapping "B" gives i = 1, where list.get(1) is "B".
            if (s.isEmpty())
                iterator.remove();
            else
                spinnerArrayAdapter.add(s);
        }
        Iterator<ReportFilterField.ReportDomainsObject> iterator1 = domainsObjects.iterator();
        while (iterator1.hasNext()) {
            ReportFilterField.ReportDomainsObject s = iterator1.next();
            // An object is dropped only when both its Value and its Name are empty. An object with
            // a Value but no Name still shows as a blank row.
            if (s.Value.isEmpty() && s.Name.isEmpty())
                iterator1.remove();
            else
                spinnerArrayAdapter.add(s.Name);
        }
        builder.setAdapter(spinnerArrayAdapter, onClickListener);

        // When nothing is left to show, no dialog appears and the click listener never runs.
        if (spinnerArrayAdapter.getCount() != 0)
            builder.show();
    }

    /**
     * Collects one condition for each non-null field whose Value1 or Value2 is non-empty. For
     * example, a date field with only a "to" date is still sent, with Value1 as "". Value1 and
     * Value2 must be non-null here. The user's language is read once and stamped on every
     * condition.
     */
    public ArrayList<ReportFilterCondition> getCondition(String reportId) {
        ArrayList<ReportFilterCondition> list = new ArrayList<>();
        String language = UserCurrent.getInstance().language;
        for (ReportFilterField item : mItems) {
            if (item != null && (!item.Value1.isEmpty() || !item.Value2.isEmpty())) {
                ReportFilterCondition rfc = new ReportFilterCondition();
                rfc.UID = item.UID;
                rfc.ReportId = reportId;
                rfc.TableName = item.TableName;
                rfc.FieldName = item.FieldName;
                rfc.Value1 = item.Value1;
                rfc.Value2 = item.Value2;
                rfc.Language = language;
                list.add(rfc);
            }
        }
        return list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows have nothing to bind. Every other holder created in onCreateViewHolder
        // implements ReportFilterHolder, which makes the cast hold.
        if (holder instanceof ItemViewHolderProgress) {
        } else {
            ReportFilterField item = mItems.get(position);
            ((ReportFilterHolder) holder).setupView(item, position);

        }
    }

    //<editor-fold desc="private static class ItemViewHolderProgress extends RecyclerView.ViewHolder">
    private static class ItemViewHolderProgress extends RecyclerView.ViewHolder {
        public ProgressWheel progressBar;

        ItemViewHolderProgress(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
    //</editor-fold>

    //<editor-fold desc="private class ItemViewHolder_text extends RecyclerView.ViewHolder implements ReportFilterHolder">
    private class ItemViewHolder_text extends RecyclerView.ViewHolder implements ReportFilterHolder {
        //<editor-fold desc="Define">
        public ImageView imgIcon;
        public ImageView btnAction;
        public TextView txtTitle;
        public EditText editText;
        public View line1;
        /**
         * A watcher is attached in the constructor and then replaced on every bind, so a recycled
         * row never keeps feeding text into the previous field.
         */
        public MyTextWatcher myTextWatcher;
        //</editor-fold>

        //<editor-fold desc="ItemViewHolder_text(View itemView)">
        ItemViewHolder_text(View itemView) {
            super(itemView);

            editText = itemView.findViewById(R.id.editText);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            btnAction = itemView.findViewById(R.id.btnAction);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            line1 = itemView.findViewById(R.id.line1);
            myTextWatcher = new MyTextWatcher();
            editText.addTextChangedListener(myTextWatcher);
        }
        //</editor-fold>

        //<editor-fold desc="public void setupView(final ReportFilterField item, final int position)">
        @Override
        public void setupView(final ReportFilterField item, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(item))
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                        return null;
                    }));
            // The old watcher is detached first. Otherwise, text changes made while rebinding a
            // recycled row would fire the previous field's listener and write into the wrong item.
            editText.removeTextChangedListener(myTextWatcher);
            btnAction.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close)
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                        return null;
                    }));

            editText.setHint(item.FieldDescription);
            FontFace.instance.setFont(txtTitle, item.FieldDescription);
            // This runs after the old watcher is removed and before the new one is added, so no
            // change listener is attached to the box while it runs.
            FontFace.instance.setFont(editText, item.Value1);

            // A fresh watcher has no listener until setListener is called. Any text change in
            // between reaches no field.
            myTextWatcher = new MyTextWatcher();
            editText.addTextChangedListener(myTextWatcher);


            // Each keystroke copies the whole current text into Value1 and updates the title and
            // the clear button.
            myTextWatcher.setListener(s -> {
                item.Value1 = s;
                setActive(item);
            });
            setActive(item);

            // Clears both the field and the box. setText("") also fires the watcher, which writes
            // "" into Value1 a second time.
            btnAction.setOnClickListener(v -> {
                item.Value1 = "";
                editText.setText("");
                setActive(item);
            });
        }
        //</editor-fold>

        //<editor-fold desc="private void setActive(final ReportFilterField item)">
        private void setActive(final ReportFilterField item) {
            // When the value is empty, the floating title is INVISIBLE and not GONE, so its space
            // stays reserved and the row height does not jump when typing starts.
            if (item.Value1.isEmpty()) {
                btnAction.setVisibility(View.GONE);
                txtTitle.setVisibility(View.INVISIBLE);
            } else {
                btnAction.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);

            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="private class ItemViewHolder_date extends RecyclerView.ViewHolder implements ReportFilterHolder">
    private class ItemViewHolder_date extends RecyclerView.ViewHolder implements ReportFilterHolder {
        //<editor-fold desc="Define">
        public ImageView imgIcon;
        public ImageView btnAction;
        public ImageView btnAction2;
        public TextView txtTitle;
        public TextView txtValue;
        public TextView txtValue2;
        //</editor-fold>

        //<editor-fold desc="ItemViewHolder_date(View itemView)">
        ItemViewHolder_date(View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            btnAction = itemView.findViewById(R.id.btnAction);
            btnAction2 = itemView.findViewById(R.id.btnAction2);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtValue = itemView.findViewById(R.id.txtValue);
            txtValue2 = itemView.findViewById(R.id.txtValue2);
        }
        //</editor-fold>

        //<editor-fold desc="public void setupView(final ReportFilterField item, final int position)">
        @Override
        public void setupView(final ReportFilterField item, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(item))
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                        return null;
                    }));
            btnAction.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close)
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                        return null;
                    }));
            btnAction2.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close)
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                        return null;
                    }));

            FontFace.instance.setFont(txtTitle, item.FieldDescription);
            // Draws the stored values, or the placeholders, before any click handler is attached.
            setActive(item);

            // Each clear button resets only its own end of the range, so clearing the "from" date
            // keeps the "to" date.
            btnAction.setOnClickListener(v -> {
                item.Value1 = "";
                setActive(item);
            });
            btnAction2.setOnClickListener(v -> {
                item.Value2 = "";
                setActive(item);
            });

            txtValue.setOnClickListener(v -> {
                // The picker opens on the field's current "from" value (today when empty), in the
                // user's language; the picked date is stored in its short form.
                DateTimeUtility.showDatePicker(mActivity, DateTimeUtility.getDateTry(mActivity, UserCurrent.getInstance().language, item.Value1).getShortDate(), date -> {
                    item.Value1 = date.getShortDate();
                    setActive(item);
                });
            });
            // Same as the "from" picker, but reads and writes the "to" end in Value2.
            txtValue2.setOnClickListener(v -> {
                DateTimeUtility.showDatePicker(mActivity, DateTimeUtility.getDateTry(mActivity, UserCurrent.getInstance().language, item.Value2).getShortDate(), date -> {
                    item.Value2 = date.getShortDate();
                    setActive(item);
                });
            });
        }
        //</editor-fold>

        private void setActive(final ReportFilterField item) {
            // Each end of the range is drawn on its own terms. An empty end shows the from/to
            // placeholder string in the faded colour and hides its clear button while keeping its
            // space.
            if (item.Value1.isEmpty()) {
                btnAction.setVisibility(View.INVISIBLE);
                txtValue.setTextColor(COLOR_UN_ACTIVE);
                FontFace.instance.setFont(txtValue, mActivity.getString(R.string.abc_from_date));
            } else {
                btnAction.setVisibility(View.VISIBLE);
                txtValue.setTextColor(Color.BLACK);
                FontFace.instance.setFont(txtValue, item.Value1);

            }

            if (item.Value2.isEmpty()) {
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
    //</editor-fold>

    //<editor-fold desc="class ItemViewHolder_list extends RecyclerView.ViewHolder implements ReportFilterHolder">
    private class ItemViewHolder_list extends RecyclerView.ViewHolder implements ReportFilterHolder {
        //<editor-fold desc="Define">
        public ImageView imgIcon;
        public ImageView btnAction;
        public TextView txtTitle;
        public TextView txtValue;
        public View line1;
        //</editor-fold>

        //<editor-fold desc="ItemViewHolder_list(View itemView)">
        ItemViewHolder_list(View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            btnAction = itemView.findViewById(R.id.btnAction);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtValue = itemView.findViewById(R.id.txtValue);
            line1 = itemView.findViewById(R.id.line1);
        }
        //</editor-fold>

        //<editor-fold desc="public void setupView(final ReportFilterField item, final int position)">
        @Override
        public void setupView(final ReportFilterField item, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(item))
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                        return null;
                    }));
            btnAction.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_close)
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                        return null;
                    }));

            FontFace.instance.setFont(txtTitle, item.FieldDescription);
            setActive(item);


            btnAction.setOnClickListener(v -> {
                item.Value1 = "";
                setActive(item);
            });
            // The tapped index selects from DomainsList in SelectWithList mode or takes the Value
            // of the matching DomainsObject in SelectWithObject mode. Any other mode stores "".
            txtValue.setOnClickListener(view -> {
                createDialog(item.DomainsList, item.DomainsObject, (dialogInterface, i) -> {
                    item.Value1 = item.VisibleInOutputMode == ReportFilterField.Mode.SelectWithList
                            ? item.DomainsList.get(i)
                            : item.VisibleInOutputMode == ReportFilterField.Mode.SelectWithObject
                            ? item.DomainsObject.get(i).Value
                            : "";
                    setActive(item);
                });
            });
        }
        //</editor-fold>

        //<editor-fold desc="private String findNameByValue(String value, List<ReportFilterField.ReportDomainsObject> domainsObjects)">
        private String findNameByValue(String value, List<ReportFilterField.ReportDomainsObject> domainsObjects) {
            // Linear search that returns the Name of the first object whose Value matches. For
            // example, with [{Value "7", Name "Open"}], the value "7" gives "Open". When nothing
            // matches, it returns "", so the row shows blank text.
            for (ReportFilterField.ReportDomainsObject item : domainsObjects) {
                if (item.Value.equals(value))
                    return item.Name;
            }
            return "";
        }
        //</editor-fold>

        //<editor-fold desc="private void setActive(final ReportFilterField item)">
        private void setActive(final ReportFilterField item) {
            // An empty value shows the field description as a faded placeholder. A chosen value
            // shows black text with the title and the clear button visible.
            if (item.Value1.isEmpty()) {
                txtValue.setTextColor(COLOR_UN_ACTIVE);
                FontFace.instance.setFont(txtValue, item.FieldDescription);

                txtTitle.setVisibility(View.INVISIBLE);
                btnAction.setVisibility(View.INVISIBLE);
            } else {
                // SelectWithObject stores the object's Value but shows its Name. In any other mode
                // the displayed text is left unchanged.
                if (item.VisibleInOutputMode == ReportFilterField.Mode.SelectWithList)
                    FontFace.instance.setFont(txtValue, item.Value1);
                else if (item.VisibleInOutputMode == ReportFilterField.Mode.SelectWithObject)
                    FontFace.instance.setFont(txtValue, this.findNameByValue(item.Value1, item.DomainsObject));

                txtValue.setTextColor(Color.BLACK);
                txtTitle.setVisibility(View.VISIBLE);
                btnAction.setVisibility(View.VISIBLE);
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="private class ItemViewHolder_chips extends RecyclerView.ViewHolder implements ReportFilterHolder">
    private class ItemViewHolder_chips extends RecyclerView.ViewHolder implements ReportFilterHolder {
        //<editor-fold desc="Define">
        public ImageView imgIcon;
        public TextView txtTitle;
        public ChipsView chipsView;
        public TextView txtValue;
        public View line1;
        //</editor-fold>

        //<editor-fold desc="ItemViewHolder_chips(View itemView)">
        ItemViewHolder_chips(View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtValue = itemView.findViewById(R.id.txtValue);
            chipsView = itemView.findViewById(R.id.chipsView);

            line1 = itemView.findViewById(R.id.line1);
        }
        //</editor-fold>

        //<editor-fold desc="public void setupView(final ReportFilterField item, final int position)">
        @Override
        public void setupView(final ReportFilterField item, final int position) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, ReportFilterField.getIcon(item))
                    .apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                        return null;
                    }));
            FontFace.instance.setFont(txtTitle, item.FieldDescription);
            // The description doubles as the placeholder that is shown until at least one value is
            // chosen.
            FontFace.instance.setFont(txtValue, item.FieldDescription);

            txtValue.setTextColor(COLOR_ACTION);

            // The same handler is attached to the placeholder text and to the chip area, so
            // tapping either one opens the choice dialog.
            View.OnClickListener onClickListener = view -> {

                createDialog(item.DomainsList, item.DomainsObject, (dialogInterface, i) -> {
                    String v = item.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithList
                            ? item.DomainsList.get(i)
                            : item.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithObject
                            ? item.DomainsObject.get(i).Value
                            : "";
                    if (item.Value1.isEmpty()) {
                        item.Value1 = v;
                    } else {
                        // Value1 holds a comma-joined set, so picking an existing value adds
                        // nothing. For example, "a,b" plus a pick of "a" still holds two values.
                        // The order follows the HashSet and not the order of picking.
                        Set<String> set = new HashSet<>(Arrays.asList(item.Value1.split(",")));
                        set.add(v);
                        item.Value1 = TextUtils.join(",", set);
                    }
                    // The chips are rebuilt from the stored string, so they show exactly what
                    // Value1 now holds.
                    chipsView.clear();
                    chipsView.addChips(convertValueToChipsItem(item));
                    setActive(item);
                });
            };
            txtValue.setOnClickListener(onClickListener);
            chipsView.setOnClickListener(onClickListener);

            chipsView.setShowPicture(false);
            chipsView.clear();
            // The change listener is detached while this bind's chips are added and is attached
            // again afterwards. That way the listener of a previous field cannot run while the
            // chips are being filled in.
            chipsView.setOnChangeListener(null);
            chipsView.addChips(convertValueToChipsItem(item));
            // Every chip change rebuilds Value1 from the remaining chip Ids with duplicates
            // dropped. Removing the last chip leaves Value1 as "".
            chipsView.setOnChangeListener(chips -> {
                List<String> list = new LinkedList<>();
                for (ChipsViewItem obj : chips) {
                    list.add(obj.Id);
                }
                item.Value1 = TextUtils.join(",", new HashSet<>(list));
                setActive(item);
            });
            setActive(item);
        }
        //</editor-fold>

        //<editor-fold desc="private List<ChipsViewItem> convertValueToChipsItem(ReportFilterField item)">
        private List<ChipsViewItem> convertValueToChipsItem(ReportFilterField item) {
            // Splits Value1 on commas into chips. In list mode each chip's id and label are both
            // the value. In object mode the label is the matching Name. For example, "3,5" with
            // domains {3: "Low"} gives only the chip (3, "Low"), because 5 has no match and is
            // skipped.
            List<ChipsViewItem> list = new LinkedList<>();
            if (!item.Value1.isEmpty()) {
                String[] split = item.Value1.split(",");
                for (String s : split) {
                    if (item.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithList) {
                        list.add(new ChipsViewItem(s, s, "", ""));
                    } else if (item.VisibleInOutputMode == ReportFilterField.Mode.MultiSelectWithObject) {
                        for (ReportFilterField.ReportDomainsObject obj : item.DomainsObject) {
                            if (obj.Value.equals(s)) {
                                list.add(new ChipsViewItem(s, obj.Name, "", ""));
                                break;
                            }
                        }
                    }
                }
            }
            return list;
        }
        //</editor-fold>

        private void setActive(final ReportFilterField item) {
            // An empty value shows the placeholder text and removes the chip area from the layout.
            // Any value swaps the two.
            if (item.Value1.isEmpty()) {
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
    //</editor-fold>


    //<editor-fold desc="View types">
    private final int VIEW_TYPE_PROGRESS = 0;
    private final int VIEW_TYPE_TEXT = 1;
    private final int VIEW_TYPE_DATE = 2;
    private final int VIEW_TYPE_SELECT = 3;
    private final int VIEW_TYPE_MULTI_SELECT = 4;
    //</editor-fold>

    //<editor-fold desc="interface ReportFilterHolder">
    interface ReportFilterHolder {
        void setupView(final ReportFilterField item, final int position);
    }
    //</editor-fold>

    //<editor-fold desc="interface ChangeTextListener">
    interface ChangeTextListener {
        void change(String s);
    }
    //</editor-fold>

    //<editor-fold desc="private static class MyTextWatcher implements TextWatcher">
    private static class MyTextWatcher implements TextWatcher {
        private ChangeTextListener listener;

        public void setListener(ChangeTextListener listener) {
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The listener is null until setListener is called, and text changes before then are
            // dropped.
            if (listener != null)
                listener.change(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
    //</editor-fold>

    //<editor-fold desc="Color">
    private final int COLOR_ICON = Color.parseColor("#666666");
    private final int COLOR_UN_ACTIVE = Color.parseColor("#bbbbbb");
    private final int COLOR_ACTION = Color.parseColor("#bbbbbb");
    //</editor-fold>
}
