package com.zenrobex.crm.Module.Form.Models;

import java.util.ArrayList;

/**
 * One submitted form value: id, customer code, creator and field values.
 */
public class FormValueModel {

    public int id;
    public int custCode;
    public String creatorId;
    public ArrayList<FormFieldValueModel> fieldValues;

}
