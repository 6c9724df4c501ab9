/*
 * Pairs a field definition with its values. addParam appends a title and value entry, and params
 * must be assigned first, because nothing here creates that list.
 */
package com.zenrobex.crm.Module.Form.Models;

import java.util.ArrayList;

public class FormFieldValueModel {
    public FormFieldModel field;
    public ArrayList<FormFieldValueParamModel> params;

    public void addParam(String title , String value){
        FormFieldValueParamModel paramsItem = new FormFieldValueParamModel();
        paramsItem.title = title;
        paramsItem.value = value;
        params.add(paramsItem);
    }

}
