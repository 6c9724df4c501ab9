/*
 * Sets up the side navigation drawer for a host activity: a profile header with the current user's
 * picture, name and company, a list of menu entries, and the handling of taps on them. create()
 * finds the views, fills the header, adds the items in display order (some only for demo users)
 * and registers one click listener. That listener closes the drawer and, after a short delay,
 * starts the matching screen, opens a web address or asks the user to sign out. selectMenuItem()
 * records which entry the host activity stands for, so tapping that entry again does nothing. It
 * depends on create() having run first.
 */
package com.zenrobex.crm.View;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Cartable.CartableActivity;
import com.zenrobex.crm.Module.Customer.CustomerActivity;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Email.EmailListActivity;
import com.zenrobex.crm.Module.Event.EventActivity;
import com.zenrobex.crm.Module.Feedback.FeedBackActivity;
import com.zenrobex.crm.Module.Form.FormActivity;
import com.zenrobex.crm.Module.Report.ReportActivity;
import com.zenrobex.crm.Module.Sms.SmsListActivity;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.Module.User.UserActivity;
import com.zenrobex.crm.Module.Workflow.WorkflowShowActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.UrlShortener;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.SettingActivity;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationGroup;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationItem;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationView;

import org.json.JSONObject;

public class MainNavigationDrawer {

    /**
     * Item ids passed to each CustomNavigationItem and matched in the click switch. The numbering
     * does not follow the display order, and no id is 0.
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
    public static final int MENU_ID_EMAIL = 15;
    public static final int MENU_ID_SMS = 16;
    public static final int MENU_ID_WORKFLOW = 17;
    private final AppCompatActivity mActivity;
    /**
     * Id of the entry for the current screen. The value 0 matches no item, so until selectMenuItem
     * runs, every tap is acted on.
     */
    private int currentMenuItemSelectedId = 0;
    private CustomNavigationView mNavigateItems;
    private DrawerLayout mNavigate;

    public MainNavigationDrawer(AppCompatActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Returns a new instance on every call; nothing is cached between activities.
     */
    public static MainNavigationDrawer getInstance(AppCompatActivity activity) {
        return new MainNavigationDrawer(activity);
    }

    /**
     * The activity's content view must already be set, because every view here is looked up by id
     * through the activity.
     */
    public MainNavigationDrawer create() {
        //find view
        View view = mActivity.findViewById(R.id.main_navigation_drawer);
        // The drawer layout is found on the activity, while the item list and the header views are
        // found inside the navigation drawer view.
        mNavigate = mActivity.findViewById(R.id.drawer_layout);
        mNavigateItems = view.findViewById(R.id.navigateItems);
        ImageView img = view.findViewById(R.id.imgProfile);
        TextView tvName = view.findViewById(R.id.txtUsername);
        TextView tvSub = view.findViewById(R.id.txtUserDetail);

        // The header picture and texts are taken once from this user object, and nothing here
        // refreshes them later.
        final UserCurrent userCurrent = UserCurrent.getInstance();

        //set data
        User.setUserPicture(mActivity, img, userCurrent.picture);
        FontFace.instance.setFont(tvName, userCurrent.name);
        FontFace.instance.setFont(tvSub, userCurrent.companyName);

        // Tapping the profile picture opens the user's own customer record, passing custCode under
        // the "id" extra.
        img.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
            intent.putExtra("id", userCurrent.custCode);
            // The request code comes back with the result to mActivity.
            mActivity.startActivityForResult(intent, CustomerInfoActivity.REQUEST_CUSTOMER_INFO);
        });

        // Items appear in the order they are added here: dashboard, cartable, people, companies,
        // forms, workflow, email, sms, events.
        mNavigateItems
                .addNavigationItem(new CustomNavigationItem(mActivity)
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
                        .setId(MENU_ID_FORM)
                        .setText(mActivity.getString(R.string.abc_forms))
                        .setIcon(CommunityMaterial.Icon.cmd_clipboard_text))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_WORKFLOW)
                        .setText(mActivity.getString(R.string.abc_workflow))
                        .setIcon(CommunityMaterial.Icon3.cmd_sitemap))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_EMAIL)
                        .setText(mActivity.getString(R.string.abc_email))
                        .setIcon(CommunityMaterial.Icon.cmd_email))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_SMS)
                        .setText(mActivity.getString(R.string.abc_sms))
                        .setIcon(GoogleMaterial.Icon.gmd_sms))
                .addNavigationItem(new CustomNavigationItem(mActivity)
                        .setId(MENU_ID_EVENTS)
                        .setText(mActivity.getString(R.string.abc_events))
                        .setIcon(CommunityMaterial.Icon.cmd_calendar_check));

        // Built before the branch so the same report item ends up last in this section in both
        // cases. For demo users it follows the demo-only items; for others it comes directly after
        // events.
        final CustomNavigationItem repportMenuItem = new CustomNavigationItem(mActivity)
                .setId(MENU_ID_REPORT)
                .setText(mActivity.getString(R.string.abc_reports))
                .setIcon(CommunityMaterial.Icon.cmd_chart_bar);

        // Employees and the two web version entries exist only when the current user is a demo
        // user.
        if (UserCurrent.getInstance().isDemo) {
            mNavigateItems
                    .addNavigationItem(new CustomNavigationItem(mActivity)
                            .setId(MENU_ID_USER)
                            .setText(mActivity.getString(R.string.abc_employees))
                            .setIcon(CommunityMaterial.Icon.cmd_account))
                    .addNavigationItem(new CustomNavigationItem(mActivity)
                            .setId(MENU_ID_VIEW_WEB_VERSION)
                            .setText(mActivity.getString(R.string.abc_view_web_version))
                            .setTextColor(Utility.getColor(mActivity, R.color.colorPrimaryDark))
                            .setIcon(CommunityMaterial.Icon3.cmd_web))
                    .addNavigationItem(new CustomNavigationItem(mActivity)
                            .setId(MENU_ID_BUY_WEB_VERSION)
                            .setText(mActivity.getString(R.string.abc_buy_web_version))
                            .setTextColor(Utility.getColor(mActivity, R.color.colorPrimaryDark))
                            .setIcon(GoogleMaterial.Icon.gmd_attach_money))
                    .addNavigationItem(repportMenuItem);
        } else {
            mNavigateItems.addNavigationItem(repportMenuItem);
        }

        // An empty CustomNavigationGroup is placed between the sections: the modules, then
        // setting, help and feedback, then sign out.
        mNavigateItems.addNavigationGroup(new CustomNavigationGroup(mActivity));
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

        mNavigateItems.addNavigationGroup(new CustomNavigationGroup(mActivity));
        mNavigateItems.addNavigationItem(new CustomNavigationItem(mActivity)
                .setId(MENU_ID_SIGN_OUT)
                .setText(mActivity.getString(R.string.abc_sign_out))
                .setIcon(CommunityMaterial.Icon.cmd_account_off));

        mNavigateItems.setAutoSelectedStyle(false);
        // The listener receives the item id as a String, which is parsed to int in both checks
        // below. A non-numeric id would throw NumberFormatException inside the delayed action.
        mNavigateItems.setOnItemClickListener(menuId -> {

            // The drawer starts closing at once, and the action is deferred by 250 through
            // Utility.setTimeOut.
            mNavigate.closeDrawer(Gravity.START);
            Utility.setTimeOut(mActivity, 250, ()-> {

                // nothing to do when the already selected item is clicked again
                if (Integer.parseInt(menuId) == currentMenuItemSelectedId)
                    return;

                // currentMenuItemSelectedId changes only through selectMenuItem, never on a tap. A
                // drawer whose host called selectMenuItem(MENU_ID_REPORT) therefore ignores taps
                // on reports but acts on every other entry.
                switch (Integer.parseInt(menuId)) {
                    case MENU_ID_DASHBOARD:
                        // Starts MainActivity as the root of a new task with the previous task
                        // cleared, passes isFirstStart as false, and finishes the current
                        // activity. Every other case starts its screen on top of the current one.
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("isFirstStart", false);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                        break;
                    case MENU_ID_FEEDBACK:
                        Intent feedBackIntent = new Intent(mActivity, FeedBackActivity.class);
                        mActivity.startActivity(feedBackIntent);
                        break;
                    // People and companies both open CustomerActivity and differ only in the
                    // isCompany extra.
                    case MENU_ID_PERSON:
                        Intent intentPerson = new Intent(mActivity, CustomerActivity.class);
                        intentPerson.putExtra("isCompany", false);
                        mActivity.startActivity(intentPerson);
                        break;
                    case MENU_ID_COMPANY:
                        Intent intentCompany = new Intent(mActivity, CustomerActivity.class);
                        intentCompany.putExtra("isCompany", true);
                        mActivity.startActivity(intentCompany);
                        break;
                    case MENU_ID_SETTING:
                        Intent intentSetting = new Intent(mActivity, SettingActivity.class);
                        mActivity.startActivity(intentSetting);
                        break;
                    case MENU_ID_CARTABLE:
                        Intent intentCartable = new Intent(mActivity, CartableActivity.class);
                        mActivity.startActivity(intentCartable);
                        break;
                    case MENU_ID_REPORT:
                        Intent intentReport = new Intent(mActivity, ReportActivity.class);
                        mActivity.startActivity(intentReport);
                        break;
                    case MENU_ID_FORM:
                        Intent intentForm = new Intent(mActivity, FormActivity.class);
                        mActivity.startActivity(intentForm);
                        break;
                    case MENU_ID_USER:
                        Intent intentUser = new Intent(mActivity, UserActivity.class);
                        mActivity.startActivity(intentUser);
                        break;
                    case MENU_ID_EVENTS:
                        Intent intentEvent = new Intent(mActivity, EventActivity.class);
                        mActivity.startActivity(intentEvent);
                        break;
                    case MENU_ID_EMAIL:
                        Intent intentEmail = new Intent(mActivity, EmailListActivity.class);
                        mActivity.startActivity(intentEmail);
                        break;
                    case MENU_ID_SMS:
                        Intent intentSms = new Intent(mActivity, SmsListActivity.class);
                        mActivity.startActivity(intentSms);
                        break;
                    // Sign-out first asks for confirmation in signOut.
                    case MENU_ID_SIGN_OUT:
                        signOut();
                        break;
                    case MENU_ID_VIEW_WEB_VERSION:
                        // Hands the web version request to UrlShortener; no screen is started
                        // here.
                        UrlShortener.getShortUrlWebVersion(mActivity);
                        break;
                    case MENU_ID_HELP_SUPPORT:
                        // Help and the buy entry pass a fixed address to Utility.callURL instead
                        // of starting an activity.
                        Utility.callURL(mActivity, "http://help.crm-company.example/help/106");
                        break;
                    case MENU_ID_BUY_WEB_VERSION:
                        Utility.callURL(mActivity, "http://crm-company.example/%D8%AE%D8%B1%DB%8C%D8%AF-crm");
                        break;
                    case MENU_ID_WORKFLOW:
                        Intent intentWorkflow = new Intent(mActivity, WorkflowShowActivity.class);
                        mActivity.startActivity(intentWorkflow);
                        break;
                    // Any id not listed here is ignored.
                    default:
                        break;
                }
            });
        });
        return this;
    }

    /**
     * Only valid after create(), because mNavigateItems is assigned there. The stored id is the
     * value the click handler compares each tap against.
     */
    public MainNavigationDrawer selectMenuItem(int id) {
        currentMenuItemSelectedId = id;
        mNavigateItems.selectNavigationItem(id, false);
        return this;
    }

    /**
     * Shows a yes/no confirmation. Only the yes button signs out; choosing no or cancelling the
     * dialog leaves the user signed in.
     */
    private void signOut() {

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.abc_sign_out_message)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, (dialogInterface, i) -> {
                    // The server-side sign-out request is sent with callbacks that do nothing. The
                    // local sign-out below runs right after it and does not wait for the response.
                    UserCurrent.signOut(mActivity, new WebService.Callback() {
                        @Override
                        public void error(String err) {

                        }

                        @Override
                        public void success(JSONObject response) {

                        }
                    });
                    UserCurrent.signOutLocal(mActivity, "");
                })
                .setNegativeButton(R.string.abc_no, (dialogInterface, i) -> {
                })
                .show();

        // Fonts are set after show() because AlertDialog creates its button and message views only
        // when it is shown. button1 and button2 are the positive and negative buttons, and if
        // anything throws here, the dialog keeps its default fonts.
        try {
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
        } catch (Exception e) {
            //ignore
        }
    }

}
