/*
 * Hosts a drill-down picker over a tree of groups. Each level is a GroupListFragment placed on the
 * fragment back stack. The mode extra decides what a tap does: one-select returns the tapped group
 * at once, and multi-select collects picks as chips and returns them when the check icon is
 * pressed. Manage mode only browses, and its floating button posts a web request that creates a
 * group under the level on screen. showList builds each level and replaceFragment commits it,
 * storing the group code and title in the fragment's arguments; a back-stack listener reads them
 * back so parentSelectedListId, parentSelectedListName, frg and the toolbar title follow the top
 * level. Back and the close button pop one level and finish from the root, and results go back
 * through setResult with the mode, the selection and the caller's key.
 */
package com.zenrobex.crm.Module.Group;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class GroupSelectActivity extends AppCompatActivity {

    Context mContext;
    AppCompatActivity mActivity;
    CoordinatorLayout mainLayout;
    ChipsView mChipsView;
    LinearLayout mLayoutChipsView;
    ImageView imgIcon;
    FloatingActionButton fab;
    /**
     * Preference keys, one per mode family; once a key holds "1", its one-time help dialog is not
     * shown again.
     */
    private static final String CUSTOMER_GROUP_SHOW_HELP_DIALOG = "CustomerGroupHelpDialog";
    private static final String CUSTOMER_GROUP_SHOW_HELP_MANAGE_DIALOG = "CustomerGroupHelpManageDialog";

    /**
     * Mode values read from the EXTRA_SELECT_MODE extra; a launch without extras yields 0, which
     * equals none of the three.
     */
    public static String EXTRA_SELECT_MODE = "mode";
    public static int MODE_ONE_SELECT = 1;
    public static int MODE_MULTI_SELECT = 2;
    public static int MODE_MANAGE = 3;

    /**
     * On the way in, this extra carries preselected groups as a List of Group; on the way out, it
     * carries a single Group in one-select or a List of Group in multi-select. EXTRA_KEY is echoed
     * back unchanged in both results.
     */
    public static String EXTRA_SELECTED_GROUP = "group";
    public static String EXTRA_KEY = "key";
    public static int REQUEST_CODE_SELECT_GROUP = 570;

    /**
     * Code and title of the level on screen, where "0" is the root. replaceFragment sets them, and
     * the back-stack listener refreshes them from the top fragment's arguments. The add-group
     * dialog uses them as parentCode and in its title.
     */
    String parentSelectedListId;
    String parentSelectedListName;

    /**
     * Holds the latest add-group request so the loading dialog's cancel can reach it.
     */
    WebService mWebService;
    /**
     * List fragment of the level on screen; a successful add calls back into it.
     */
    private GroupListFragment frg;
    String mKey;
    int mSelectMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_group_select);

        mActivity = this;
        mContext = getApplicationContext();

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent.
        mSelectMode = bundle != null ? bundle.getInt(EXTRA_SELECT_MODE) : 0;
        mKey = bundle != null ? bundle.getString(EXTRA_KEY) : null;

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_select_group));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (mSelectMode == MODE_MANAGE) {
            fab.setVisibility(View.VISIBLE);
            fab.setImageDrawable(
                    new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(new Function1<IconicsDrawable, Unit>() {
                        @Override
                        public Unit invoke(IconicsDrawable options) {
                            options.setColorList(ColorStateList.valueOf(Color.WHITE));
                            options.setSizeXPx(56);
                            options.setSizeYPx(56);
                            return null;
                        }
                    })
            );

            // Manage mode only: asks for a name and creates a group under the level now shown.
            fab.setOnClickListener(v -> {
                int padding = (int) Utility.convertDpToPixel(16, mContext);
                TextView titleView = new TextView(mActivity);
                titleView.setTextColor(Color.GRAY);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                titleView.setPadding(padding, padding, padding, padding);
                // At the root ("0") the title joins the group and base strings; deeper down it
                // joins the subgroup string with the parent's title, so inside a level titled
                // "Retail" it ends in "Retail".
                String title = parentSelectedListId.equals("0") ?
                        getString(R.string.abc_group) + " " + getString(R.string.abc_base) :
                        getString(R.string.abc_subGroup) + " " + parentSelectedListName;
                FontFace.instance.setFont(titleView, title);

                final EditText nameInput = new EditText(mActivity);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                FontFace.instance.setFont(nameInput);
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setCustomTitle(titleView)
                        .setMessage(R.string.abc_enter_new_group_name)
                        .setCancelable(true)
                        .setView(nameInput)
                        .setPositiveButton(R.string.abc_ok, (dialog1, which) -> {
                            // An empty name just closes the dialog without sending any request.
                            if (!nameInput.getText().toString().isEmpty()) {
                                DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                                dialogLoading.show(getSupportFragmentManager(), "");
                                // The lambda reads mWebService only when cancel fires, and by then
                                // the assignment below has stored the request.
                                dialogLoading.setOnCancel(() -> mWebService.cancel());

                                // parentCode is the shown level's code, so an add made at the root
                                // is sent with parent "0".
                                mWebService = WebService.newInstance(mActivity)
                                        .setAction("RVCRM_10_04")
                                        .setParam("parentCode", parentSelectedListId)
                                        .setParam("name", nameInput.getText().toString())
                                        .setCallback(new WebService.Callback() {
                                            @Override
                                            public void success(JSONObject response) {
                                                // Both callbacks move onto the UI thread before
                                                // touching the dialog, the fragment or the snackbar.
                                                mActivity.runOnUiThread(() -> {
                                                    dialogLoading.dismiss();

                                                    // Calls selectFromServer(false) on the fragment of
                                                    // the level on screen, then shows the success
                                                    // snackbar after a 500 ms delay.
                                                    frg.selectFromServer(false);
                                                    Utility.setTimeOut(mActivity, 500, () -> {
                                                        Utility.showSnackBar(mainLayout, getString(R.string.abc_insert_successfully), 3000);
                                                    });
                                                });
                                                // Logged outside the UI-thread block, right after
                                                // the UI work is queued.
                                                AnalyticsUtility.setEvent(mActivity, "CustomerGroup", "Add Customer Group");
                                            }

                                            @Override
                                            public void error(String error) {
                                                mActivity.runOnUiThread(() -> {
                                                    // The service's error text is shown as given for
                                                    // 1000 ms; the name dialog has already closed on OK,
                                                    // so a retry means opening it again.
                                                    Utility.showToast(mActivity, error, 1000);
                                                    dialogLoading.dismiss();
                                                });
                                            }
                                        })
                                        .post();
                            }
                        })
                        .setNegativeButton(R.string.abc_cancel, (dialog12, which) -> {
                        })
                        .show();

                // Applies the app font to the dialog's button and message views by their framework
                // ids; any failure is ignored and the default font stays.
                try {
                    Button btnP = (Button) dialog.findViewById(android.R.id.button1);
                    FontFace.instance.setFont(btnP);
                    Button btnN = (Button) dialog.findViewById(android.R.id.button2);
                    FontFace.instance.setFont(btnN);
                    TextView txtMessage = (TextView) dialog.findViewById(android.R.id.message);
                    FontFace.instance.setFont(txtMessage);
                } catch (Exception e) {
                }
            });
        } else {
            // Outside manage mode this screen offers no way to create groups.
            fab.setVisibility(View.GONE);
        }

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imgBtnClose = (ImageView) findViewById(R.id.btnCloseImg);
        imgBtnClose.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(new Function1<IconicsDrawable, Unit>() {
                    @Override
                    public Unit invoke(IconicsDrawable options) {
                        options.setColorList(ColorStateList.valueOf(Color.WHITE));
                        options.setSizeXPx(56);
                        options.setSizeYPx(56);
                        return null;
                    }
                })
        );
        Utility.localizeImageView(mContext, imgBtnClose);
        // The close button does exactly what back does.
        btnClose.setOnClickListener(v -> {
            onBackPressedCustom();
        });

        mChipsView = (ChipsView) findViewById(R.id.chipsView);
        // Chips show text only, with small padding on each side.
        mChipsView.setShowPicture(false)
                .setHorizontalPadding(5)
                .setVerticalPadding(5);

        // The chip strip starts hidden; the chips listener reveals it on the first pick.
        mLayoutChipsView = (LinearLayout) findViewById(R.id.layoutChipsView);
        mLayoutChipsView.setVisibility(View.GONE);

        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        imgIcon.setVisibility(View.GONE);

        // Only multi-select gets the check icon and the handler that returns every chip.
        if (mSelectMode == MODE_MULTI_SELECT) {
            imgIcon.setImageDrawable(
                    new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_check).apply(new Function1<IconicsDrawable, Unit>() {
                        @Override
                        public Unit invoke(IconicsDrawable options) {
                            options.setColorList(ColorStateList.valueOf(Color.WHITE));
                            options.setSizeXPx(56);
                            options.setSizeYPx(56);
                            return null;
                        }
                    })
            );
            Utility.localizeImageView(mContext, imgBtnClose);
            imgIcon.setOnClickListener(v -> {
                // Each chip maps back to a Group with only code and name set, Id to code and Text
                // to name; chips for 5 "A" and 9 "B" return two Groups.
                List<ChipsViewItem> items = mChipsView.getSelectedItems();
                List<Group> selectedGroups = new ArrayList<Group>();
                for (ChipsViewItem item : items) {
                    Group newGroup = new Group();
                    newGroup.code = item.Id;
                    newGroup.name = item.Text;
                    selectedGroups.add(newGroup);
                }

                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECT_MODE, MODE_MULTI_SELECT);
                // The cast holds because the list is an ArrayList, which implements Serializable.
                intent.putExtra(EXTRA_SELECTED_GROUP, (Serializable) selectedGroups);
                intent.putExtra(EXTRA_KEY, mKey);
                mActivity.setResult(RESULT_OK, intent);
                mActivity.finish();
            });
        }
        // The back handler is registered in every mode. There, back goes up one
        // level and leaves the screen only from the root.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });

        // Grows and shrinks the chip strip as chips are added and removed.
        mChipsView.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem item) {
                // Manage mode never reveals the strip, even when preselected chips were added.
                if (mSelectMode == MODE_MANAGE) {
                    return;
                }
                imgIcon.setVisibility(View.VISIBLE);
                if (mLayoutChipsView.getVisibility() == View.GONE) {
                    // Height is set to 1 before the view becomes visible, so the resize toward 180
                    // grows from almost nothing instead of jumping.
                    mLayoutChipsView.getLayoutParams().height = 1;
                    mLayoutChipsView.setVisibility(View.VISIBLE);
                    ResizeAnimation a = new ResizeAnimation(mLayoutChipsView, 180);
                    a.setDuration(200);
                    mLayoutChipsView.startAnimation(a);
                }
            }

            @Override
            public void remove(ChipsViewItem item) {
                // Collapses only after the last chip is gone.
                if (mChipsView.getSelectedItems().isEmpty()) {
                    imgIcon.setVisibility(View.GONE);
                    ResizeAnimation a = new ResizeAnimation(mLayoutChipsView, 0);
                    a.setDuration(200);
                    mLayoutChipsView.startAnimation(a);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation anim) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation anim) {

                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            // A chip added while the strip was shrinking leaves the list non-empty
                            // here, so the strip grows back to 180 instead of hiding.
                            if (mChipsView.getSelectedItems().isEmpty()) {
                                mLayoutChipsView.setVisibility(View.GONE);
                            } else {
                                ResizeAnimation b = new ResizeAnimation(mLayoutChipsView, 180);
                                b.setDuration(200);
                                mLayoutChipsView.startAnimation(b);
                            }
                        }
                    });
                }
            }
        });

        Group group = null;
        // The caller's preselected groups become chips before any list is shown.
        if (bundle != null && bundle.get(EXTRA_SELECTED_GROUP) != null) {
            List<Group> groups = (List<Group>) bundle.getSerializable(EXTRA_SELECTED_GROUP);
            for (Group group1 : groups) {
                if (group1.name != null && !group1.name.isEmpty()) {
                    mChipsView.addChips(new ChipsViewItem(group1.code, group1.name, "", ""));
                } else {
                    // Only the code was passed in, so look the name up locally
                    group = GroupLocal.selectWithCode(mContext, group1.code);
                    // A code with no local match adds no chip.
                    if (group != null) {
                        mChipsView.addChips(new ChipsViewItem(group1.code, group.name, "", ""));
                    }
                }
            }
        }

        // After every back-stack change, reads title and groupCode from the top fragment's
        // arguments so the toolbar, parent fields and frg follow the level now on top. A null
        // fragment or null arguments throws, the exception is swallowed and the old values remain.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            try {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                Bundle arguments = fragment.getArguments();
                FontFace.instance.setFont(toolbarTitle, arguments.getString("title"));

                parentSelectedListId = arguments.getString("groupCode");
                parentSelectedListName = arguments.getString("title");

                frg = (GroupListFragment) fragment;
            } catch (Exception e) {
            }
        });

        // The root level's code is "0". After recreation the restored root may already sit in the
        // container, and replaceFragment then commits nothing, so the next step points frg and the
        // parent fields at the fragment actually shown.
        showList("0", getString(R.string.abc_select_group));
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
        if (restored instanceof GroupListFragment && restored.getArguments() != null) {
            frg = (GroupListFragment) restored;
            parentSelectedListId = restored.getArguments().getString("groupCode");
            parentSelectedListName = restored.getArguments().getString("title");
        }
        AlertDialog dialog;
        // Each mode family has its own help dialog; the flag is written before showing, so the
        // dialog appears only on the first open.
        if (mSelectMode != MODE_MANAGE) {
            if (MyPreferences.get(CUSTOMER_GROUP_SHOW_HELP_DIALOG).isEmpty()) {
                MyPreferences.set(CUSTOMER_GROUP_SHOW_HELP_DIALOG, "1");
                dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_manage_section_in_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, (dialog2, which) -> {
                        })
                        .show();

                try {
                    Button btnP = (Button) dialog.findViewById(android.R.id.button1);
                    FontFace.instance.setFont(btnP);
                    TextView txtMessage = (TextView) dialog.findViewById(android.R.id.message);
                    FontFace.instance.setFont(txtMessage);
                } catch (Exception e) {
                }
            }
        } else {
            if (MyPreferences.get(CUSTOMER_GROUP_SHOW_HELP_MANAGE_DIALOG).isEmpty()) {
                MyPreferences.set(CUSTOMER_GROUP_SHOW_HELP_MANAGE_DIALOG, "1");
                dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_toch_manage_setting)
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_ok, (dialog2, which) -> {
                        })
                        .show();

                try {
                    Button btnP = (Button) dialog.findViewById(android.R.id.button1);
                    FontFace.instance.setFont(btnP);
                    TextView txtMessage = (TextView) dialog.findViewById(android.R.id.message);
                    FontFace.instance.setFont(txtMessage);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds the list fragment for one level and pushes it. A tap acts by mode, and a tap into a
     * child calls showList again one level deeper, so the back stack follows the path from the
     * root.
     */
    public void showList(String parentCode, String parentTitle) {
        frg = GroupListFragment.newInstance(parentCode, mSelectMode);
        // In manage mode, when the current user's isAccessCustomerGroup is false,
        // selectFromServer(false) is called on the new fragment before it is added.
        if (mSelectMode == MODE_MANAGE && !UserCurrent.getInstance().isAccessCustomerGroup) {
            frg.selectFromServer(false);
        }

        frg.setListener(new GroupListFragment.Listener() {
            @Override
            public void select(Group group) {
                // Manage mode ignores taps on groups.
                if (mSelectMode == MODE_MANAGE) {
                    return;
                }

                if (mSelectMode == MODE_ONE_SELECT) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SELECT_MODE, MODE_ONE_SELECT);
                    intent.putExtra(EXTRA_SELECTED_GROUP, group);
                    intent.putExtra(EXTRA_KEY, mKey);
                    mActivity.setResult(RESULT_OK, intent);
                    mActivity.finish();
                    return;
                }

                // Multi-select, and mode 0, reject a group whose code already has a chip: with
                // chips for codes 5 and 7, tapping 7 shows the duplicate snackbar and adds
                // nothing.
                boolean ok = true;
                List<ChipsViewItem> items = mChipsView.getSelectedItems();
                for (ChipsViewItem item : items) {
                    if (group.code.equals(item.Id)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    mChipsView.addChips(new ChipsViewItem(group.code, group.name, "", ""));
                } else {
                    Utility.showSnackBar(mActivity, getString(R.string.abc_select_duplicated), 1000);
                }

            }

            @Override
            public void selectChild(Group parentGroup) {
                showList(parentGroup.code, parentGroup.name);
            }
        });

        replaceFragment(frg, parentCode, parentTitle, true);
    }

    /**
     * Marks the level as current and stamps title and groupCode into the fragment's arguments for
     * the back-stack listener. It then commits a replace unless the pop or an existing fragment
     * with this tag stops it. backStack only governs the pop attempt.
     */
    private void replaceFragment(Fragment fragment, String groupCode, String groupTitle, boolean backStack) {
        parentSelectedListId = groupCode;
        parentSelectedListName = groupTitle;

        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString("title", groupTitle);
        arguments.putString("groupCode", groupCode);
        fragment.setArguments(arguments);

        // All entries share one back-stack name, the class name, while each fragment tag appends
        // the code, such as the class name plus "_12" for group 12.
        final String fragmentTag = fragment.getClass().getName();
        final String backStackStateName = fragmentTag + "_" + groupCode;

        FragmentManager manager = getSupportFragmentManager();
        // With flags 0 this pops down to the newest entry with that name, keeping that entry, and
        // returns true only if entries above it were removed.
        boolean fragmentPopped = backStack && manager.popBackStackImmediate(fragmentTag, 0);

        // A fragment already tagged for this code, such as a restored root, blocks adding a second
        // copy.
        if (!fragmentPopped && manager.findFragmentByTag(backStackStateName) == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            // The root gets no slide; layouts marked rtl by the direction string resource slide
            // the mirrored way.
            if (!groupCode.equals("0")) {
                if (getString(R.string.direction).equals("rtl")) {
                    transaction.setCustomAnimations(
                            R.anim.slide_in_from_left,
                            R.anim.slide_out_to_right,
                            R.anim.slide_in_back_from_right,
                            R.anim.slide_out_back_to_left
                    );
                } else {
                    transaction.setCustomAnimations(
                            R.anim.slide_in_from_left_ltr,
                            R.anim.slide_out_to_right_ltr,
                            R.anim.slide_in_back_from_right_ltr,
                            R.anim.slide_out_back_to_left_ltr
                    );
                }
            }
            transaction.replace(R.id.container, fragment, backStackStateName);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The root is pushed too, so the entry count is 1 while the root is shown.
            transaction.addToBackStack(fragmentTag);
            transaction.commit();
        }
    }

    public void onBackPressedCustom() {
        // With the root alone or an empty stack, back closes the screen; otherwise one level is
        // popped and the listener updates the title and parent fields.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
