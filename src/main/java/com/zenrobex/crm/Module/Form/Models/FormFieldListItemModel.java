/*
 * One option of a selectable list: numeric id and title.
 */
package com.zenrobex.crm.Module.Form.Models;

public class FormFieldListItemModel {
    public int id;
    public String title;
}
