package com.zenrobex.crm.Module.Form.Models;

/**
 * One form-list row as stored by FormListLocal, access flags included.
 */
public class FormListModel {

    public int id;
    public String title;
    public Boolean isPublic;
    public int color;
    public int formValueCount;
    public FormAccessModel access;

}
