/*
 * Callback that receives the id of a navigation row when it is clicked or selected with
 * notification.
 */
package com.garralin.crm.View.CustomNavigation;

public interface CustomNavigationItemListener {
    void click(String id);
}
