/*
 * Holds one editable customer field and the server calls that load and store a customer's fields.
 * select posts "RVCRM_06_01", and setProperty turns the first element of the reply's "Data" array
 * into CustomerField objects, which go to a selectListener together with the company and edit
 * flags. save posts the Gson JSON of a field list to "RVCRM_06_03" and returns the resulting
 * customer code through a saveListener. The fieldType and fieldMode enums map server integers to
 * constants both ways, and getIcon picks a display icon from them. Parcelable support lets a field
 * move between Android components with its value, lists and touched flag.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.garralin.crm.Service.WebService;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerField implements Parcelable {
    /**
     * Android's factory for rebuilding fields from a Parcel; it hands each Parcel to the Parcel
     * constructor.
     */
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
    public int id;
    public int code;
    public String title;
    /**
     * Decoded through fieldMode.getValue, so a server code with no constant becomes other.
     */
    public fieldMode mode;
    /**
     * Decoded through fieldType.getValue, so a server code with no constant becomes other_.
     */
    public fieldType type;
    public boolean required;
    public String value;
    public String valueCode;
    /**
     * [[key,value],[key,value]]
     */
    public List<String[]> list;
    /**
     * Rows here keep every element the server sent, so their length can differ from the
     * two-element pairs in list.
     */
    public List<String[]> selectedList;
    public boolean isDuplicate;
    public boolean touched;

    {
        // The instance initializer runs before every constructor body. Because of that, the Parcel
        // constructor's readList calls fill these empty lists, and a new field starts with empty
        // strings rather than null.
        value = "";
        valueCode = "";
        list = new LinkedList<String[]>();
        selectedList = new LinkedList<String[]>();
        isDuplicate = false;
        touched = false;
    }

    public CustomerField() {

    }

    /**
     * The given list replaces the empty one from the initializer. selectedList, value and
     * valueCode keep their defaults, and required stays false.
     */
    public CustomerField(int id, int code, String title, fieldMode mode, fieldType type,
                         List<String[]> list) {
        this.id = id;
        this.code = code;
        this.title = title;
        this.mode = mode;
        this.type = type;
        this.list = list;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * value.
     */
    protected CustomerField(Parcel in) {
        id = in.readInt();
        code = in.readInt();
        title = in.readString();
        mode = fieldMode.getValue(in.readInt());
        type = fieldType.getValue(in.readInt());
        required = in.readByte() != 0;
        value = in.readString();
        valueCode = in.readString();
        in.readList(list, null);
        in.readList(selectedList, null);
        isDuplicate = in.readByte() != 0;
        touched = in.readByte() != 0;
    }

    /**
     * Type checks come before mode checks, so a date_ field shows the calendar whatever its mode.
     * The name, title and picture modes return null, meaning no icon, and any mode not listed gets
     * the keyboard icon.
     */
    public static IIcon getIcon(CustomerField item) {
        if (item.type == fieldType.factorLink_)
            return GoogleMaterial.Icon.gmd_attach_money;
        else if (item.type == fieldType.customerLink_)
            return CommunityMaterial.Icon.cmd_account;
        else if (item.type == fieldType.date_)
            return CommunityMaterial.Icon.cmd_calendar;
        else if (item.type == fieldType.boolean_)
            return CommunityMaterial.Icon.cmd_checkbox_marked;
        else if (item.type == fieldType.list_)
            return CommunityMaterial.Icon.cmd_menu;
        else if (item.mode == fieldMode.telephone)
            return CommunityMaterial.Icon.cmd_deskphone;
        else if (item.mode == fieldMode.fax)
            return CommunityMaterial.Icon.cmd_fax;
        else if (item.mode == fieldMode.post)
            return CommunityMaterial.Icon.cmd_email_variant;
        else if (item.mode == fieldMode.email)
            return CommunityMaterial.Icon.cmd_email;
        else if (item.mode == fieldMode.website)
            return CommunityMaterial.Icon.cmd_web;
        else if (item.mode == fieldMode.mobile)
            return CommunityMaterial.Icon.cmd_cellphone_android;
        else if (item.mode == fieldMode.prefix)
            return CommunityMaterial.Icon.cmd_account;
        else if (item.mode == fieldMode.creator)
            return CommunityMaterial.Icon.cmd_account;
        else if (item.mode == fieldMode.user)
            return CommunityMaterial.Icon.cmd_account;
        else if (item.mode == fieldMode.createDate)
            return CommunityMaterial.Icon.cmd_calendar;
        else if (item.mode == fieldMode.group)
            return CommunityMaterial.Icon.cmd_folder_account;
        else if (item.mode == fieldMode.subCustomer)
            return GoogleMaterial.Icon.gmd_group;
        else if (item.mode == fieldMode.company)
            return GoogleMaterial.Icon.gmd_business;
        else if (item.mode == fieldMode.comment)
            return GoogleMaterial.Icon.gmd_comment;
        else if (item.mode == fieldMode.rating)
            return GoogleMaterial.Icon.gmd_star;
        else if (item.mode == fieldMode.activity)
            return CommunityMaterial.Icon.cmd_account_box;
        else if (item.mode == fieldMode.leadSources)
            return CommunityMaterial.Icon.cmd_login_variant;
        else if (item.mode == fieldMode.address || item.mode == fieldMode.place)
            return CommunityMaterial.Icon.cmd_map_marker;
        else if (item.mode == fieldMode.name || item.mode == fieldMode.title || item.mode == fieldMode.picture)
            return null;
        else
            return CommunityMaterial.Icon.cmd_keyboard;
    }

    /**
     * Returns the started request so the caller can cancel it. The mode is sent as
     * SelectMode.ordinal(), so view is 0, edit 1 and insert 2, and reordering those constants
     * changes what the server receives.
     */
    public static WebService select(Activity activity, boolean isCompany, SelectMode selectMode, int custCode, final selectListener callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_01")
                .setParam("isCompany", isCompany)
                .setParam("custCode", custCode)
                .setParam("mode", selectMode.ordinal())
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            // "Data" is a three-element array of field objects, isCompany and
                            // canEdit; the local isCompany from the reply shadows the parameter.
                            JSONArray serverField = json.getJSONArray("Data").getJSONArray(0);
                            boolean isCompany = json.getJSONArray("Data").getBoolean(1);
                            boolean canEdit = json.getJSONArray("Data").getBoolean(2);
                            List<CustomerField> properties = setProperty(serverField);
                            callback.success(properties, isCompany, canEdit);
                        } catch (JSONException ex) {
                            // A malformed reply reaches the caller as an error carrying the
                            // JSONException message.
                            callback.error(ex.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Gson writes every instance field of each CustomerField, sending mode and type as their
     * SerializedName strings (int_ becomes "2") and the String[] rows as nested arrays.
     */
    public static WebService save(Activity activity, int custCode, boolean isCompany, List<CustomerField> fieldList, final saveListener callback) {
        Gson gson = new Gson();
        String fields = gson.toJson(fieldList);
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_03")
                .setParam("fields", fields)
                .setParam("custCode", custCode)
                .setParam("isCompany", isCompany)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            // The reply's "Data" is read as the customer code and passed to
                            // saveListener.success.
                            int custCode = json.getInt("Data");
                            callback.success(custCode);
                        } catch (JSONException ex) {
                            callback.error(ex.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Builds one field per JSON object, and every key read below must be present, with "list" and
     * "selectedList" given as arrays of arrays. Any exception ends the loop and the fields built
     * so far are returned, so a bad third entry yields a two-element list.
     */
    private static List<CustomerField> setProperty(JSONArray serverProperties) {
        List<CustomerField> list = new LinkedList<>();
        try {
            for (int i = 0; i <= serverProperties.length() - 1; i++) {
                JSONObject obj = serverProperties.getJSONObject(i);
                CustomerField field = new CustomerField();
                field.id = obj.getInt("id");
                field.code = obj.getInt("code");
                field.title = obj.getString("title");
                field.mode = fieldMode.getValue(obj.getInt("mode"));
                field.type = fieldType.getValue(obj.getInt("type"));
                field.required = obj.getBoolean("required");
                field.value = obj.getString("value");
                field.valueCode = obj.getString("valueCode");
                field.isDuplicate = obj.getBoolean("isDuplicate");
                JSONArray listArr = obj.getJSONArray("list");
                for (int j = 0; j <= listArr.length() - 1; j++) {
                    // Only the first two elements of each "list" row are kept, as [key, value]
                    // strings; a shorter row throws and ends parsing.
                    field.list.add(new String[]{listArr.getJSONArray(j).get(0).toString(), listArr.getJSONArray(j).get(1).toString()});
                }
                listArr = obj.getJSONArray("selectedList");
                for (int j = 0; j <= listArr.length() - 1; j++) {
                    // selectedList rows keep all their elements, so [a, b, c] becomes a
                    // three-string array.
                    String[] item = new String[listArr.getJSONArray(j).length()];
                    for (int k = 0; k <= item.length - 1; k++) {
                        item[k] = listArr.getJSONArray(j).get(k).toString();
                    }
                    field.selectedList.add(item);
                }
                list.add(field);
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeString(title);
        // Enums go out as their integer codes and are turned back into constants by getValue in
        // the Parcel constructor.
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
     * Maps server type codes to constants: the Integer map serves getValue(int), and
     * SerializedName serves Gson. Codes 6 and 7 have no constant, so getValue(6) returns other_.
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
        /**
         * Filled in the static block from values(), with the codes as keys; if two constants
         * shared a code, only the later one would stay.
         */
        private static final Map<Integer, fieldType> _map = new HashMap<Integer, fieldType>();
        final int value;

        /**
         * find constant value by integer values
         */
        static {
            if (_map.size() == 0) {
                for (fieldType p : fieldType.values()) {
                    _map.put(p.value, p);
                }
            }
        }

        fieldType(int value) {
            this.value = value;
        }

        /**
         * A code with no constant falls back to other_ rather than null; for example, getValue(99)
         * gives other_.
         */
        public static fieldType getValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : fieldType.other_;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Uses the same two-way scheme as fieldType, for field modes. -12 and -15 have no constant, so
     * getValue(-12) returns other, the same constant as a real 7.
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
        private static final Map<Integer, fieldMode> _map = new HashMap<Integer, fieldMode>();
        final int value;

        /**
         * find constant value by integer values
         */
        static {
            if (_map.size() == 0) {
                for (fieldMode p : fieldMode.values()) {
                    _map.put(p.value, p);
                }
            }
        }

        fieldMode(int value) {
            this.value = value;
        }

        public static fieldMode getValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : fieldMode.other;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sent to the server by ordinal in select.
     */
    public enum SelectMode {
        view, edit, insert
    }

    /**
     * Receives select's parsed fields with the two flags from the reply, or an error message from
     * the service or from JSON parsing.
     */
    public interface selectListener {
        void success(List<CustomerField> items, boolean isCompany, boolean canEdit);

        void error(String message);
    }

    /**
     * Receives save's customer code read from the reply, or an error message from the service or
     * from JSON parsing.
     */
    public interface saveListener {
        void success(int custCode);

        void error(String message);
    }
}
