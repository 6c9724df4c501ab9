/*
 * Lets the user browse a nested list of activity areas and either pick one, pick several, or (in
 * manage mode) add new ones under the level being viewed. Each level is an
 * ActivityAreaListFragment that showList and replaceFragment place in the container and push on
 * the back stack. A back-stack listener then reads the top fragment's arguments to refresh the
 * title, the current parent code and frg. One-select returns the tapped item at once; multi-select
 * gathers picks as chips and returns them from the check icon; both finish with RESULT_OK and echo
 * the caller's key. Back and close pop one level, or finish at the root.
 */
package com.zenrobex.crm.Module.ActivityArea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.ResizeAnimation;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityAreaSelectActivity extends AppCompatActivity {

    /**
     * Same object as this; the anonymous listeners use it where a plain this would mean the
     * listener.
     */
    AppCompatActivity mActivity;
    /**
     * Application context, used for drawables, dp conversion and local lookups, never for dialogs,
     * which take mActivity.
     */
    Context mContext;

    //request code
    public static int REQUEST_CODE_SELECT_ACTIVITY_AREA = 530;

    //extra const
    public static String EXTRA_SELECTED_ACTIVITY = "selected";
    public static String EXTRA_KEY = "key";
    public static String EXTRA_SELECT_MODE = "mode";

    //mode select
    public static int MODE_ONE_SELECT = 1;
    public static int MODE_MULTI_SELECT = 2;
    public static int MODE_MANAGE = 3;

    /**
     * One of MODE_ONE_SELECT, MODE_MULTI_SELECT or MODE_MANAGE, read once from the launching
     * intent; it decides the fab, the check icon, chip handling and which help dialog shows.
     */
    int mSelectMode ;
    /**
     * Opaque value from the caller, put back unchanged into every result intent; empty when none
     * was passed.
     */
    String mKey;

    /**
     * Code of the level now shown, "0" at the root; it becomes the parentCode of an added area and
     * picks the add dialog's title.
     */
    String parentSelectedListId;
    String parentSelectedListName;

    /**
     * Kept in a field so the loading dialog's cancel action can reach the request in flight.
     */
    WebService mWebService;

    LinearLayout mLayoutChipsView;
    ChipsView mChipsView;

    CoordinatorLayout mainLayout;

    FloatingActionButton fab;

    ImageView imgIcon;

    /**
     * List fragment on top of the back stack; the add dialog's success path refreshes it.
     */
    private ActivityAreaListFragment frg;

    /**
     * Preference keys whose non-empty value means the matching help dialog was already shown.
     */
    private static final String ACTIVITY_AREA_SHOW_HELP_DIALOG = "ActivityAreaHelpDialog";
    private static final String ACTIVITY_AREA_SHOW_HELP_MANAGE_DIALOG = "ActivityAreaHelpManageDialog";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout inflates with the chosen locale.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_activityarea_select);

        //activity
        mActivity = this;
        mContext = getApplicationContext();

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        //Extra
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; a missing mode reads as 0, which matches none of
        // the modes, so the fab stays hidden and taps are not ignored.
        mSelectMode = bundle.getInt(EXTRA_SELECT_MODE);
        mKey = bundle.getString(EXTRA_KEY, "");

        //change status bar color
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        //analytics
        AnalyticsUtility.setActivity(mActivity);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed; btnClose provides the back arrow instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_select_Activity));

        //btnNew
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Only manage mode shows the add button; every other mode hides it.
        if (mSelectMode == MODE_MANAGE) {
            fab.setVisibility(View.VISIBLE);
            fab.setImageDrawable(
                    new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply( v -> {
                        v.setColorList(ColorStateList.valueOf(Color.WHITE));
                        v.setSizeXPx(56);
                        v.setSizeYPx(56);
                        return null;
                    })
            );
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int padding = (int) Utility.convertDpToPixel(16, mContext);

                    //title
                    TextView title = new TextView(mActivity);
                    title.setTextColor(Color.GRAY);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    title.setPadding(padding, padding, padding, padding);
                    // At the root ("0") the title reads group plus base; at deeper levels it names
                    // the parent, e.g. subgroup plus the parent's name.
                    String titleText =
                            (parentSelectedListId.equals("0"))
                                                ?  getString(R.string.abc_group) + " " + getString(R.string.abc_base)
                                                : getString(R.string.abc_subGroup) + " " + parentSelectedListName;
                    FontFace.instance.setFont(title, titleText);

                    //view
                    final EditText input = new EditText(mActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    FontFace.instance.setFont(input);

                    AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .setCustomTitle(title)
                            .setMessage(R.string.abc_enter_new_activity_area_name)
                            .setCancelable(true)
                            .setView(input)
                            .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // An empty name does nothing, and the dialog still closes.
                                    if (!input.getText().toString().isEmpty()) {

                                        DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                                        dialogLoading.show(getSupportFragmentManager(), "");
                                        // The lambda reads mWebService when cancel happens, which
                                        // is after the next statement has assigned the new
                                        // request.
                                        dialogLoading.setOnCancel(() -> mWebService.cancel());
                                        mWebService = WebService.newInstance(mActivity)
                                            .setAction("RVCRM_11_04")
                                            .setParam("parentCode", parentSelectedListId)
                                            .setParam("name", input.getText().toString())
                                            .setCallback(new WebService.Callback() {
                                                @Override
                                                public void success(JSONObject json) {
                                                    // The callback may arrive off the main thread, so
                                                    // dialog and view work is posted to the UI thread.
                                                    mActivity.runOnUiThread(() -> {
                                                        dialogLoading.dismiss();

                                                        // Reloads the level being viewed so the new area
                                                        // appears in it.
                                                        frg.selectFromServer(false);

                                                        // The snackbar waits 500 ms so it appears after the
                                                        // loading dialog has gone.
                                                        Utility.setTimeOut(mActivity , 500, () -> {Utility.showSnackBar(mainLayout, getString(R.string.abc_insert_successfully), 3000);} );
                                                    });
                                                    AnalyticsUtility.setEvent(mActivity, "ActivityArea", "Add Activity Area");
                                                }

                                                @Override
                                                public void error(String error) {
                                                    mActivity.runOnUiThread(() -> {
                                                        Utility.showToast(mActivity , error, 1000);
                                                        dialogLoading.dismiss();
                                                    });
                                                }
                                            })
                                        .post();
                                    }
                                }
                            })

                            .setNegativeButton(R.string.abc_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();

                    // The dialog's button and message views are looked up only after show(); any
                    // failure while restyling them is ignored and the default font stays.
                    try {
                        FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                        FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
                        FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
                    } catch (Exception e) {
                    }

                }
            });
        } else {// no manage mode
            fab.setVisibility(View.GONE);
        }

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply( v -> {
                    v.setColorList(ColorStateList.valueOf(Color.WHITE));
                    v.setSizeXPx(56);
                    v.setSizeYPx(56);
                    return null;
                })
        );
        Utility.localizeImageView(mContext, btnCloseImg);

        //btnClose
        btnClose.setOnClickListener(v -> onBackPressedCustom());

        //backPressed
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });

        //chipView
        mChipsView = (ChipsView) findViewById(R.id.chipsView);
        mChipsView .setShowPicture(false)
                .setHorizontalPadding(5)
                .setVerticalPadding(5)
                .setChipsColorRes(R.color.colorAccent);
        mLayoutChipsView = (LinearLayout) findViewById(R.id.layoutChipsView);
        mLayoutChipsView.setVisibility(View.GONE);

        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        imgIcon.setVisibility(View.GONE);

        // Only multi-select gets the check icon; it stays hidden until the first chip is added.
        if (mSelectMode == MODE_MULTI_SELECT) {
            imgIcon.setImageDrawable(
                    new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_check).apply(v -> {
                        v.setColorList(ColorStateList.valueOf(Color.WHITE));
                        v.setSizeXPx(56);
                        v.setSizeYPx(56);
                        return null;
                    })
            );
            Utility.localizeImageView(mContext, btnCloseImg);

            // Converts each selected chip back to an ActivityArea, with the chip Id as code and
            // the chip Text as name. An empty selection still returns RESULT_OK with an empty
            // list.
            imgIcon.setOnClickListener(v -> {
                //get select
                List<ChipsViewItem> selectedChipsViewItems = mChipsView.getSelectedItems();

                //build result list
                List<ActivityArea> selectedList = new ArrayList<>();
                for (ChipsViewItem item : selectedChipsViewItems) {
                    ActivityArea activityArea = new ActivityArea();
                    activityArea.code = item.Id;
                    activityArea.name = item.Text;
                    selectedList.add(activityArea);
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_SELECT_MODE, MODE_MULTI_SELECT);
                // ArrayList is Serializable, and the cast picks the Serializable overload of
                // putExtra.
                returnIntent.putExtra(EXTRA_SELECTED_ACTIVITY, (Serializable) selectedList);
                returnIntent.putExtra(EXTRA_KEY, mKey);
                mActivity.setResult(RESULT_OK, returnIntent);
                mActivity.finish();
            });
        }

        mChipsView.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chip) {
                // Manage mode keeps the chip panel and check icon hidden.
                if (mSelectMode == MODE_MANAGE) return;

                imgIcon.setVisibility(View.VISIBLE);
                // The animation runs only when the panel is hidden. remove() sets GONE only after
                // its collapse finishes, and reopens the panel there if a chip was added meanwhile.
                if (mLayoutChipsView.getVisibility() == View.GONE) {
                    // The panel starts at height 1 and the animation grows it to 180.
                    mLayoutChipsView.getLayoutParams().height = 1;
                    mLayoutChipsView.setVisibility(View.VISIBLE);
                    ResizeAnimation a = new ResizeAnimation(mLayoutChipsView, 180);
                    a.setDuration(200);
                    mLayoutChipsView.startAnimation(a);
                }
            }

            @Override
            public void remove(ChipsViewItem chip) {
                //hide title if selected list is empty

                if (mChipsView.getSelectedItems().isEmpty()) {
                    imgIcon.setVisibility(View.GONE);

                    ResizeAnimation a = new ResizeAnimation(mLayoutChipsView, 0);
                    a.setDuration(200);
                    mLayoutChipsView.startAnimation(a);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Checked again at the end because chips can be added during the 200
                            // ms collapse. If any were, the panel grows back to 180 instead of
                            // hiding.
                            if (mChipsView.getSelectedItems().isEmpty())
                                mLayoutChipsView.setVisibility(View.GONE);
                            else {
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

        //data from previous activity
        if (bundle.get(EXTRA_SELECTED_ACTIVITY) != null) {
            // Pre-selected areas passed in by the caller become initial chips.
            List<ActivityArea> activityAreas = (List<ActivityArea>) bundle.getSerializable(EXTRA_SELECTED_ACTIVITY);
            for (ActivityArea item : activityAreas) {

                // A missing or empty name is looked up in the local store by code; codes not found
                // there are skipped.
                if (item.name != null && !item.name.isEmpty())
                    mChipsView.addChips(new ChipsViewItem(item.code, item.name, "", ""));
                else {
                    ActivityArea activityArea = ActivityAreaLocal.selectWithCode(mContext, item.code);
                    if (activityArea != null)
                        mChipsView.addChips(new ChipsViewItem(item.code, activityArea.name, "", ""));
                }
            }
        }

        //fragment change listener
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Fails silently when the container is empty or the fragment has no arguments, leaving
            // the title and parent unchanged.
            try {
                Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                Bundle args = newFragment.getArguments();
                String title  = args.getString("title");
                FontFace.instance.setFont(toolbar_title, title);

                // Popping back to a level restores its code here, so a new area is always added
                // under the level on screen.
                parentSelectedListId = args.getString("activityCode");
                parentSelectedListName = args.getString("title");
                // frg is assigned here after each back-stack commit, and in onCreate for restored
                // fragments. The add dialog's success path relies on it.
                frg = (ActivityAreaListFragment)newFragment;
            }
            catch (Exception e){}
        });

        //set first fragment
        showList("0" , getString(R.string.abc_select_Activity));
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
        // After recreation the back-stack listener has not run yet, so frg and the parent fields
        // are taken from the restored fragment.
        if (restored instanceof ActivityAreaListFragment && restored.getArguments() != null) {
            frg = (ActivityAreaListFragment) restored;
            parentSelectedListId = restored.getArguments().getString("activityCode");
            parentSelectedListName = restored.getArguments().getString("title");
        }

        //dialog
        if (mSelectMode != MODE_MANAGE) {

            //show only the first time
            if (MyPreferences.get(ACTIVITY_AREA_SHOW_HELP_DIALOG).isEmpty()) {

                MyPreferences.set(ACTIVITY_AREA_SHOW_HELP_DIALOG, "1" );

                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_manage_section_in_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();

                try {
                    FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                    FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
                } catch (Exception e) {
                }
            }
        } else {

            if (MyPreferences.get(ACTIVITY_AREA_SHOW_HELP_MANAGE_DIALOG).isEmpty()) {

                MyPreferences.set(ACTIVITY_AREA_SHOW_HELP_MANAGE_DIALOG, "1" );

                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_toch_manage_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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

    /**
     * Builds the list for one level under parentListId and pushes it. Picking a leaf returns it or
     * adds a chip; picking a child opens the next level through this same method.
     */
    public void showList(String parentListId , String parentListName) {

        //fragment
        ActivityAreaListFragment activityList = ActivityAreaListFragment.newInstance(parentListId, mSelectMode);
        // In manage mode, when the current user's isAccessActivityArea flag is false,
        // selectFromServer(false) is called on the new list before it is added.
        if (mSelectMode == MODE_MANAGE && !UserCurrent.getInstance().isAccessActivityArea)
            activityList.selectFromServer(false);
        activityList.setListener(new ActivityAreaListFragment.Listener() {
            @Override
            public void select(ActivityArea item) {
                //check manage mode
                if (mSelectMode == MODE_MANAGE) return;

                //select for one mode
                if (mSelectMode == MODE_ONE_SELECT) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(EXTRA_SELECT_MODE, MODE_ONE_SELECT);
                    returnIntent.putExtra(EXTRA_SELECTED_ACTIVITY, item);
                    returnIntent.putExtra(EXTRA_KEY, mKey);
                    mActivity.setResult(RESULT_OK, returnIntent);
                    mActivity.finish();
                    return;
                }

                //select for multi
                //check duplicated
                boolean isDuplicate = false;
                // Duplicates are matched by code against the current chips, e.g. with chips "4"
                // and "9" selected, picking "9" shows a snackbar instead of adding a chip.
                for (ChipsViewItem viewItem : mChipsView.getSelectedItems()) {
                    if (item.code.equals(viewItem.Id)) {
                        isDuplicate = true;
                        break;
                    }
                }

                if (!isDuplicate)
                    mChipsView.addChips(new ChipsViewItem(item.code, item.name, "", ""));
                else
                    Utility.showSnackBar(mActivity , getString(R.string.abc_select_duplicated),1000);
            }

            @Override
            public void selectChild(ActivityArea item) {
                showList(item.code, item.name );
            }
        });
        replaceFragment(activityList, parentListId , parentListName, true);
    }

    /**
     * The parent fields are set here at once because commit() runs later; the back-stack listener
     * sets them again afterwards.
     */
    private void replaceFragment(Fragment fragment, String parentListId , String parentListName, boolean addToBackStack) {

        //parent list id
        parentSelectedListId = parentListId;
        parentSelectedListName = parentListName;

        //add arguments
        Bundle bundle;
        // Existing arguments are kept and extended with title and activityCode, the two keys the
        // back-stack listener and onCreate read back.
        if (fragment.getArguments() == null)
            bundle = new Bundle();
        else
            bundle = fragment.getArguments();

        bundle.putString("title" , parentListName);
        bundle.putString("activityCode" , parentListId);
        fragment.setArguments(bundle);

        //tags
        String backStateName = fragment.getClass().getName();
        // One tag per level, e.g. the class name plus "_12" for parent code "12", so a level
        // already in the manager is not committed twice.
        String fragmentTag = backStateName+ "_"+ parentListId;

        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = false;
        if (addToBackStack)
            fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null){ //fragment not in back stack, create it.
            FragmentTransaction ft = manager.beginTransaction();
            //set anim
            if (!parentListId.equals("0")) {
                if (getString(R.string.direction).equals("rtl"))
                    ft.setCustomAnimations(
                            R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
                else
                    ft.setCustomAnimations(
                            R.anim.slide_in_from_left_ltr, R.anim.slide_out_to_right_ltr, R.anim.slide_in_back_from_right_ltr, R.anim.slide_out_back_to_left_ltr);
            }
            //do op
            ft.replace(R.id.container, fragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The root is also added to the back stack, which is why onBackPressedCustom treats a
            // count of 1 as the root.
            ft.addToBackStack(backStateName);
            ft.commit();
        }

    }

    //back pressed
    public void onBackPressedCustom() {
        // Root alone (count 1) or an empty stack finishes the screen, so the container is never
        // left empty. With root and one child (count 2), back pops to the root.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            getSupportFragmentManager().popBackStack();
    }
}
