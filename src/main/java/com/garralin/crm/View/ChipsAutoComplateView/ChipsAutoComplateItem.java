package com.garralin.crm.View.ChipsAutoComplateView;

/**
 * Holds one chip's data. Entries typed by the user get id 0 and the same text as name and content.
 */
public class ChipsAutoComplateItem {
    public int idcostomer;
    public String namecostomer;
    public String content;

    public ChipsAutoComplateItem(int idcostomer,String namecostomer,String content){
        this.idcostomer=idcostomer;
        this.namecostomer=namecostomer;
        this.content=content;
    }

    @Override
    public String toString() {
        // Returns the name, so anything that shows an item through toString shows its name.
        return namecostomer;
    }
}
