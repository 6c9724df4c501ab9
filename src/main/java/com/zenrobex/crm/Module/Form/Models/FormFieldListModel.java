/*
 * Groups options under a numeric id; the constructor starts items empty, not null.
 */
package com.zenrobex.crm.Module.Form.Models;

import java.util.ArrayList;

public class FormFieldListModel {
    public int id;
    public ArrayList<FormFieldListItemModel> items;
    public FormFieldListModel(){
        items =new ArrayList<>();
    }
}
