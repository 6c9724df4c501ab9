/*
 * Describes one customer-search filter, made of a mode, a title string resource, a display value,
 * a code and a list of pairs, and turns a list of such filters into a summary icon and title or a
 * request key per mode. getFields builds the blank filter set, and screens fill in value,
 * valueCode or list. checkIsFilter and getIconTitle then read that list to detect and describe
 * what is active. The Parcelable members carry a filter between components. The constructor that
 * reads a Parcel must read fields in exactly the order writeToParcel writes them.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A filter counts as active when valueCode is non-empty or list has entries; value alone does not
 * make it active anywhere in this class.
 */
public class CustomerSearchFilterField implements Parcelable {
    /**
     * Sent through a Parcel as its int code, and decoded back through fieldMode.getValue(int).
     */
    public fieldMode mode;
    public int titleRes;
    /**
     * Display text shown in the summary title; defaults to empty so the isEmpty checks work on
     * untouched fields.
     */
    public String value = "";
    /**
     * Code that marks a single-value filter as set; empty means not set.
     */
    public String valueCode = "";
    /**
     * Multi-select entries; getIconTitle shows element [1] of each array, so every entry needs at
     * least two elements.
     */
    public List<String[]> list = new LinkedList<>();

    public CustomerSearchFilterField() {
    }

    /**
     * Reads in the same order writeToParcel writes: mode code, titleRes, value, valueCode, then
     * list.
     */
    protected CustomerSearchFilterField(Parcel in) {
        mode = fieldMode.getValue(in.readInt());
        titleRes = in.readInt();
        value = in.readString();
        valueCode = in.readString();
        in.readList(list, null);
    }

    public CustomerSearchFilterField(fieldMode mode, int titleRes) {
        this.mode = mode;
        this.titleRes = titleRes;
    }

    /**
     * Returns eight new, empty fields in display order; the company mode has no entry here, so
     * getIcon and getKey only meet it if a caller builds it directly.
     */
    public ArrayList<CustomerSearchFilterField> getFields() {
        ArrayList<CustomerSearchFilterField> fields = new ArrayList<>();
        fields.add(new CustomerSearchFilterField(fieldMode.fromCreateDate, R.string.abc_from_create_date));
        fields.add(new CustomerSearchFilterField(fieldMode.toCreateDate, R.string.abc_to_create_date));
        fields.add(new CustomerSearchFilterField(fieldMode.userCreator, R.string.abc_user_creator));
        fields.add(new CustomerSearchFilterField(fieldMode.activity, R.string.abc_Activity_area));
        fields.add(new CustomerSearchFilterField(fieldMode.group, R.string.abc_group));
        fields.add(new CustomerSearchFilterField(fieldMode.leadSources, R.string.abc_lead_source));
        fields.add(new CustomerSearchFilterField(fieldMode.place, R.string.abc_select_place));
        fields.add(new CustomerSearchFilterField(fieldMode.rating, R.string.abc_rank));
        return fields;
    }

    /**
     * Each constant carries a stable int code from 1 to 9, which is the form written to a Parcel.
     */
    public enum fieldMode {
        fromCreateDate(1), toCreateDate(2), userCreator(3), activity(4), group(5), leadSources(6), place(7), rating(8), company(9);

        private final int value;
        /**
         * Reverse lookup from code to constant; the static block fills it once after all constants
         * exist.
         */
        private static final Map<Integer, fieldMode> _map = new HashMap<>();

        fieldMode(final int value) {
            this.value = value;
        }

        static {
            for (fieldMode myEnum : fieldMode.values()) {
                _map.put(myEnum.value, myEnum);
            }
        }

        /**
         * Returns null for any code with no constant, for example 0 or 10.
         */
        public static fieldMode getValue(final int value) {
            return _map.get(value);
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * True as soon as one field is active; an empty list gives false.
     */
    public static boolean checkIsFilter(ArrayList<CustomerSearchFilterField> list) {
        for (CustomerSearchFilterField item : list) {
            if (item.valueCode.isEmpty() && item.list.isEmpty()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Counts the active fields first, then picks the layout. With exactly one active field, its
     * own icon is used and its values are listed. Any other count, including zero, gets the
     * generic filter icon and the titles of the active fields.
     */
    public static FilterIconTitle getIconTitle(ArrayList<CustomerSearchFilterField> list, Context mContext) {
        FilterIconTitle iconTitle = new FilterIconTitle();
        List<String> values = new LinkedList<>();
        List<String> titles = new LinkedList<>();
        int activeCount = 0;
        for (CustomerSearchFilterField item : list) {
            if (item.valueCode.isEmpty() && item.list.isEmpty()) {
                continue;
            }
            activeCount++;
            titles.add(mContext.getString(item.titleRes));
        }
        // Example: one active place field whose list holds {"7","X"},{"9","Y"} and whose value is
        // empty gives the place icon and the title "<place title> <equal_with> X، Y".
        if (activeCount == 1) {
            for (CustomerSearchFilterField item : list) {
                if (item.valueCode.isEmpty() && item.list.isEmpty()) {
                    continue;
                }
                if (!item.list.isEmpty()) {
                    // List entries come before value in the joined text.
                    for (String[] entry : item.list) {
                        values.add(entry[1]);
                    }
                }
                if (!item.value.isEmpty()) {
                    values.add(item.value);
                }
                iconTitle.icon = getIcon(item);
                iconTitle.title = mContext.getString(item.titleRes) + " " + mContext.getString(R.string.abc_equal_with) + " " + TextUtils.join("، ", values);
                break;
            }
        } else {
            // With zero active fields, titles is empty, so the title is the filter_with string
            // followed by a single space.
            iconTitle.icon = GoogleMaterial.Icon.gmd_filter_list;
            iconTitle.title = mContext.getString(R.string.abc_filter_with) + " " + TextUtils.join("، ", titles);
        }
        return iconTitle;
    }

    /**
     * Maps each mode to an icon; every one of the nine modes has a case.
     */
    static public IIcon getIcon(CustomerSearchFilterField item) {
        IIcon icon = null;
        switch (item.mode) {
            case fromCreateDate:
            case toCreateDate:
                icon = CommunityMaterial.Icon.cmd_calendar;
                break;
            case userCreator:
                icon = CommunityMaterial.Icon.cmd_account;
                break;
            case activity:
                icon = CommunityMaterial.Icon2.cmd_folder_account;
                break;
            case group:
                icon = GoogleMaterial.Icon.gmd_group;
                break;
            case leadSources:
                icon = CommunityMaterial.Icon2.cmd_login_variant;
                break;
            case place:
                icon = CommunityMaterial.Icon3.cmd_map_marker;
                break;
            case rating:
                icon = GoogleMaterial.Icon.gmd_star;
                break;
            case company:
                icon = GoogleMaterial.Icon.gmd_business;
                break;
        }
        return icon;
    }

    /**
     * Maps each mode to the parameter name used for it in a search request; every one of the nine
     * modes has a case.
     */
    static public String getKey(CustomerSearchFilterField item) {
        String key = null;
        switch (item.mode) {
            case fromCreateDate:
                key = "from_date";
                break;
            case toCreateDate:
                key = "to_date";
                break;
            case userCreator:
                key = "create_user";
                break;
            case activity:
                key = "activity";
                break;
            case group:
                key = "group";
                break;
            case leadSources:
                key = "jazb";
                break;
            case place:
                key = "place";
                break;
            case rating:
                key = "rating";
                break;
            case company:
                key = "company";
                break;
        }
        return key;
    }

    /**
     * Result holder for getIconTitle.
     */
    public static class FilterIconTitle {
        public IIcon icon;
        public String title;
    }

    public static final Creator<CustomerSearchFilterField> CREATOR = new Creator<CustomerSearchFilterField>() {
        @Override
        public CustomerSearchFilterField createFromParcel(Parcel in) {
            return new CustomerSearchFilterField(in);
        }

        @Override
        public CustomerSearchFilterField[] newArray(int size) {
            return new CustomerSearchFilterField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the Parcel constructor's read order.
        dest.writeInt(mode.getValue());
        dest.writeInt(titleRes);
        dest.writeString(value);
        dest.writeString(valueCode);
        dest.writeList(list);
    }

}
