/*
 * A field's definition: text id, title, type and string property map.
 */
package com.zenrobex.crm.Module.Form.Models;

import java.util.Map;

public class FormFieldModel {
    public String id;
    public String title;
    public String type;
    public Map<String, String> property;
    public String detail;
    public int order;
}
