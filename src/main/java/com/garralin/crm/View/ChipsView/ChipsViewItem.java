/*
 * Plain holder for one chip: ChipsView shows Text as the label and passes Picture to
 * User.setUserPicture.
 */
package com.garralin.crm.View.ChipsView;

public class ChipsViewItem {
    public String Id;
    public String Text;
    public String Picture;
    public String Extra;

    public ChipsViewItem() {

    }

    public ChipsViewItem(String id, String text, String picture, String extra) {
        Id = id;
        Text = text;
        Picture = picture;
        Extra = extra;
    }
}
