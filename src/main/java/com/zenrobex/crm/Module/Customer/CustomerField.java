/*
 * Describes one editable customer field: its identity, mode, data type, current value and option
 * lists. It is Parcelable, so instances can travel in a Parcel. select fetches the field set for a
 * customer, parses the "Data" array through setProperty and hands the fields, together with delete
 * and edit permissions, to a selectListener. save serializes a field list with Gson and reports
 * the server's returned code to a saveListener. getIcon picks an icon for a field by data type
 * first, then by mode. The enums map server integers to constants, with unknown numbers falling
 * back to other/other_.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Service.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerField implements Parcelable {
    public int id;
    public int code;
    public String title;
    public fieldMode mode;
    public fieldType type;
    public boolean required;
    /**
     * value and valueCode start as empty strings, so a field built by the constructors never has
     * null text.
     */
    public String value = "";
    public String valueCode = "";
    /**
     * Each element of list is a two-string pair taken from the server. Elements of selectedList
     * keep however many strings the server sent.
     */
    public List<String[]> list = new LinkedList<>();
    public List<String[]> selectedList = new LinkedList<>();
    public boolean isDuplicate = false;
    public boolean touched = false;

    public CustomerField() {
    }

    /**
     * required, value and the selections keep their defaults. The caller's list object is stored
     * directly rather than copied.
     */
    public CustomerField(int id, int code, String title, fieldMode mode, fieldType type, List<String[]> list) {
        this.id = id;
        this.code = code;
        this.title = title;
        this.mode = mode;
        this.type = type;
        this.list = list;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together. readList appends into the empty lists created by the field initializers.
     */
    protected CustomerField(Parcel in) {
        id = in.readInt();
        code = in.readInt();
        title = in.readString();
        mode = fieldMode.getValue(in.readInt());
        type = fieldType.getValue(in.readInt());
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        required = in.readByte() != 0;
        value = in.readString();
        valueCode = in.readString();
        in.readList(list, null);
        in.readList(selectedList, null);
        isDuplicate = in.readByte() != 0;
        touched = in.readByte() != 0;
    }

    public static final Creator<CustomerField> CREATOR = new Creator<CustomerField>() {
        @Override
        public CustomerField createFromParcel(Parcel in) {
            return new CustomerField(in);
        }

        @Override
        public CustomerField[] newArray(int size) {
            return new CustomerField[size];
        }
    };

    /**
     * Checks type before mode, so a field of type list_ gets the menu icon whatever its mode. For
     * example, type string_ with mode email gives cmd_email, but type date_ with mode email gives
     * cmd_calendar. Modes name, title and picture return null, so callers must accept a null icon.
     * Anything unmatched, such as mode other, gets the keyboard icon.
     */
    public static IIcon getIcon(CustomerField customerField) {
        IIcon icon = null;
        if (customerField.type == fieldType.factorLink_) {
            icon = GoogleMaterial.Icon.gmd_attach_money;
        } else if (customerField.type == fieldType.customerLink_) {
            icon = CommunityMaterial.Icon.cmd_account;
        } else if (customerField.type == fieldType.date_) {
            icon = CommunityMaterial.Icon.cmd_calendar;
        } else if (customerField.type == fieldType.boolean_) {
            icon = CommunityMaterial.Icon.cmd_checkbox_marked;
        } else if (customerField.type == fieldType.list_) {
            icon = CommunityMaterial.Icon3.cmd_menu;
        } else if (customerField.mode == fieldMode.telephone) {
            icon = CommunityMaterial.Icon.cmd_deskphone;

        } else if (customerField.mode == fieldMode.fax) {
            icon = CommunityMaterial.Icon2.cmd_fax;

        } else if (customerField.mode == fieldMode.post) {
            icon = CommunityMaterial.Icon.cmd_email_variant;

        } else if (customerField.mode == fieldMode.email) {
            icon = CommunityMaterial.Icon.cmd_email;

        } else if (customerField.mode == fieldMode.website) {
            icon = CommunityMaterial.Icon3.cmd_web;

        } else if (customerField.mode == fieldMode.mobile) {
            icon = CommunityMaterial.Icon.cmd_cellphone;

        } else if (customerField.mode == fieldMode.prefix) {
            icon = CommunityMaterial.Icon.cmd_account;

        } else if (customerField.mode == fieldMode.creator) {
            icon = CommunityMaterial.Icon.cmd_account;

        } else if (customerField.mode == fieldMode.user) {
            icon = CommunityMaterial.Icon.cmd_account;

        } else if (customerField.mode == fieldMode.createDate) {
            icon = CommunityMaterial.Icon.cmd_calendar;

        } else if (customerField.mode == fieldMode.group) {
            icon = CommunityMaterial.Icon2.cmd_folder_account;

        } else if (customerField.mode == fieldMode.subCustomer) {
            icon = GoogleMaterial.Icon.gmd_group;

        } else if (customerField.mode == fieldMode.company) {
            icon = GoogleMaterial.Icon.gmd_business;

        } else if (customerField.mode == fieldMode.comment) {
            icon = GoogleMaterial.Icon.gmd_comment;

        } else if (customerField.mode == fieldMode.rating) {
            icon = GoogleMaterial.Icon.gmd_star;

        } else if (customerField.mode == fieldMode.activity) {
            icon = CommunityMaterial.Icon.cmd_account_box;

        } else if (customerField.mode == fieldMode.leadSources) {
            icon = CommunityMaterial.Icon2.cmd_login_variant;

        } else if (customerField.mode == fieldMode.address || customerField.mode == fieldMode.place) {
            icon = CommunityMaterial.Icon3.cmd_map_marker;

        } else if (customerField.mode == fieldMode.name || customerField.mode == fieldMode.title || customerField.mode == fieldMode.picture) {
            // these fields are shown without an icon
        } else {
            icon = CommunityMaterial.Icon2.cmd_keyboard;
        }
        return icon;
    }

    /**
     * Sends mode as its ordinal: view is 0, edit is 1 and insert is 2. The returned WebService
     * lets the caller cancel the request. callback is invoked straight from WebService's callback,
     * with no thread switch here.
     */
    public static WebService select(Activity activity, boolean isCompany, SelectMode mode, int custCode, selectListener callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_01")
                .setParam("isCompany", isCompany)
                .setParam("custCode", custCode)
                .setParam("mode", mode.ordinal())
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        try {
                            JSONArray dataArray = data.getJSONArray("Data");

                            // "Data" is a three-item array: [fields, allowDelete, allowEdit].
                            JSONArray fields = dataArray.getJSONArray(0);
                            boolean allowDelete = dataArray.getBoolean(1);
                            boolean allowEdit = dataArray.getBoolean(2);

                            // setProperty catches its own errors. If one field object is
                            // malformed, the fields before it are returned, the rest are dropped,
                            // and success is still called.
                            List<CustomerField> customerFields = setProperty(fields);

                            callback.success(customerFields, allowDelete, allowEdit);

                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String msg) {
                        callback.error(msg);
                    }
                })
                .post();
    }

    /**
     * Gson writes every non-static field of each element, including touched, list and
     * selectedList. Enums are written through their SerializedName, so mode email becomes "4". The
     * whole array goes up as one string parameter.
     */
    public static WebService save(Activity activity, int custCode, boolean isCompany, List<CustomerField> list, saveListener callback) {
        Gson gson = new Gson();
        String fields = gson.toJson(list);
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_03")
                .setParam("fields", fields)
                .setParam("custCode", custCode)
                .setParam("isCompany", isCompany)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        try {
                            // The server's "Data" integer is passed unchanged to callback.success.
                            // A missing or non-integer value goes to error instead.
                            int code = data.getInt("Data");
                            callback.success(code);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String msg) {
                        callback.error(msg);
                    }
                })
                .post();
    }

    /**
     * Builds fields in server order. A missing key or wrong type in any field throws, which stops
     * the loop, and the fields already added are returned.
     */
    private static List<CustomerField> setProperty(JSONArray allFields) {
        List<CustomerField> customerFields = new LinkedList<>();
        try {
            for (int i = 0; i <= allFields.length() - 1; i++) {
                JSONObject field = allFields.getJSONObject(i);
                CustomerField customerField = new CustomerField();
                customerField.id = field.getInt("id");
                customerField.code = field.getInt("code");
                customerField.title = field.getString("title");
                // Unknown mode or type numbers map to other or other_ instead of failing.
                customerField.mode = fieldMode.getValue(field.getInt("mode"));
                customerField.type = fieldType.getValue(field.getInt("type"));
                customerField.required = field.getBoolean("required");
                customerField.value = field.getString("value");
                customerField.valueCode = field.getString("valueCode");
                customerField.isDuplicate = field.getBoolean("isDuplicate");

                JSONArray fieldList = field.getJSONArray("list");
                for (int j = 0; j <= fieldList.length() - 1; j++) {
                    // Only elements 0 and 1 of each entry are kept, converted with toString, so
                    // the entry [3,"Gold"] becomes {"3","Gold"}. An entry shorter than two
                    // elements throws and ends parsing.
                    customerField.list.add(new String[] {fieldList.getJSONArray(j).get(0).toString(), fieldList.getJSONArray(j).get(1).toString()});
                }

                JSONArray selectedList = field.getJSONArray("selectedList");
                for (int j = 0; j <= selectedList.length() - 1; j++) {
                    // selectedList entries are copied in full, whatever their length.
                    int len = selectedList.getJSONArray(j).length();
                    String[] str = new String[len];
                    for (int k = 0; k <= len - 1; k++) {
                        str[k] = selectedList.getJSONArray(j).get(k).toString();
                    }
                    customerField.selectedList.add(str);
                }

                customerFields.add(customerField);
            }
        } catch (Exception e) {

        }
        return customerFields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the Parcel layout that the Parcel constructor reads back. mode
     * and type are stored as their numeric codes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeString(title);
        dest.writeInt(mode.getValue());
        dest.writeInt(type.getValue());
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeString(value);
        dest.writeString(valueCode);
        dest.writeList(list);
        dest.writeList(selectedList);
        dest.writeByte((byte) (isDuplicate ? 1 : 0));
        dest.writeByte((byte) (touched ? 1 : 0));
    }

    /**
     * The numeric codes match the server's mode numbers. -12 and -15 have no constant, so getValue
     * maps them to other. The SerializedName strings make Gson read and write the same numbers.
     */
    public enum fieldMode {
        @SerializedName("-1")
        prefix(-1),
        @SerializedName("-2")
        name(-2),
        @SerializedName("-3")
        title(-3),
        @SerializedName("-4")
        company(-4),
        @SerializedName("-5")
        group(-5),
        @SerializedName("-6")
        picture(-6),
        @SerializedName("-7")
        creator(-7),
        @SerializedName("-8")
        createDate(-8),
        @SerializedName("-9")
        user(-9),
        @SerializedName("-10")
        activity(-10),
        @SerializedName("-11")
        leadSources(-11),
        @SerializedName("-13")
        comment(-13),
        @SerializedName("-14")
        place(-14),
        @SerializedName("-16")
        rating(-16),
        @SerializedName("-17")
        subCustomer(-17),
        @SerializedName("1")
        telephone(1),
        @SerializedName("2")
        fax(2),
        @SerializedName("3")
        post(3),
        @SerializedName("4")
        email(4),
        @SerializedName("5")
        website(5),
        @SerializedName("6")
        address(6),
        @SerializedName("7")
        other(7),
        @SerializedName("8")
        mobile(8);

        final int value;
        /**
         * Filled in a static block rather than in the constructor, because Java enum constructors
         * cannot refer to the enum's non-constant static fields.
         */
        private static final Map<Integer, fieldMode> _map = new HashMap<>();

        static {
            for (fieldMode t : fieldMode.values())
                _map.put(t.value, t);
        }

        fieldMode(final int value) {
            this.value = value;
        }

        public static fieldMode getValue(int value) {
            // A reverse lookup by server code. For example, 4 gives email and 99 gives other, so
            // the result is never null.
            return _map.containsKey(value) ? _map.get(value) : other;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Data-type codes from the server. 6 and 7 have no constant and resolve to other_ through
     * getValue.
     */
    public enum fieldType {
        @SerializedName("-1")
        main_(-1),
        @SerializedName("0")
        other_(0),
        @SerializedName("1")
        string_(1),
        @SerializedName("2")
        int_(2),
        @SerializedName("3")
        float_(3),
        @SerializedName("4")
        boolean_(4),
        @SerializedName("5")
        date_(5),
        @SerializedName("8")
        list_(8),
        @SerializedName("9")
        customerLink_(9),
        @SerializedName("10")
        factorLink_(10);

        final int value;
        private static final Map<Integer, fieldType> _map = new HashMap<>();

        static {
            for (fieldType t : fieldType.values())
                _map.put(t.value, t);
        }

        fieldType(final int value) {
            this.value = value;
        }

        public static fieldType getValue(int value) {
            // Like fieldMode.getValue, an unknown code resolves to other_, never to null.
            return _map.containsKey(value) ? _map.get(value) : other_;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Receives the parsed fields and the two permission flags, or an error message from either the
     * transport or the JSON parsing.
     */
    public interface selectListener {
        void success(List<CustomerField> customerFields, boolean allowDelete, boolean allowEdit);

        void error(String msg);
    }

    /**
     * success receives the integer that the server returns in "Data" after a save.
     */
    public interface saveListener {
        void success(int code);

        void error(String msg);
    }

    /**
     * select sends the ordinal, so reordering these constants changes the number sent to the
     * server.
     */
    public enum SelectMode {
        view, edit, insert
    }
}
