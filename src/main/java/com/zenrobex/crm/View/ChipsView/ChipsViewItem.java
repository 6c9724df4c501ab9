/*
 * Holds one chip's Id, display Text, Picture passed to the user-picture loader, and an Extra
 * string.
 */
package com.zenrobex.crm.View.ChipsView;

public class ChipsViewItem {
    public String Id;
    public String Text;
    public String Picture;
    public String Extra;

    public ChipsViewItem()
    {
    }

    public ChipsViewItem(String id, String text, String picture, String extra)
    {
        Id=id;
        Text=text;
        Picture=picture;
        Extra=extra;
    }
}
