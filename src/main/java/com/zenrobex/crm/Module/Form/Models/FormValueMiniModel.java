/*
 * Summarizes submitted form values for listing, parsed from a JSON array in which every key read
 * is required. Each element gives one model with form, creator and customer details, and formColor
 * is turned into an Android color int.
 */
package com.zenrobex.crm.Module.Form.Models;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormValueMiniModel {
    public int id;
    public int formId;
    public String formTitle;
    public int formColor;
    public String createDate;
    public String creatorId;
    public String creatorName;
    public int creatorCustCode;
    public int custCode;
    public String custName;
    public String custPicture;

    public FormValueMiniModel(){
        super();
    }

    /**
     * Errors are not caught here: a missing key or wrong type throws JSONException to the caller,
     * and no partial list is returned.
     */
    public static ArrayList<FormValueMiniModel> setProperty(JSONArray jsonArr) throws JSONException {
        ArrayList<FormValueMiniModel> list = new ArrayList<>();
        for (int i = 0; i <= jsonArr.length() - 1; i++) {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            FormValueMiniModel item = new FormValueMiniModel();
            item.id = jsonObject.getInt("id");
            item.formId = jsonObject.getInt("formId");
            item.formTitle = jsonObject.getString("formTitle");
            // formColor arrives as hex without the leading #, so FF5722 is parsed as #FF5722. A
            // value that is not a valid color makes parseColor throw IllegalArgumentException,
            // which is unchecked and passes up to the caller.
            item.formColor = Color.parseColor("#" +jsonObject.getString("formColor"));
            item.createDate = jsonObject.getString("createDate");
            item.creatorId = jsonObject.getString("creatorId");
            item.creatorName = jsonObject.getString("creatorName");
            item.creatorCustCode = jsonObject.getInt("creatorCustCode");
            item.custCode = jsonObject.getInt("custCode");
            item.custName = jsonObject.getString("custName");
            item.custPicture = jsonObject.getString("custPicture");
            list.add(item);
        }
        return list;
    }

}
