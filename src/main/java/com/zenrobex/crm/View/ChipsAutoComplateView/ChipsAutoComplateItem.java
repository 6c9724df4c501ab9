/*
 * Holds one chip entry: customer id, display name and content; toString returns the name, which
 * list adapters show for it.
 */
package com.zenrobex.crm.View.ChipsAutoComplateView;

public class ChipsAutoComplateItem {
    public int id_customer;
    public String name_customer;
    public String content;

    public ChipsAutoComplateItem(int id_customer,String name_customer,String content){
        this.id_customer=id_customer;
        this.name_customer=name_customer;
        this.content=content;
    }

    @Override
    public String toString() {
        return name_customer;
    }
}
