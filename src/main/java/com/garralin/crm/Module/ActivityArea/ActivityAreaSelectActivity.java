/*
 * Lets the user browse a tree of activity areas, one ActivityAreaListFragment per level, and
 * either pick areas or add new ones. The Intent's mode extra selects the behaviour: single select
 * returns the tapped area at once, multi select collects chips and returns them from the check
 * icon, and manage mode shows a button that creates an area under the level being shown. showList
 * builds each level and replaceFragment pushes it onto the back stack with its parent code and
 * title as arguments. A back-stack listener reads those arguments back into parentSelectedListId,
 * parentSelectedListName and frg, so these fields track whichever level is on screen.
 */
package com.garralin.crm.Module.ActivityArea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.ResizeAnimation;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ActivityAreaSelectActivity extends AppCompatActivity {

    CoordinatorLayout mainLayout;
    AppCompatActivity mActivity;
    Context mContext;
    /**
     * Holds one of MODE_ONE_SELECT, MODE_MULTI_SELECT or MODE_MANAGE, read once from the Intent in
     * onCreate.
     */
    int mSelectMode;
    ImageView imgIcon;
    /**
     * Caller-supplied key, defaulting to the empty string, that is put back unchanged into every
     * result Intent.
     */
    String mKey;
    FloatingActionButton fab;

    ChipsView mChipsView;
    LinearLayout mLayoutChipsView;

    /**
     * The list fragment currently in the container, kept up to date by the back-stack listener;
     * the add flow refreshes this instance after a successful insert.
     */
    private ActivityAreaListFragment frg;
    static public int REQUEST_CODE_SELECT_ACTIVITY_AREA = 530;
    static public String EXTRA_SELECT_MODE = "mode";
    static public String EXTRA_SELECTED_ACTIVITY = "selected";
    static public String EXTRA_KEY = "key";
    final static private String ACTIVITY_AREA_SHOW_HELP_DIALOG = "ActivityAreaHelpDialog";
    final static private String ACTIVITY_AREA_SHOW_HELP_MANAGE_DIALOG= "ActivityAreaHelpManageDialog";

    public static int MODE_ONE_SELECT = 1;
    public static int MODE_MULTI_SELECT = 2;
    public static int MODE_MANAGE= 3;
    /**
     * Parent code and title of the level on screen, with "0" meaning the root level; the add
     * dialog uses them for its title and as the parentCode of the new area.
     */
    String parentSelectedListId;
    String parentSelectedListName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_activityarea_select);
        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout)findViewById(R.id.mainLayout);
        Bundle ex = getIntent().getExtras();
        mSelectMode = ex.getInt(EXTRA_SELECT_MODE);
        mKey =  ex.getString(EXTRA_KEY, "");

            Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView mTitle = (TextView)findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle,getString(R.string.abc_select_Activity));


        fab = (FloatingActionButton)findViewById(R.id.fab);
        // Only manage mode shows the add button; in every other mode it is hidden.
        if(mSelectMode  ==  MODE_MANAGE) {
            fab.setVisibility(View.VISIBLE);
            fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int padding = (int) Utility.convertDpToPixel(16, mContext);
                    TextView titleView = new TextView(mActivity);
                    titleView.setTextColor(Color.GRAY);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    titleView.setPadding(padding, padding, padding, padding);
                    // At the root ("0") the title reads as the base group; deeper down it names
                    // the subgroup by its parent's title.
                    String msg =  "0".equals(parentSelectedListId) ? getString(R.string.abc_group) + " " +  getString(R.string.abc_base) :getString(R.string.abc_subGroup) + " " + parentSelectedListName;
                    FontFace.instance.setFont(titleView,msg);
                    final EditText input = new EditText(mActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    FontFace.instance.setFont(input);
                    AlertDialog dlg = new AlertDialog.Builder(mActivity)
                            .setCustomTitle(titleView)
                            .setMessage(R.string.abc_enter_new_activity_area_name)
                            .setCancelable(true)
                            .setView(input)
                            .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // An empty name does nothing beyond closing the dialog, so no
                                    // request is sent.
                                    if(!input.getText().toString().equals("")) {
                                        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                                        dialogLoading.show(mActivity.getFragmentManager(), "");
                                        // Cancelling the loading dialog cancels whatever request
                                        // mWebService holds when the cancel happens.
                                        dialogLoading.setOnCancel(new DialogLoading.listener() {
                                            @Override
                                            public void onCancel() {
                                                mWebService.cancel();
                                            }
                                        });

                                        // Sends the typed name together with the code of the level
                                        // currently shown, so the new area is created as a child
                                        // of that level.
                                        mWebService = WebService.newInstance(mActivity)
                                                .setAction("RVCRM_11_04")
                                                .setParam("parentCode", parentSelectedListId)
                                                .setParam("name", input.getText().toString())
                                                .setCallback(new WebService.Callback() {
                                                    @Override
                                                    public void success(JSONObject data) {
                                                        // The callback work touches views and dialogs, so it
                                                        // is posted to the UI thread.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialogLoading.dismiss();
                                                                // Reloads the visible level so the new area appears;
                                                                // the snackbar is then delayed by 500 ms.
                                                                frg.selectFromServer(false);
                                                                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                                    @Override
                                                                    public void callback() {
                                                                        Utility.showSnackBar(mainLayout, getString(R.string.abc_insert_successfully),3000);
                                                                    }
                                                                });
                                                            }
                                                        });

                                                        AnalyticsUtility.setEvent(mActivity, "ActivityArea", "Add Activity Area");

                                                    }

                                                    @Override
                                                    public void error(final String message) {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Shows the server's message for 1000 ms and removes
                                                                // the loading dialog so the user can try again.
                                                                Utility.showToast(mActivity, message,1000);
                                                                dialogLoading.dismiss();
                                                            }
                                                        });
                                                    }
                                                })
                                                .post();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.abc_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing.
                                }
                            })
                            .show();
                    // findViewById can return null for a view the dialog lacks; any exception is
                    // swallowed, so the dialog simply keeps its default fonts.
                    try {
                        FontFace.instance.setFont(dlg.findViewById(android.R.id.button1));
                        FontFace.instance.setFont(dlg.findViewById(android.R.id.button2));
                        FontFace.instance.setFont(dlg.findViewById(android.R.id.message));
                    } catch (Exception e) {
                    }
                }
            });
        }else{
            fab.setVisibility(View.GONE);
        }

        FrameLayout btnClose = (FrameLayout)findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView)findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        // The chips row shows the areas picked in multi select mode; it starts hidden and the
        // listener below opens and closes it.
        mChipsView = (ChipsView)findViewById(R.id.chipsView);
        mChipsView.setShowPicture(false)
                .setHorizontalPadding(5)
                .setVerticalPadding(5)
                .setChipsColorRes(R.color.colorAccent);
        mLayoutChipsView = (LinearLayout)findViewById(R.id.layoutChipsView);
        mLayoutChipsView.setVisibility(View.GONE);
        imgIcon = (ImageView)findViewById(R.id.imgIcon);
        imgIcon.setVisibility(View.GONE);
        // The check icon exists only in multi select mode. It becomes visible when the first chip
        // is added and hidden again when the last one is removed.
        if(mSelectMode == MODE_MULTI_SELECT ) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_check).actionBar().color(Color.WHITE));
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Each chip becomes an ActivityArea holding just its Id as code and its Text
                    // as name, so the caller receives codes and names only.
                    List<ChipsViewItem> selected = mChipsView.getSelectedItems();
                    LinkedList<ActivityArea> result = new LinkedList<>();
                    for (ChipsViewItem chipsViewItem : selected) {
                        ActivityArea activityArea = new  ActivityArea();
                        activityArea.code = chipsViewItem.Id;
                        activityArea.name = chipsViewItem.Text;
                        result.add(activityArea);
                    }
                    Intent intent = new Intent();
                    intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, MODE_MULTI_SELECT);
                    intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY,result);
                    intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY,mKey);
                    mActivity.setResult(RESULT_OK, intent);
                    mActivity.finish();
                }
            });
        }
        mChipsView.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chip) {

                // In manage mode chips never open the chips row, including chips preloaded from
                // the Intent below.
                if(mSelectMode == MODE_MANAGE)
                    return;

                imgIcon.setVisibility(View.VISIBLE);
                // The row opens only when it is hidden: its height is set to 1 and it grows to 180
                // over 200 ms. Later additions leave an already open row alone.
                if (mLayoutChipsView.getVisibility() == View.GONE) {
                    mLayoutChipsView.getLayoutParams().height = 1;
                    mLayoutChipsView.setVisibility(View.VISIBLE);
                    ResizeAnimation a = new ResizeAnimation(mLayoutChipsView, 180);
                    a.setDuration(200);
                    mLayoutChipsView.startAnimation(a);
                }
            }

            @Override
            public void remove(ChipsViewItem chip) {

                // The row collapses only when the last chip is removed; removing one of several
                // changes nothing here.
                if(mChipsView.getSelectedItems().isEmpty()){
                    imgIcon.setVisibility(View.GONE);

                    final ResizeAnimation a = new ResizeAnimation(mLayoutChipsView, 0);
                    a.setDuration(200);
                    mLayoutChipsView.startAnimation(a);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A chip can be added during the 200 ms collapse, and add() will not
                            // reopen a row that is still VISIBLE. The check here therefore grows
                            // the row back to 180 in that case instead of hiding it.
                            if (mChipsView.getSelectedItems().isEmpty()) {
                                mLayoutChipsView.setVisibility(View.GONE);
                            } else {
                                ResizeAnimation b = new ResizeAnimation(mLayoutChipsView, 180);
                                b.setDuration(200);
                                mLayoutChipsView.startAnimation(b);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
        });
        // Preselected areas from the caller become chips. An item with a non-empty name is used as
        // given; otherwise the name is looked up locally by code, and the item is skipped when no
        // local match exists.
        if(ex.get(EXTRA_SELECTED_ACTIVITY) != null) {

            for (ActivityArea item : (ArrayList<ActivityArea>) ex.getSerializable(EXTRA_SELECTED_ACTIVITY)){
                if(item.name != null && !item.name.equals("")) {
                    mChipsView.addChips(new ChipsViewItem(item.code, item.name, "", ""));
                }else{
                    //select name from local
                    ActivityArea selected = new ActivityArea();
                    selected = ActivityAreaLocal.selectWithCode(mContext,item.code);
                    if(selected != null) {
                        mChipsView.addChips(new ChipsViewItem(item.code, selected.name, "", ""));
                    }
                }
            }
        }
        // Runs after every push and pop. It reads the "title" and "activityCode" arguments written
        // by replaceFragment, so the toolbar title, parent fields and frg follow the visible
        // level. Exceptions, such as an empty container or a fragment of another type, are
        // ignored.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                try {
                    Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    Bundle a = newFragment.getArguments();
                    FontFace.instance.setFont(mTitle, a.getString("title"));
                    parentSelectedListId =  a.getString("activityCode");
                    parentSelectedListName = a.getString("title");
                    frg =  (ActivityAreaListFragment)newFragment;
                }catch (Exception e){
                }
            }
        });
        // Always requests the root level; replaceFragment skips the transaction when a fragment
        // with the root tag is already known to the manager, for example after recreation.
        showList("0",getString(R.string.abc_select_Activity));
        // After recreation the container may hold a deeper level than the root that was just
        // requested. Re-reading its arguments here corrects the parent fields that replaceFragment
        // has just reset to "0".
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
        if (restored instanceof ActivityAreaListFragment && restored.getArguments() != null) {
            frg = (ActivityAreaListFragment) restored;
            parentSelectedListId = restored.getArguments().getString("activityCode");
            parentSelectedListName = restored.getArguments().getString("title");
        }
        // Each mode family shows its own help dialog only once: the preference is set to "1"
        // before the dialog is shown, and the check passes only while the stored value is the
        // empty string.
        if(mSelectMode  ==  MODE_MANAGE) {
            if (MyPreferences.get(ACTIVITY_AREA_SHOW_HELP_MANAGE_DIALOG).equals("")) {
                MyPreferences.set(ACTIVITY_AREA_SHOW_HELP_MANAGE_DIALOG, "1");
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_toch_manage_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                try {
                    FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                    FontFace.instance.setFont(dialog.findViewById(android.R.id.message));

                } catch (Exception e) {
                }

            }
        }else {
            if (MyPreferences.get(ACTIVITY_AREA_SHOW_HELP_DIALOG).equals("")) {
                MyPreferences.set(ACTIVITY_AREA_SHOW_HELP_DIALOG, "1");
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_manage_section_in_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                try {
                    FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                    FontFace.instance.setFont(dialog.findViewById(android.R.id.message));

                } catch (Exception e) {
                }

            }
        }
    }
    WebService mWebService;

    /**
     * Builds the list for parentId and wires its callbacks. Drilling into a child calls this
     * method again, so each level becomes one back-stack entry. The local frg shadows the field;
     * the field is updated later by the back-stack listener.
     */
    public void showList(String parentId, String name) {
        ActivityAreaListFragment frg = ActivityAreaListFragment.newInstance(parentId,mSelectMode);
        // In manage mode, for a user whose isAccessActivityArea flag is false,
        // selectFromServer(false) is applied to the new fragment before it is shown.
        if(mSelectMode == MODE_MANAGE && !UserCurrent.getInstance().isAccessActivityArea){
            frg.selectFromServer(false);
        }
        frg.setListener(new ActivityAreaListFragment.Listener() {
            @Override
            public void select(ActivityArea selected) {
                // Tapping an area in manage mode does nothing; only drilling into children and
                // adding new areas apply.
                if(mSelectMode == MODE_MANAGE) {
                    return;
                }
                // Multi select compares codes with existing chip Ids. For example, tapping code
                // "12" when a chip with Id "12" exists shows a 1000 ms snackbar and adds nothing.
                if(mSelectMode != MODE_ONE_SELECT){
                    boolean exits = false;
                    List<ChipsViewItem> items =mChipsView.getSelectedItems();
                    for (ChipsViewItem item : items) {
                        if(selected.code.equals(item.Id)){
                            exits = true;
                            Utility.showSnackBar(mActivity, getString(R.string.abc_select_duplicated),1000);
                            break;
                        }
                    }
                    if(!exits){
                        mChipsView.addChips(new ChipsViewItem(selected.code, selected.name, "", ""));
                    }
                    return;

                }
                // Single select returns the tapped area, the mode and the key with RESULT_OK, then
                // closes the activity.
                Intent intent = new Intent();
                intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, MODE_ONE_SELECT);
                intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY,selected);
                intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY, mKey);
                mActivity.setResult(RESULT_OK, intent);
                mActivity.finish();
            }

            @Override
            public void selectChild(ActivityArea parentArea) {
                showList(parentArea.code, parentArea.name);
            }
        });
        replaceFragment(frg, parentId, name,true);
    }

    /**
     * Records the level as the current parent and writes its title and code into the fragment's
     * arguments, keeping any arguments it already has. These two keys are what the back-stack
     * listener and the restore step in onCreate read back.
     */
    private void replaceFragment(Fragment fragment,String parentId,String title, boolean allowStateLoss) {

        parentSelectedListId = parentId;
        parentSelectedListName = title;
        Bundle b;
        if(fragment.getArguments() == null)
            b = new Bundle();
        else
            b = fragment.getArguments();
        b.putString("title",title);
        b.putString("activityCode",parentId);
        fragment.setArguments(b);
        String backStateName = fragment.getClass().getName();
        // The tag carries the parent code, so each level has a distinct tag; for example the root
        // list is tagged with the class name plus "_0".
        String fragmentTag = backStateName + "_" + parentId;
        FragmentManager manager = getSupportFragmentManager();
        // Every entry is named with the same class name. The pop therefore usually finds the top
        // entry itself, removes nothing and returns false, which lets the transaction go ahead.
        // When allowStateLoss is false the pop is skipped entirely.
        boolean fragmentPopped = (allowStateLoss ? !manager.popBackStackImmediate(backStateName, 0) : true);
        if (fragmentPopped && manager.findFragmentByTag(fragmentTag) == null){
            FragmentTransaction ft = manager.beginTransaction();

            // The root level gets no slide animation. Deeper levels slide in a direction chosen by
            // the direction string resource, with a mirrored set for "rtl" layouts.
            if(!parentId.equals("0"))
                if(getString(R.string.direction).equals("rtl")){
                    ft.setCustomAnimations(R.anim.slide_in_from_left,R.anim.slide_out_to_right,R.anim.slide_in_back_from_right,R.anim.slide_out_back_to_left);
                }else{
                    ft.setCustomAnimations(R.anim.slide_in_from_left_ltr,R.anim.slide_out_to_right_ltr,R.anim.slide_in_back_from_right_ltr,R.anim.slide_out_back_to_left_ltr);
                }
            ft.replace(R.id.container, fragment, fragmentTag);
            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Every level goes on the back stack, so back navigation returns one level at a time,
            // and each push fires the title listener.
            ft.addToBackStack(backStateName);
            ft.commit();

        }
    }


    @Override
    public void onBackPressed() {

        // With one entry or none left, only the root list remains, so the activity finishes
        // without a result instead of emptying the container. Otherwise popping one level triggers
        // the listener, which restores the previous title and parent.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
