/*
 * Callback that receives the id of the navigation row that was chosen.
 */
package com.zenrobex.crm.View.CustomNavigation;

public interface CustomNavigationItemListener {
    void click(String itemId);
}
