/*
 * Builds the app's side navigation drawer inside an activity's layout and routes item clicks to
 * screens or actions. create finds the drawer views, fills the header from UserCurrent, adds the
 * menu items in display order and attaches one click listener. The listener closes the drawer,
 * waits 250 ms, then switches on the item's numeric id. selectMenuItem records which id the host
 * screen represents, and the listener compares every click against it. Sign-out confirms first in
 * a dialog, then clears the session both remotely and locally.
 */
package com.garralin.crm.View;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garralin.crm.MainActivity;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Cartable.CartableActivity;
import com.garralin.crm.Module.Customer.CustomerActivity;
import com.garralin.crm.Module.Customer.CustomerInfoActivity;
import com.garralin.crm.Module.Email.EmailListActivity;
import com.garralin.crm.Module.Event.EventActivity;
import com.garralin.crm.Module.Feedback.FeedBackActivity;
import com.garralin.crm.Module.Form.FormActivity;
import com.garralin.crm.Module.Report.ReportActivity;
import com.garralin.crm.Module.Sms.SmsListActivity;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.UrlShortener;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.SettingActivity;
import com.garralin.crm.View.CustomNavigation.CustomNavigationGroup;
import com.garralin.crm.View.CustomNavigation.CustomNavigationItem;
import com.garralin.crm.View.CustomNavigation.CustomNavigationItemListener;
import com.garralin.crm.View.CustomNavigation.CustomNavigationView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.pkmmte.view.CircularImageView;

import org.json.JSONObject;

public class MainNavigationDrawer {


    /**
     * Item ids used both when items are added and in the click switch; each must be unique, and
     * the value 0 is left free because it means no current item.
     */
    public static final int MENU_ID_DASHBOARD = 1;
    public static final int MENU_ID_CARTABLE = 2;
    public static final int MENU_ID_PERSON = 3;
    public static final int MENU_ID_COMPANY = 4;
    public static final int MENU_ID_FORM = 5;
    public static final int MENU_ID_USER = 6;
    public static final int MENU_ID_REPORT = 7;
    public static final int MENU_ID_SETTING = 8;
    public static final int MENU_ID_HELP_SUPPORT = 9;
    public static final int MENU_ID_FEEDBACK = 10;
    public static final int MENU_ID_SIGN_OUT = 11;
    public static final int MENU_ID_VIEW_WEB_VERSION = 12;
    public static final int MENU_ID_BUY_WEB_VERSION = 13;
    public static final int MENU_ID_EVENTS = 14;
    public static final int MENU_ID_Email = 15;
    public static final int MENU_ID_Sms = 16;

    /**
     * Id of the item for the screen that hosts the drawer; 0 until selectMenuItem is called, and
     * clicks on this id only close the drawer.
     */
    private int currentMenuItemSelectedId = 0;
    private Activity mActivity;
    private DrawerLayout mNavigate;
    private CustomNavigationView mNavigateItems;

    public MainNavigationDrawer(Activity activity) {
        mActivity = activity;
    }

    /**
     * Not a singleton: every call makes a new drawer bound to the given activity.
     */
    public static MainNavigationDrawer getInstance(Activity activity) {
        return new MainNavigationDrawer(activity);

    }

    /**
     * Must be called after the activity has set a layout with main_navigation_drawer and
     * drawer_layout, because every view here comes from findViewById; returns this so
     * selectMenuItem can be chained. Calling it twice on the same activity would add every item
     * again.
     */
    public MainNavigationDrawer create() {
        View navigation = mActivity.findViewById(R.id.main_navigation_drawer);
        mNavigate = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mNavigateItems = (CustomNavigationView) navigation.findViewById(R.id.navigateItems);

        CircularImageView imgProfile = (CircularImageView) navigation.findViewById(R.id.imgProfile);
        TextView txtUsername = (TextView) navigation.findViewById(R.id.txtUsername);
        TextView txtUserDetail = (TextView) navigation.findViewById(R.id.txtUserDetail);
        // The header shows the signed-in user's picture, name and company name.
        final UserCurrent user = UserCurrent.getInstance();

        User.setUserPicture(mActivity, imgProfile, user.picture);
        FontFace.instance.setFont(txtUsername, user.name);
        FontFace.instance.setFont(txtUserDetail, user.companyName);

        // Tapping the avatar opens the user's own customer record, passing custCode as the "id"
        // extra.
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                intent.putExtra("id", user.custCode);
                // Started for a result, so the host activity receives the outcome in
                // onActivityResult with request code 9878.
                mActivity.startActivityForResult(intent, 9878);
            }
        });

        // Items appear in the order they are added, so this chain fixes the top of the menu:
        // dashboard, cartable, people, companies, email, SMS, forms and events.
        mNavigateItems.addNavigationItem(new CustomNavigationItem(mActivity)
                .setId(MENU_ID_DASHBOARD)
                .setText(mActivity.getString(R.string.abc_dashboard))
                .setIcon(GoogleMaterial.Icon.gmd_dashboard))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_CARTABLE)
                        .setText(mActivity.getString(R.string.abc_cartable))
                        .setIcon(GoogleMaterial.Icon.gmd_inbox))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_PERSON)
                        .setText(mActivity.getString(R.string.abc_people))
                        .setIcon(GoogleMaterial.Icon.gmd_people))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_COMPANY)
                        .setText(mActivity.getString(R.string.abc_companies))
                        .setIcon(GoogleMaterial.Icon.gmd_business))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_Email)
                        .setText(mActivity.getString(R.string.abc_email))
                        .setIcon(CommunityMaterial.Icon.cmd_email))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_Sms)
                        .setText(mActivity.getString(R.string.abc_sms))
                        .setIcon(GoogleMaterial.Icon.gmd_sms))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_FORM)
                        .setText(mActivity.getString(R.string.abc_forms))
                        .setIcon(CommunityMaterial.Icon.cmd_clipboard_text))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_EVENTS)
                        .setText(mActivity.getString(R.string.abc_events))
                        .setIcon(CommunityMaterial.Icon.cmd_calendar_check));

        // Built once and then added on either branch below, so Reports always follows the events
        // item, coming after the demo-only items when those are shown.
        CustomNavigationItem navigationItem_report = new CustomNavigationItem(mActivity)
                .setId(MENU_ID_REPORT)
                .setText(mActivity.getString(R.string.abc_reports))
                .setIcon(CommunityMaterial.Icon.cmd_chart_bar);

        // Only when the current user's isDemo flag is set are the employees, view-web and buy-web
        // items added, the two web items in the primary dark color.
        if (UserCurrent.getInstance().isDemo) {
            // add items to the mNavigate
            mNavigateItems.addNavigationItem(new CustomNavigationItem(mActivity)
                    .setId(MENU_ID_USER)
                    .setText(mActivity.getString(R.string.abc_employees))
                    .setIcon(CommunityMaterial.Icon.cmd_account))
                    .addNavigationItem(new CustomNavigationItem(mActivity)
                            .setId(MENU_ID_VIEW_WEB_VERSION)
                            .setText(mActivity.getString(R.string.abc_view_web_version))
                            .setTextColor(Utility.getColor(mActivity, R.color.colorPrimaryDark))
                            .setIcon(CommunityMaterial.Icon.cmd_web))
                    .addNavigationItem(new CustomNavigationItem(mActivity)
                            .setId(MENU_ID_BUY_WEB_VERSION)
                            .setText(mActivity.getString(R.string.abc_buy_web_version))
                            .setTextColor(Utility.getColor(mActivity, R.color.colorPrimaryDark))
                            .setIcon(GoogleMaterial.Icon.gmd_attach_money))
                    .addNavigationItem(navigationItem_report);
        } else {
            mNavigateItems
                    .addNavigationItem(navigationItem_report);
        }
        // Each group added between items acts as a divider, splitting the main items from
        // settings, help and feedback, and those from sign-out.
        mNavigateItems
                .addNavigationGroup(new CustomNavigationGroup(mActivity));
        mNavigateItems
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_SETTING)
                        .setText(mActivity.getString(R.string.abc_setting))
                        .setIcon(GoogleMaterial.Icon.gmd_settings))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_HELP_SUPPORT)
                        .setText(mActivity.getString(R.string.abc_help_support))
                        .setIcon(GoogleMaterial.Icon.gmd_help))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_FEEDBACK)
                        .setText(mActivity.getString(R.string.abc_feedback))
                        .setIcon(GoogleMaterial.Icon.gmd_feedback));
        mNavigateItems
                .addNavigationGroup(new CustomNavigationGroup(mActivity));
        mNavigateItems
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_SIGN_OUT)
                        .setText(mActivity.getString(R.string.abc_sign_out))
                        .setIcon(CommunityMaterial.Icon.cmd_account_off));

        // Turns off the view's own highlighting on click; the highlighted item is set only through
        // selectMenuItem.
        mNavigateItems.setAutoSelectedStyle(false);
        // attach listener to navigation items
        mNavigateItems.setOnItemClickListener(new CustomNavigationItemListener() {
            // The view hands ids back as strings; they are parsed to int so they can be matched
            // against the MENU_ID constants.
            @Override
            public void click(final String id) {
                // close mNavigate.
                mNavigate.closeDrawer(Gravity.START);
                // handle click selected item.
                Utility.setTimeOut(mActivity, 250, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        int iid = Integer.parseInt(id);
                        // Picking the item of the current screen does nothing beyond closing the
                        // drawer; for example, after selectMenuItem(MENU_ID_REPORT), tapping
                        // Reports starts no new ReportActivity.
                        if (iid != currentMenuItemSelectedId) {
                            switch (iid) {
                                // Dashboard rebuilds the task from MainActivity: CLEAR_TASK with
                                // NEW_TASK clears the back stack, isFirstStart false is passed,
                                // and finish() ends the current screen as well.
                                case MENU_ID_DASHBOARD: {
                                    Intent intent = new Intent(mActivity, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("isFirstStart", false);
                                    mActivity.startActivity(intent);
                                    mActivity.finish();
                                }
                                break;
                                // Apart from dashboard, each screen item simply starts its
                                // activity on top of the current one, leaving the current screen
                                // in the back stack.
                                case MENU_ID_CARTABLE: {
                                    Intent intent = new Intent(mActivity, CartableActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                // People and companies share CustomerActivity; only the isCompany
                                // extra tells them apart.
                                case MENU_ID_PERSON: {
                                    Intent intent = new Intent(mActivity, CustomerActivity.class);
                                    intent.putExtra("isCompany", false);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_COMPANY: {
                                    Intent intent = new Intent(mActivity, CustomerActivity.class);
                                    intent.putExtra("isCompany", true);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_FORM: {
                                    Intent intent = new Intent(mActivity, FormActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_Email: {
                                    Intent intent = new Intent(mActivity, EmailListActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_Sms: {
                                    Intent intent = new Intent(mActivity, SmsListActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_EVENTS: {
                                    Intent intent = new Intent(mActivity, EventActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_REPORT: {
                                    Intent intent = new Intent(mActivity, ReportActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                case MENU_ID_USER: {
                                    Intent intent = new Intent(mActivity, UserActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                // Opening the web version may need a network request; UrlShortener
                                // handles the loading dialog and the cached link.
                                case MENU_ID_VIEW_WEB_VERSION: {
                                    UrlShortener.getShortUrlWebVersion(mActivity);
                                }
                                break;
                                // These two items open fixed web addresses through Utility.callURL
                                // instead of starting an activity.
                                case MENU_ID_BUY_WEB_VERSION:
                                    Utility.callURL(mActivity, "http://crm.example/%D8%AE%D8%B1%DB%8C%D8%AF-crm");
                                    break;
                                case MENU_ID_HELP_SUPPORT: {
                                    Utility.callURL(mActivity, "http://help.crm.example/help/106");
                                }
                                break;
                                case MENU_ID_FEEDBACK:
                                    Intent intentFeedBack = new Intent(mActivity, FeedBackActivity.class);
                                    mActivity.startActivity(intentFeedBack);
                                    break;
                                case MENU_ID_SETTING: {
                                    Intent intent = new Intent(mActivity, SettingActivity.class);
                                    mActivity.startActivity(intent);
                                }
                                break;
                                // Sign-out is not done at once; it asks for confirmation first.
                                case MENU_ID_SIGN_OUT:
                                    signOut();
                                    break;
                            }
                        }// else just close mNavigate.
                    }
                });
            }
        });

        return this;
    }

    /**
     * Records the current screen's id, so clicks on it are ignored, and marks it selected without
     * running the click listener. Call it only after create, since it uses the item view that
     * create assigns.
     */
    public MainNavigationDrawer selectMenuItem(int id) {
        currentMenuItemSelectedId = id;
        mNavigateItems.selectNavigationItem(id, false);
        return this;
    }

    /**
     * Shows a yes/no confirmation; only Yes does anything, and No or cancelling leaves the session
     * as it is.
     */
    private void signOut() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.abc_sign_out_message)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The remote sign-out gets empty callbacks, so its result is not waited
                        // for or shown.
                        UserCurrent.signOut(mActivity, new WebService.Callback() {
                            @Override
                            public void success(JSONObject jsonObject) {

                            }

                            @Override
                            public void error(String message) {

                            }
                        });
                        // Runs right after the remote call is started, not when it finishes, so
                        // the local session is cleared whatever the server returns.
                        UserCurrent.signOutLocal(mActivity, "");
                    }
                })
                .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
        // Applies the app font to the dialog's two buttons and message after show(); any exception
        // during this is ignored, so the dialog stays up with its default fonts.
        try {
            FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
            FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
        }catch (Exception ex){}
    }

}
