/*
 * Describes the input fields of a user form and the field kinds they can be. Each field carries an
 * id, a title resource, a kind, a required flag, an optional icon and editable state (value,
 * valueCode, touched) that starts empty. getFields builds a fresh list of the form's fields on
 * every call. fieldMode pairs each kind with an int code and can look a kind up from its code.
 */
package com.zenrobex.crm.Module.User;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserField {

    public int id;
    public int titleRes;
    public boolean required;
    public fieldMode mode;
    public IIcon icon;
    public String value;
    public String valueCode;
    public boolean touched;

    public UserField() {
    }

    /**
     * value and valueCode start as "" and touched as false, so a new field counts as empty and
     * untouched.
     */
    public UserField(int id, int titleRes, fieldMode mode, boolean required, IIcon icon) {
        this.id = id;
        this.titleRes = titleRes;
        this.mode = mode;
        this.required = required;
        this.icon = icon;
        this.value = "";
        this.valueCode = "";
        this.touched = false;
    }

    /**
     * Uses no instance state and returns new objects each call. The order is prefix, name, mobile,
     * email, and the ids are 1, 2, 4, 5 with no 3. Only email is optional, and name has no icon.
     */
    public List<UserField> getFields() {
        List<UserField> fields = new LinkedList<>();

        fields.add(new UserField(1, R.string.abc_prefix, fieldMode.prefix, true, CommunityMaterial.Icon.cmd_account));

        fields.add(new UserField(2, R.string.abc_name, fieldMode.name, true, null));

        fields.add(new UserField(4, R.string.abc_mobile, fieldMode.mobile, true, CommunityMaterial.Icon.cmd_cellphone));

        fields.add(new UserField(5, R.string.abc_email, fieldMode.email, false, CommunityMaterial.Icon.cmd_email));

        return fields;
    }

    public enum fieldMode {

        prefix(0),
        name(1),
        email(2),
        mobile(3);

        private final int value;
        private static final Map<Integer, fieldMode> _map = new HashMap<>();

        fieldMode(final int value) {
            this.value = value;
        }

        static {
            for (fieldMode mode : fieldMode.values())
                _map.put(mode.value, mode);
        }

        /**
         * Returns null for any code outside 0 to 3, for example getValue(7).
         */
        public static fieldMode getValue(int value) {
            return _map.get(value);
        }

        public int getValue() {
            return this.value;
        }
    }
}
