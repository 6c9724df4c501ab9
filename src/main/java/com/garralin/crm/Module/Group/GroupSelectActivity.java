/*
 * Lets the user browse a tree of customer groups level by level and either return one group,
 * return several groups gathered as chips, or, in manage mode, add new groups under the level
 * being viewed. The caller passes the mode, a key and optional preselected groups as extras, and
 * gets the mode, the chosen groups and the same key back through setResult. Each level is a
 * GroupListFragment pushed onto the back stack by showList and replaceFragment. A back-stack
 * listener keeps the toolbar title, frg and the parentSelectedList fields matched to whichever
 * level is on screen, and the add-group dialog reads those fields to choose the new group's
 * parent.
 */
package com.garralin.crm.Module.Group;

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
import android.view.ViewGroup;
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

public class GroupSelectActivity extends AppCompatActivity {
    Context mContext;
    CoordinatorLayout mainLayout;
    /**
     * Intent extra keys used for both input and result; the value under EXTRA_KEY is read on
     * create and copied unchanged into every result, so a caller can tell which of its requests is
     * being answered.
     */
    public static String EXTRA_SELECT_MODE = "mode";
    public static String EXTRA_SELECTED_GROUP = "group";
    public static String EXTRA_KEY = "key";
    /**
     * Values for EXTRA_SELECT_MODE: one-select finishes on the first tap, multi-select collects
     * chips and confirms with the check icon, and manage ignores taps and shows the add button
     * instead.
     */
    public static int MODE_ONE_SELECT = 1;
    public static int MODE_MULTI_SELECT = 2;
    public static int MODE_MANAGE = 3;
    /**
     * Fragment of the level being shown; showList replaces it and the back-stack listener resets
     * it, so the refresh after adding a group reaches the visible level.
     */
    private GroupListFragment frg;
    AppCompatActivity mActivity;
    /**
     * Code and title of the group whose children are listed; "0" is the top level, which is also
     * the parent code sent when a group is added there.
     */
    String parentSelectedListId;
    String parentSelectedListName;
    String mKey;
    public static int REQUEST_CODE_SELECT_GROUP = 570;
    ChipsView mChipsView;
    LinearLayout mLayoutChipsView;
    int mSelectMode;
    /**
     * Kept in a field so the loading dialog's cancel listener can cancel the request that is in
     * flight.
     */
    WebService mWebService;
    ImageView imgIcon;
    FloatingActionButton fab;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_group_select);
        mActivity=this;
        mContext=getApplicationContext();
        mainLayout=(CoordinatorLayout)findViewById(R.id.mainLayout);

        // The caller must supply extras; a missing mode reads as 0 through getInt, which matches
        // none of the three modes.
        Bundle bundle=getIntent().getExtras();
        mSelectMode=bundle.getInt(EXTRA_SELECT_MODE);
        mKey=bundle.getString(EXTRA_KEY);

        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        //region toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle,getString(R.string.abc_select_group));
        //endregion
        fab=(FloatingActionButton)findViewById(R.id.fab);
        // Only manage mode shows the add button; every other mode hides it.
        if (mSelectMode==MODE_MANAGE) {
            fab.setVisibility(View.VISIBLE);
            fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 16 dp converted to pixels, used as padding on all four sides of the custom
                    // dialog title.
                    int padding= (int) Utility.convertDpToPixel(16,mContext);
                    TextView titleView = new TextView(mActivity);
                    titleView.setTextColor(Color.GRAY);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    titleView.setPadding(padding,padding,padding,padding);

                    // At the top level the title joins the group and base labels; deeper down it
                    // is the sub-group label plus the parent's name, e.g. the sub-group label
                    // followed by the name of the group opened last.
                    String title = "0".equals(parentSelectedListId) ? getString(R.string.abc_group) + " " + getString(R.string.abc_base) : getString(R.string.abc_subGroup) + " " + parentSelectedListName;
                    FontFace.instance.setFont(titleView, title);

                    final EditText input = new EditText(mActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    FontFace.instance.setFont(input);


                    AlertDialog dialog=new AlertDialog.Builder(mActivity)
                            .setCustomTitle(titleView)
                            .setMessage(R.string.abc_enter_new_group_name)
                            .setCancelable(true)
                            .setView(input)
                            .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the exact empty string is skipped, and the dialog still
                                    // closes; a name made of spaces is sent as typed.
                                    if (!input.getText().toString().equals("")) {
                                        // The loading dialog can be cancelled, and cancelling it
                                        // cancels the web request assigned just below.
                                        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                                        dialogLoading.show(mActivity.getFragmentManager(), "");
                                        dialogLoading.setOnCancel(new DialogLoading.listener() {
                                            @Override
                                            public void onCancel() {
                                                mWebService.cancel();
                                            }
                                        });
                                        // Sends the typed name with the current level's code as
                                        // parentCode, so the new group is created under the level
                                        // the user is viewing.
                                        mWebService=WebService.newInstance(mActivity)
                                                .setAction("RVCRM_10_04")
                                                .setParam("parentCode", parentSelectedListId)
                                                .setParam("name",input.getText().toString())
                                                .setCallback(new WebService.Callback() {
                                                    @Override
                                                    public void success(JSONObject data) {
                                                        // View work from the callback is posted with
                                                        // runOnUiThread before the loading dialog and list
                                                        // are touched.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialogLoading.dismiss();
                                                                // Calls selectFromServer on the fragment of the
                                                                // visible level, so that level is the one reloaded
                                                                // with the new group.
                                                                frg.selectFromServer(false);
                                                                // The success snackbar waits 500 ms after the list
                                                                // reload starts and then stays up for 3000 ms.
                                                                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                                    @Override
                                                                    public void callback() {
                                                                        Utility.showSnackBar(mainLayout, getString(R.string.abc_insert_successfully), 3000);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        // The analytics event is logged on success only,
                                                        // outside the UI runnable.
                                                        AnalyticsUtility.setEvent(mActivity, "CustomerGroup", "Add Customer Group");

                                                    }
                                                    @Override
                                                    public void error(String ERROR_TEXT) {
                                                        // Final copy so the anonymous Runnable can capture
                                                        // the error text.
                                                        final String ERROR_TEXT2 = ERROR_TEXT;
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // On failure the server text is shown for 1000 ms
                                                                // and the loading dialog is closed; the list is left
                                                                // as it was.
                                                                Utility.showToast(mActivity,ERROR_TEXT2,1000);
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
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                    // Fonts are set after show() because the button and message views are looked
                    // up from the shown dialog; any exception here is ignored so styling can never
                    // stop the dialog.
                    try
                    {
                        FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                        FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
                        FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
                    }
                    catch (Exception e){}
                }
            });
        }
        else {
            fab.setVisibility(View.GONE);

        }

        //region btn Close
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        final ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button uses the same back logic: it goes up one level, or finishes at
                // the top level.
                onBackPressed();
            }
        });
        //endregion
        //region chipsView
        mChipsView=(ChipsView)findViewById(R.id.chipsView);
        mChipsView.setShowPicture(false).setHorizontalPadding(5).setVerticalPadding(5);
        mLayoutChipsView=(LinearLayout)findViewById(R.id.layoutChipsView);
        // The chip bar and its check icon start hidden and appear when the first chip is added.
        mLayoutChipsView.setVisibility(View.GONE);
        imgIcon=(ImageView)findViewById(R.id.imgIcon);
        imgIcon.setVisibility(View.GONE);
        // In multi-select mode the check icon returns every chip as a Group holding only code and
        // name, along with the mode and the caller's key.
        if (mSelectMode==MODE_MULTI_SELECT) {
            imgIcon.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_check).actionBar().color(Color.WHITE));
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ChipsViewItem> chipsViewItemList = mChipsView.getSelectedItems();
                    // LinkedList is Serializable, so the whole list can travel as a single intent
                    // extra.
                    LinkedList<Group> groupList = new LinkedList<Group>();
                    for (ChipsViewItem item : chipsViewItemList) {
                        Group newGroup = new Group();
                        newGroup.code = item.Id;
                        newGroup.name = item.Text;
                        groupList.add(newGroup);
                    }
                    Intent data = new Intent();
                    data.putExtra(EXTRA_SELECT_MODE, MODE_MULTI_SELECT);
                    data.putExtra(EXTRA_SELECTED_GROUP, groupList);
                    data.putExtra(EXTRA_KEY, mKey);
                    mActivity.setResult(RESULT_OK, data);
                    mActivity.finish();
                }
            });
        }
        mChipsView.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chipsViewItem) {
                // Manage mode keeps the chip bar hidden whatever is added.
                if (mSelectMode==MODE_MANAGE) return;

                imgIcon.setVisibility(View.VISIBLE);

                // The bar is set to height 1 before it is made visible, so it grows from almost
                // nothing to 180 over 200 ms instead of appearing at full size.
                if (mLayoutChipsView.getVisibility() == View.GONE) {
                    ViewGroup.LayoutParams param = mLayoutChipsView.getLayoutParams();
                    param.height = 1;
                    mLayoutChipsView.setVisibility(View.VISIBLE);

                    ResizeAnimation anim = new ResizeAnimation(mLayoutChipsView, 180);
                    anim.setDuration(200);
                    mLayoutChipsView.startAnimation(anim);
                }
            }

            @Override
            public void remove(ChipsViewItem chipsViewItem) {
                // The bar collapses only when the last chip is removed; removing one of several
                // leaves it open.
                if(!mChipsView.getSelectedItems().isEmpty()) return;

                imgIcon.setVisibility(View.GONE);

                ResizeAnimation anim = new ResizeAnimation(mLayoutChipsView, 0);
                anim.setDuration(200);
                mLayoutChipsView.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The chip list is checked again when the collapse ends; if a chip was
                        // added meanwhile, the bar grows back to 180 instead of being hidden.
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
        });
        // Preselected groups become chips; an entry with no name takes its name from
        // GroupLocal.selectWithCode, and is skipped when no local group has that code.
        if (bundle.get(EXTRA_SELECTED_GROUP)!=null) {
            ArrayList<Group> selectedGroupList = (ArrayList<Group>) bundle.getSerializable(EXTRA_SELECTED_GROUP);
            for (Group item:selectedGroupList) {
                if(item.name==null ||item.name.equals("")) {
                    Group result= GroupLocal.selectWithCode(mContext,item.code);
                    if (result!=null) {
                        mChipsView.addChips(new ChipsViewItem(item.code, result.name, "", ""));
                    }
                }
                else {
                    mChipsView.addChips(new ChipsViewItem(item.code, item.name, "", ""));
                }
            }
        }
        //endregion
        //region list Groups
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                try {
                    Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    Bundle bundle = mFragment.getArguments();
                    FontFace.instance.setFont(mTitle,bundle.getString("title"));
                    parentSelectedListId = bundle.getString("groupCode");
                    parentSelectedListName = bundle.getString("title");
                    frg = (GroupListFragment) mFragment;
                } catch (Exception ex) {
                }

            }
        });
        // The top level is requested on every create with parent code "0".
        showList("0", getString(R.string.abc_select_group));
        // showList always sets frg and the parent fields to a new top-level fragment, but
        // replaceFragment may skip the commit when a fragment with that tag already exists, as
        // after the activity is recreated with its fragments; these lines point the fields back at
        // the fragment actually in the container.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
        if (restored instanceof GroupListFragment && restored.getArguments() != null) {
            frg = (GroupListFragment) restored;
            parentSelectedListId = restored.getArguments().getString("groupCode");
            parentSelectedListName = restored.getArguments().getString("title");
        }
        //endregion

        if(mSelectMode!=MODE_MANAGE) {
            // Each help dialog is shown once per mode: a stored empty value means not shown yet,
            // and the flag is set to "1" before showing, so it is not shown again later.
            if(MyPreferences.get(CUSTOMER_GROUP_SHOW_HELP_DIALOG).equals("")) {
                MyPreferences.set(CUSTOMER_GROUP_SHOW_HELP_DIALOG, "1");
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_manage_section_in_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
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
        else {
            // Same once-only rule for the manage-mode help, under its own preference key.
            if (MyPreferences.get(CUSTOMER_GROUP_SHOW_HELP_MANAGE_DIALOG).equals("")) {
                MyPreferences.set(CUSTOMER_GROUP_SHOW_HELP_MANAGE_DIALOG, "1");
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_toch_manage_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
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
    /**
     * Builds the list fragment for one level and pushes it; in manage mode, when the current
     * user's isAccessCustomerGroup is false, selectFromServer(false) is called on the new fragment
     * before it is shown.
     */
    public void showList(String parentSelectedListId, String title) {
        frg = GroupListFragment.newInstance(parentSelectedListId,mSelectMode);
        if (mSelectMode==MODE_MANAGE) {
            if (UserCurrent.getInstance().isAccessCustomerGroup == false) {
                frg.selectFromServer(false);
            }
        }

        frg.setListener(new GroupListFragment.Listener() {
            @Override
            public void select(Group item) {
                // Taps on a group do nothing in manage mode; only the add button acts there.
                if (mSelectMode==MODE_MANAGE) return;

                // One-select returns the tapped group at once and closes the activity.
                if (mSelectMode==MODE_ONE_SELECT) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_SELECT_MODE, MODE_ONE_SELECT);
                    data.putExtra(EXTRA_SELECTED_GROUP, item);
                    data.putExtra(EXTRA_KEY, mKey);
                    mActivity.setResult(RESULT_OK, data);
                    mActivity.finish();
                }
                else {
                    // Multi-select adds a chip unless one with the same code exists, in which case
                    // a 1000 ms snackbar reports the duplicate and nothing is added.
                    boolean isDuplicated=false;
                    List<ChipsViewItem> list = mChipsView.getSelectedItems();
                    for (ChipsViewItem item2 : list) {
                        if (item.code.equals(item2.Id)) {
                            isDuplicated=true;
                            Utility.showSnackBar(mActivity, getString(R.string.abc_select_duplicated),1000);
                            break;
                        }
                    }
                    if (!isDuplicated) {
                        mChipsView.addChips(new ChipsViewItem(item.code, item.name, "", ""));
                    }

                }
            }

            @Override
            public void selectChild(Group item) {
                // Opening a child pushes a new level for that child's code, with its name as the
                // title.
                showList(item.code, item.name);
            }
        });
        replaceFragment(frg, parentSelectedListId, title, true);
    }
    /**
     * Stores the level as the current parent and writes title and groupCode into the fragment's
     * arguments, where the back-stack listener reads them after later pops; existing arguments are
     * kept and only those two keys are overwritten.
     */
    private void replaceFragment(Fragment fragment, String parentSelectedListid, String title, boolean addToBackStack)
    {
        this.parentSelectedListId = parentSelectedListid;
        this.parentSelectedListName = title;
        Bundle bundle = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        bundle.putString("title", title);
        bundle.putString("groupCode", parentSelectedListid);
        fragment.setArguments(bundle);
        String backStateName =  fragment.getClass().getName();
        // Tag is the class name plus the parent code, e.g. the class name followed by "_12" for
        // code 12, so each level gets its own tag.
        String _fragmentTag = backStateName +"_"+parentSelectedListid;
        FragmentManager manager = getSupportFragmentManager();
        // popBackStackImmediate returns true only when it actually popped entries back to a state
        // with this name, and then no new transaction is made; with addToBackStack false the pop
        // is skipped and the commit goes ahead.
        boolean fragmentPopped = addToBackStack?!manager.popBackStackImmediate(backStateName, 0):true;

        // The tag check stops a second fragment being added for a level that the manager already
        // holds.
        if (fragmentPopped && manager.findFragmentByTag(_fragmentTag) == null) {
            FragmentTransaction ft = manager.beginTransaction();

            // Slide animations are used for child levels only, choosing the RTL or LTR set from
            // the direction string resource; the top level just fades.
            if (!parentSelectedListid.equals("0")) {
                    if (getString(R.string.direction).equals("rtl")) {
                    ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
                } else {
                    ft.setCustomAnimations(R.anim.slide_in_from_left_ltr, R.anim.slide_out_to_right_ltr, R.anim.slide_in_back_from_right_ltr, R.anim.slide_out_back_to_left_ltr);
                }
            }
            ft.replace(R.id.container, fragment, _fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Every level, the top one included, goes onto the back stack, so a count of 1 means
            // only the top level is left.
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }
    @Override
    public void onBackPressed() {
        // At the top level back finishes the activity without a result instead of popping the last
        // entry, which would empty the container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * Preference keys for the two once-only help dialogs, one for the selecting modes and one for
     * manage mode.
     */
    private static final String CUSTOMER_GROUP_SHOW_HELP_DIALOG = "CustomerGroupHelpDialog";
    private static final String CUSTOMER_GROUP_SHOW_HELP_MANAGE_DIALOG = "CustomerGroupHelpManageDialog";
}
