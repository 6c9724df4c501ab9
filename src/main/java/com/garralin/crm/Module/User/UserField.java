/*
 * Describes the fields of a user form. Each UserField carries an id, a title string resource, a
 * fieldMode, a required flag, an icon, and the entered value, its code and a touched flag.
 * getFields builds a fixed list of four fields, and fieldMode maps between modes and their integer
 * codes.
 */
package com.garralin.crm.Module.User;

import com.garralin.crm.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserField {
    public int id;
    public int titleRes;
    public fieldMode mode;
    public boolean required;
    public IIcon icon;
    public String value;
    public String valueCode;
    public boolean touched;


    public UserField() {
    }

    public UserField(int id, int titleRes, fieldMode mode, boolean required,IIcon icon) {
        this.id = id;
        this.titleRes = titleRes;
        this.mode = mode;
        this.required = required;
        this.icon = icon;
        // New fields start with empty value and code and are not yet touched.
        this.value = "";
        this.valueCode = "";
        this.touched = false;
    }

    /**
     * Reads no instance state and returns a new list on each call, so values entered in one list
     * never appear in another. Ids are 1, 2, 4 and 5, and the list order (prefix, name, mobile,
     * email) differs from the fieldMode code order.
     */
    public List<UserField> getFields() {
        List<UserField> items = new LinkedList<>();

        items.add(new UserField(1, R.string.abc_prefix, fieldMode.prefix, true, CommunityMaterial.Icon.cmd_account));
        // The name field is the only one with no icon.
        items.add(new UserField(2, R.string.abc_name, fieldMode.name, true, null));
        items.add(new UserField(4, R.string.abc_mobile, fieldMode.mobile, true, CommunityMaterial.Icon.cmd_cellphone_android));
        // Email is the only optional field.
        items.add(new UserField(5, R.string.abc_email, fieldMode.email, false, CommunityMaterial.Icon.cmd_email));

        return items;
    }

    public enum fieldMode {
        prefix(0),
        name(1),
        email(2),
        mobile(3);

        /**
         * Filled once in the static block from each constant's code, so getValue(int) finds a mode
         * by its code. An unknown code returns null.
         */
        private static final Map<Integer, fieldMode> _map = new HashMap<Integer, fieldMode>();

        static {
            if (_map.size() == 0) {
                for (fieldMode s : fieldMode.values()) {
                    _map.put(s.value, s);
                }
            }
        }

        final int value;

        private fieldMode(int value) {
            this.value = value;
        }

        /**
         * For example, getValue(3) returns mobile and getValue(7) returns null.
         */
        public static fieldMode getValue(int value) {
            return _map.get(value);
        }

        public int getValue() {
            return value;
        }
    }


}
