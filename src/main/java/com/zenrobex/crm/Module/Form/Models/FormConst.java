/*
 * Collects string constants, in named groups, for form-related keys, along with getPrimaryTitle,
 * which maps each of the eleven primary_ keys to a localized string resource. ALL_PRIMARY_FIELDS
 * lists those same primary keys, so a caller can iterate over it and ask getPrimaryTitle for each
 * label. The constants have no behaviour of their own; their values are plain case-sensitive text,
 * and getPrimaryTitle matches on those exact values.
 */
package com.zenrobex.crm.Module.Form.Models;

import android.content.Context;

import com.zenrobex.crm.R;

public class FormConst {
    /**
     * A String switch compares with equals, so field must not be null. Any key outside the eleven
     * primary ones, including the other constants here such as TEXT, returns the empty string. For
     * example, "primary_ip" returns the abc_ip resource text, and "text" returns "".
     */
    public static String getPrimaryTitle(Context context , String field){
        switch (field){
            case PRIMARY_ID : return context.getString(R.string.abc_id);
            case PRIMARY_FORMATTED_ID : return context.getString(R.string.abc_formatted_id);
            case PRIMARY_CREATOR_ID : return context.getString(R.string.abc_user_creator);
            case PRIMARY_CREATE_DATE : return context.getString(R.string.abc_create_date);
            case PRIMARY_EDITOR_ID : return context.getString(R.string.abc_user_editor);
            case PRIMARY_EDIT_DATE : return context.getString(R.string.abc_edit_date);
            case PRIMARY_CUST_CODE : return context.getString(R.string.abc_form_customer);
            case PRIMARY_URL_REFERRER : return context.getString(R.string.abc_url_referrer);
            case PRIMARY_BROWSER : return context.getString(R.string.abc_browser);
            case PRIMARY_IP : return context.getString(R.string.abc_ip);
            case PRIMARY_COORDINATE : return context.getString(R.string.abc_coordinate);
        }
        return "";
    }

    /**
     * Values here are matched as exact text, so DEPENDLIST matches only "dependList" with its
     * capital L, and none of these keys would match an upper-case form.
     */
    public static final String FORMFIELD = "formfield";

    public static final String CUSTOMER = "customer";
    public static final String USER = "user";

    public static final String TEXT = "text";
    public static final String EMAIL = "email";
    public static final String NUMBER = "number";
    public static final String DATE = "date";
    public static final String TELEPHONE = "telephone";

    public static final String CHECKBOX = "checkbox";
    public static final String RADIO = "radio";
    public static final String LIST = "list";
    public static final String TOGGLE = "toggle";
    public static final String RANGESLIDER = "rangeslider";
    public static final String FACTOR = "factor";

    public static final String MULTILINE = "multiline";
    public static final String PASSWORD = "password";
    public static final String MOBILE = "mobile";
    public static final String EDITOR = "editor";
    public static final String TIME = "time";
    public static final String WEBSITE = "website";
    public static final String TERMOFUSE = "termofuse";
    public static final String SIGNATURE = "signature";
    public static final String RATING = "rating";
    public static final String SMILEYRATING = "smileyrating";
    public static final String MAP = "map";
    public static final String MATRIX = "matrix";
    public static final String PAGE = "page";
    public static final String SECTION = "section";
    public static final String LABEL = "label";
    public static final String DEPENDLIST = "dependList";

    public static final String PICTURE = "picture";
    public static final String MULTIMEDIA = "multimedia";
    public static final String ATTACHMENT = "attachment";

    public static final String FORMULE = "formule";

    //Sales //////////////////////////
    public static final String SALES = "sales";
    public static final String PRODUCT = "product";

    //Primary ////////////////////////////////////////////////////////
    public static final String PRIMARY_ID = "primary_id";
    /**
     * Every primary key is the prefix primary_ followed by a camelCase name, and getPrimaryTitle
     * matches on the full string, prefix included.
     */
    public static final String PRIMARY_FORMATTED_ID = "primary_formattedId";
    public static final String PRIMARY_CREATOR_ID = "primary_creatorId";
    public static final String PRIMARY_CREATE_DATE = "primary_createDate";
    public static final String PRIMARY_EDITOR_ID = "primary_editorId";
    public static final String PRIMARY_EDIT_DATE = "primary_editDate";
    public static final String PRIMARY_CUST_CODE = "primary_custCode";
    public static final String PRIMARY_URL_REFERRER = "primary_urlReferrer";
    public static final String PRIMARY_BROWSER = "primary_browser";
    public static final String PRIMARY_IP = "primary_ip";
    public static final String PRIMARY_COORDINATE = "primary_coordinate";

    /**
     * This array holds the same eleven keys that getPrimaryTitle handles, in the same order, so
     * every entry maps to a string resource; a new primary key must be added both here and to the
     * switch, or its label comes back empty.
     */
    public static final String[] ALL_PRIMARY_FIELDS = {
            PRIMARY_ID,
            PRIMARY_FORMATTED_ID,
            PRIMARY_CREATOR_ID,
            PRIMARY_CREATE_DATE,
            PRIMARY_EDITOR_ID,
            PRIMARY_EDIT_DATE,
            PRIMARY_CUST_CODE,
            PRIMARY_URL_REFERRER,
            PRIMARY_BROWSER,
            PRIMARY_IP,
            PRIMARY_COORDINATE,
    };

}
