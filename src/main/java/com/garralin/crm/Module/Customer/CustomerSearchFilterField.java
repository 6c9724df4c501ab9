/*
 * Describes one customer-search filter: which criterion it covers, the string resource for its
 * label, and the chosen value. The value is either a single value/valueCode pair or a list of
 * string arrays. getFields supplies a blank filter set. checkIsFilter and getIconTitle inspect a
 * filled set to tell whether any filter is active and to build a summary icon and title, and
 * getKey maps each criterion to a fixed key string. Instances pass between Android components as
 * Parcelables, with the criterion written as its numeric code.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garralin.crm.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomerSearchFilterField implements Parcelable {
    /**
     * Criterion this field filters on. It must be non-null when writeToParcel runs, because its
     * numeric code is read from it there.
     */
    public fieldMode mode;
    public int titleRes;
    /**
     * Text shown for a single-choice filter, with valueCode as its code. An empty valueCode means
     * no single choice is set, even if value has text.
     */
    public String value = "";
    public String valueCode = "";
    /**
     * Multi-choice selections. getIconTitle shows the element at index 1 of each array, so every
     * array needs at least two entries. An empty list means no multi-choice selection.
     */
    public List<String[]> list = new LinkedList<>();

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side
     * without the other misaligns every later field. The mode code is looked up through
     * fieldMode.getValue, which yields null for a code with no constant.
     */
    protected CustomerSearchFilterField(Parcel in) {
        mode = fieldMode.getValue(in.readInt());
        titleRes = in.readInt();
        value = in.readString();
        valueCode = in.readString();
        // Appends into the empty list created by the field initializer.
        in.readList(list, null);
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

    public CustomerSearchFilterField(fieldMode mode, int titleRes) {
        this.mode = mode;
        this.titleRes = titleRes;
    }

    public CustomerSearchFilterField() {

    }

    /**
     * Each criterion carries a fixed numeric code that parceling uses instead of the ordinal, so
     * reordering the constants does not change the codes written.
     */
    public enum fieldMode {
        fromCreateDate(1),
        toCreateDate(2),
        userCreator(3),
        activity(4),
        group(5),
        leadSources(6),
        place(7),
        rating(8),
        company(9);

        final int value;

        fieldMode(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup from code to constant, filled in the static block when the enum class
         * initializes.
         */
        private static final Map<Integer, fieldMode> _map = new HashMap<Integer, fieldMode>();
        static {
            if(_map.size()==0) {
                for (fieldMode e : fieldMode.values())
                    _map.put(e.value, e);
            }
        }

        /**
         * Returns null when no constant has the given code; for example, getValue(10) gives null.
         */
        public static fieldMode getValue(int value) {
            return   _map.get(value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Builds a fresh list of eight blank fields, fromCreateDate through rating in enum order, each
     * with an empty value, valueCode and list. It uses no state of the instance it is called on.
     */
    public ArrayList<CustomerSearchFilterField> getFields() {
        ArrayList<CustomerSearchFilterField> items = new ArrayList<>();
        items.add(new CustomerSearchFilterField(fieldMode.fromCreateDate, R.string.abc_from_create_date));
        items.add(new CustomerSearchFilterField(fieldMode.toCreateDate, R.string.abc_to_create_date));
        items.add(new CustomerSearchFilterField(fieldMode.userCreator, R.string.abc_user_creator));
        items.add(new CustomerSearchFilterField(fieldMode.activity, R.string.abc_Activity_area));
        items.add(new CustomerSearchFilterField(fieldMode.group, R.string.abc_group));
        items.add(new CustomerSearchFilterField(fieldMode.leadSources, R.string.abc_lead_source));
        items.add(new CustomerSearchFilterField(fieldMode.place, R.string.abc_select_place));
        items.add(new CustomerSearchFilterField(fieldMode.rating, R.string.abc_rank));
        return items;
    }

    /**
     * A field counts as active when valueCode is non-empty or list has entries; a field with only
     * value set does not count. An empty items list gives false.
     */
    public static boolean checkIsFilter(ArrayList<CustomerSearchFilterField> items) {
        for (CustomerSearchFilterField item : items)
            if (!(item.valueCode.equals("") && item.list.size() == 0))
                return true;
        return false;
    }

    /**
     * Counts active fields with the same test as checkIsFilter. With exactly one active field, the
     * icon is that field's own and the title is its label, the equal-with text, then its values:
     * the index-1 text of each list entry, followed by value when non-empty. With zero or several
     * active fields, the icon is the generic filter icon and the title is the filter-with text
     * followed by the active labels, so zero active fields gives the prefix alone. For example,
     * with group and rating active, the title is the filter-with text, then the group and rank
     * labels joined by the separator.
     */
    public static FilterIconTitle getIconTitle(ArrayList<CustomerSearchFilterField> items, Context context) {
        FilterIconTitle iconTitle = new FilterIconTitle();
        List<String> values = new LinkedList<>();
        List<String> titles = new LinkedList<>();

        int countFilter = 0;
        for (CustomerSearchFilterField item : items)
            if (!(item.valueCode.equals("") && item.list.size() == 0)) {
                countFilter++;
                titles.add(context.getString(item.titleRes));
            }

        if (countFilter == 1) {
            for (CustomerSearchFilterField item : items)
                if (!(item.valueCode.equals("") && item.list.size() == 0)) {
                    if(item.list.size()>0)
                        for (String[] arr:item.list)
                            values.add(arr[1]);

                    if (!item.value.equals(""))
                        values.add(item.value);

                    iconTitle.icon = getIcon(item);
                    iconTitle.title = context.getString(item.titleRes) + " " + context.getString(R.string.abc_equal_with) + " " + TextUtils.join("، ", values);
                    return iconTitle;
                }
        }

        iconTitle.icon = GoogleMaterial.Icon.gmd_filter_list;
        iconTitle.title = context.getString(R.string.abc_filter_with) + " " + TextUtils.join("، ", titles);
        return iconTitle;
    }

    /**
     * Maps each of the nine modes to an icon. group, rating and company use Google Material icons
     * and the rest use Community Material; both date modes share the calendar icon.
     */
    public static IIcon getIcon(CustomerSearchFilterField item) {
        switch (item.mode) {
            case fromCreateDate:
                return CommunityMaterial.Icon.cmd_calendar;
            case toCreateDate:
                return CommunityMaterial.Icon.cmd_calendar;
            case userCreator:
                return CommunityMaterial.Icon.cmd_account;
            case activity:
                return CommunityMaterial.Icon.cmd_folder_account;
            case group:
                return GoogleMaterial.Icon.gmd_group;
            case leadSources:
                return CommunityMaterial.Icon.cmd_login_variant;
            case place:
                return CommunityMaterial.Icon.cmd_map_marker;
            case rating:
                return GoogleMaterial.Icon.gmd_star;
            case company:
                return GoogleMaterial.Icon.gmd_business;
        }
        return null;
    }

    /**
     * Maps each mode to its own fixed key string; no two of the nine modes share a key.
     */
    public static String getKey(CustomerSearchFilterField item) {
        switch (item.mode) {
            case fromCreateDate:
                return "from_date";
            case toCreateDate:
                return "to_date";
            case userCreator:
                return "create_user";
            case activity:
                return "activity";
            case group:
                return "group";
            case leadSources:
                return "jazb";
            case place:
                return "place";
            case rating:
                return "rating";
            case company:
                return "company";
        }
        return null;
    }

    /**
     * Result holder filled by getIconTitle.
     */
    public static class FilterIconTitle {
        public String title;
        public IIcon icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the enum's code rather than its ordinal; the parcel constructor reverses this
        // through fieldMode.getValue.
        dest.writeInt(mode.getValue());
        dest.writeInt(titleRes);
        dest.writeString(value);
        dest.writeString(valueCode);
        dest.writeList(list);
    }
}
