/*
 * Builds the dashboard screen: a toolbar with drawer, search and settings buttons, a floating add
 * button that opens a bottom dialog of create actions, and a vertical list of block fragments
 * built from stored Block and BlockConfig records. onCreate wires these in order, and
 * createBottomDialog runs there before any tap can reach the add button, whose click calls
 * mBottomDialog.show(). createDashboard rebuilds lstBlockFragment and the fragment container; it
 * runs on create and again whenever the block list screen returns RESULT_OK. onActivityResult
 * hands results on to every block fragment, and back presses go through a two-press exit that may
 * show a rate dialog.
 */
package com.zenrobex.crm;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Cartable.CartableSendActivity;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerInsertActivity;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.Module.Dashboard.Block;
import com.zenrobex.crm.Module.Dashboard.BlockConfig;
import com.zenrobex.crm.Module.Dashboard.BlockList;
import com.zenrobex.crm.Module.Dashboard.BlockListActivity;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.Module.Form.FormInsertActivity;
import com.zenrobex.crm.Module.Form.FormSelectDialog;
import com.zenrobex.crm.Module.Form.Models.FormListModel;
import com.zenrobex.crm.Module.Log.LogSendActivity;
import com.zenrobex.crm.Module.User.UserInviteMessageActivity;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.MarketUtility;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.BottomDialog;
import com.zenrobex.crm.View.MainNavigationDrawer;

import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MainActivity extends AppCompatActivity {
    /**
     * Preference key for the invite message; onCreate stores "1" under it after the first display,
     * so the message opens at most once.
     */
    private static final String INVITE_MESSAGE_SHOWED = "inviteMessageShowed";

    /**
     * Intent extra key read in onCreate; only when it is true does the login check run.
     */
    public static final String IS_FIRST_START_ACTIVITY = "isFirstStart";

    /**
     * Set true by the first back press and cleared by a Handler 2000 ms later; a second press
     * while it is true leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Assigned only by checkLogin, so it stays null unless the activity started with the
     * first-start extra; onDestroy uses it to cancel the request.
     */
    private WebService mWebService;
    private Context mContext;
    private AppCompatActivity mActivity;
    private FloatingActionButton mFab;
    private BottomDialog mBottomDialog;
    private CoordinatorLayout mainLayout;
    private DrawerLayout mNavigation;

    /**
     * Filled by createDashboard in the same order as the blocks in the container; onActivityResult
     * walks it, so it is replaced whole on every rebuild.
     */
    private List<IBlockFragment> lstBlockFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_main);
        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);
        // Extras are null when the activity is launched without any, so isFirstStart keeps its
        // false default.
        Bundle extras = getIntent().getExtras();
        boolean isFirstStart = false;
        if (extras != null) {
            isFirstStart = extras.getBoolean(IS_FIRST_START_ACTIVITY, false);
        }

        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        //Log Create MainActivity to Analytics
        AnalyticsUtility.setActivity(mActivity);

        //Create toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed; the drawer is opened by the separate
        // back_button frame wired below.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_dashboard));

        mFab = findViewById(R.id.fab);
        // A white 56 x 56 px plus icon with 3 px padding for the floating add button.
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                iconicsDrawable.setPaddingPx(3);
                return null;
            }
        }));
        // The lambda reads mBottomDialog when clicked, not now; the field is assigned by
        // createBottomDialog further down in onCreate.
        mFab.setOnClickListener(v -> mBottomDialog.show());

        mNavigation = findViewById(R.id.drawer_layout);

        //drawer button
        FrameLayout btnBack = findViewById(R.id.back_button);
        ImageView btnBackImg = findViewById(R.id.drawer_button_img);
        btnBackImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }
        }));
        // Gravity.START opens the drawer from the leading edge, which is the right side in
        // right-to-left layouts.
        btnBack.setOnClickListener(v -> mNavigation.openDrawer(Gravity.START));

        MainNavigationDrawer drawer = MainNavigationDrawer.getInstance(mActivity);
        // Marks the dashboard entry as selected in the navigation drawer.
        drawer.create().selectMenuItem(MainNavigationDrawer.MENU_ID_DASHBOARD);

        //search button
        FrameLayout btnSearch = findViewById(R.id.search_button);
        ImageView btnSearchImg = findViewById(R.id.search_button_img);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }
        }));

        // Launchers must be registered before the activity is started, which is why every launcher
        // in this class is registered during onCreate, including those inside createBottomDialog.
        final ActivityResultLauncher<Intent> mGetContentCustomerSearch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                Intent data = result.getData();
                Customer selectedCustomer = null;
                if (data != null)
                    selectedCustomer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);

                Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                // When no customer comes back, id 0 is passed to the info screen.
                intent.putExtra("id", selectedCustomer != null ? selectedCustomer.id : 0);
                mActivity.startActivity(intent);
            }
        });

        btnSearch.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mGetContentCustomerSearch.launch(intent);
        });

        //setting button
        FrameLayout btnSetting = findViewById(R.id.setting_button);
        ImageView btnSettingImg = findViewById(R.id.setting_button_img);
        btnSettingImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_settings).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }
        }));

        // A RESULT_OK from the block list screen rebuilds the whole dashboard so added, removed or
        // reordered blocks appear.
        final ActivityResultLauncher<Intent> mGetContentCreateDashboard = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                createDashboard();
            }
        });
        btnSetting.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, BlockListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mGetContentCreateDashboard.launch(intent);
        });

        // The bottom dialog is built before the dashboard; both must exist before the user can
        // interact with the screen.
        createBottomDialog();
        createDashboard();

        UserCurrent userCurrent = UserCurrent.getInstance();
        // The invite message is considered only for a demo session whose usercode is "master".
        if (userCurrent.isDemo && userCurrent.usercode.equals("master")) {

            String inviteMessageShowed = MyPreferences.get(INVITE_MESSAGE_SHOWED);
            // An empty stored value means the message has not been shown yet.
            if (inviteMessageShowed.isEmpty()) {
                Intent intent = new Intent(this, UserInviteMessageActivity.class);
                this.startActivity(intent);

                MyPreferences.set(INVITE_MESSAGE_SHOWED, "1");
            }
        }

        //back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });

        // The login check runs only for the first-start launch flagged by the extra.
        if (isFirstStart) {
            checkLogin();
        }
    }

    private void checkLogin() {
        // The returned WebService is kept so onDestroy can cancel it.
        mWebService = UserCurrent.checkLogin(mActivity, UserCurrent.getInstance());
    }

    private void createBottomDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the view is attached later through setCustomView on the
        // BottomDialog builder.
        View v = inflater.inflate(R.layout.layout_main_bottom_dialog, null);

        //new company or person
        final ActivityResultLauncher<Intent> mGetContentNewCompanyOrPerson = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                Intent data = result.getData();
                // Two defaults apply: a null data intent gives false, while data without the extra
                // gives true. finalIsCompany copies the result because the lambda may capture only
                // effectively final locals.
                boolean isCompany = false;
                if (data != null)
                    isCompany = data.getBooleanExtra("isCompany", true);
                boolean finalIsCompany = isCompany;
                // The snackbar appears on mainLayout 500 ms after the result arrives and stays for
                // 3000 ms.
                Utility.setTimeOut(mActivity, 500, () -> {
                    if (finalIsCompany)
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_save_company_success), 3000);
                    else
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_save_person_success), 3000);
                });
            }
        });
        // The person and company items launch the same insert screen and differ only in the
        // isCompany extra, which the result handler above reads back.
        createBottomDialogItem(v, R.id.item1, CommunityMaterial.Icon.cmd_account, R.string.abc_person, view -> {
            Intent intent = new Intent(mActivity, CustomerInsertActivity.class);
            intent.putExtra("isCompany", false);
            mGetContentNewCompanyOrPerson.launch(intent);
            mBottomDialog.dismiss();
        });
        createBottomDialogItem(v, R.id.item2, GoogleMaterial.Icon.gmd_business, R.string.abc_company, view -> {
            Intent intent = new Intent(mActivity, CustomerInsertActivity.class);
            intent.putExtra("isCompany", true);
            mGetContentNewCompanyOrPerson.launch(intent);
            mBottomDialog.dismiss();
        });

        //new form
        final ActivityResultLauncher<Intent> mGetContentNewForm = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                Utility.setTimeOut(mActivity, 500, () -> {
                    Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000);
                });
            }
        });
        // Unlike the other items, the form item dismisses the bottom dialog only after a form is
        // picked in FormSelectDialog; cancelling that dialog leaves the bottom dialog open.
        createBottomDialogItem(v, R.id.item3, CommunityMaterial.Icon.cmd_clipboard_text, R.string.abc_form, view -> {
            FormSelectDialog dialog = FormSelectDialog.newInstance();
            dialog.setListener(new FormSelectDialog.Listener() {
                @Override
                public void select(FormListModel item) {
                    Intent intent = new Intent(mActivity, FormInsertActivity.class);
                    // The chosen form's id and title are passed so the insert screen knows which
                    // form to fill.
                    intent.putExtra("formId", item.id);
                    intent.putExtra("formTitle", item.title);
                    mGetContentNewForm.launch(intent);
                    mBottomDialog.dismiss();
                }
            });
            // The dialog is shown with an empty fragment tag.
            dialog.show(getSupportFragmentManager(), "");
        });

        //new log
        final ActivityResultLauncher<Intent> mGetContentNewLog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // There are no request codes
            if (result.getResultCode() == RESULT_OK) {
                Utility.setTimeOut(mActivity, 500, () -> {
                    Utility.showSnackBar(mainLayout, getString(R.string.abc_save_log_success), 3000);
                });
            }
        });
        // A second customer-search launcher with different handling from the one in onCreate: a
        // selected customer starts LogSendActivity, chaining two activity results, while no
        // selection does nothing.
        final ActivityResultLauncher<Intent> mGetContentCustomerSearch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                Intent data = result.getData();
                Customer selectedCustomer = null;
                if (data != null)
                    selectedCustomer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);

                if (selectedCustomer != null) {
                    Intent intent = new Intent(mActivity, LogSendActivity.class);
                    intent.putExtra(LogSendActivity.EXTRA_CUSTOMER_ID, selectedCustomer.id);
                    mGetContentNewLog.launch(intent);
                }
            }
        });

        // The log item first asks for a customer; the log screen opens only from the search result
        // handler above.
        createBottomDialogItem(v, R.id.item4, CommunityMaterial.Icon3.cmd_tag, R.string.abc_log, view -> {
            Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
            mGetContentCustomerSearch.launch(intent);
            mBottomDialog.dismiss();
        });

        //new event
        final ActivityResultLauncher<Intent> mGetContentNewEvent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // There are no request codes
            if (result.getResultCode() == RESULT_OK) {
                // The result callback is posted to the UI thread before the 500 ms delay and the
                // 3000 ms snackbar.
                mActivity.runOnUiThread(() -> {
                    Utility.setTimeOut(mActivity, 500, () -> {
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_event_created_success), 3000);
                    });
                });
            }
        });

        createBottomDialogItem(v, R.id.item5, CommunityMaterial.Icon.cmd_calendar_check, R.string.abc_event, view -> {
            Intent intent = new Intent(mActivity, EventInsertActivity.class);
            mGetContentNewEvent.launch(intent);
            mBottomDialog.dismiss();
        });

        //new cartable
        final ActivityResultLauncher<Intent> mGetContentNewCartable = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // There are no request codes
            if (result.getResultCode() == RESULT_OK) {
                Utility.setTimeOut(mActivity, 500, () -> {
                    Utility.showSnackBar(mainLayout, getString(R.string.abc_send_cartable_success), 3000);
                });
            }
        });

        createBottomDialogItem(v, R.id.item6, CommunityMaterial.Icon2.cmd_inbox, R.string.abc_cartable, view -> {
            Intent intent = new Intent(mActivity, CartableSendActivity.class);
            mGetContentNewCartable.launch(intent);
            mBottomDialog.dismiss();
        });

        // The add button hides while the dialog is open and reappears 300 ms after it is
        // dismissed.
        mBottomDialog = new BottomDialog.Builder(mActivity)
                .setTitle(getString(R.string.abc_add_new))
                .setCustomView(v)
                .setTypeface(FontFace.instance.getFont())
                .setOnDismiss(() -> Utility.setTimeOut(mActivity, 300, () -> mFab.show()))
                .setOnOpen(() -> mFab.hide())
                .build();
    }

    /**
     * Finds the item row by layoutId inside rootView; each row must contain imgIcon and txtTitle
     * children. The icon is tinted gray, the title gets the app font, and the listener goes on the
     * whole row.
     */
    private void createBottomDialogItem(View rootView, int layoutId, IIcon icon, int textId, View.OnClickListener onClickListener) {
        LinearLayout v = rootView.findViewById(layoutId);
        ImageView img = v.findViewById(R.id.imgIcon);
        img.setImageDrawable(new IconicsDrawable(mContext, icon).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                return null;
            }
        }));
        TextView txt = v.findViewById(R.id.txtTitle);
        FontFace.instance.setFont(txt, getString(textId));
        v.setOnClickListener(onClickListener);
    }

    /**
     * After super handles the result, the same request code, result code and data go to every
     * block fragment in lstBlockFragment, in dashboard order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IBlockFragment block : lstBlockFragment) {
            block.onBlockResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebService is null unless checkLogin ran, so the check is needed before cancel.
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The language is applied again on every resume as well as in onCreate.
        Utility.changeLanguage(mActivity);
    }

    private void createDashboard() {
        // A fresh list drops references to the previous block fragments, which are removed from
        // the container below.
        lstBlockFragment = new LinkedList<>();

        LinearLayout v = findViewById(R.id.container);
        // Old views are cleared without requesting a layout pass; the transaction below adds the
        // new content.
        v.removeAllViewsInLayout();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fragments still attached to the container are removed in the same transaction that adds
        // the new ones, so a rebuild does not stack duplicates.
        for (Fragment old : fragmentManager.getFragments()) {
            if (old.getId() == R.id.container)
                transaction.remove(old);
        }

        List<Block> blocks = Block.select(mContext, true);
        List<BlockConfig> blockConfigs = BlockConfig.select(mContext);
        // Blocks whose code has no entry in BlockList are skipped and get no fragment or divider.
        for (int i = 0; i <= blocks.size() - 1; i++) {
            Block block = blocks.get(i);
            IBlock mBlock = BlockList.getByCode(block.getCode());
            if (mBlock == null)
                continue;

            // Each config for this block is stored as a string under its own key after the three
            // fixed entries, so a config named blockId, blockTitle or blockTitleRes replaces that
            // entry.
            List<BlockConfig> mBlockConfigs = BlockConfig.getBlockConfigs(blockConfigs, block.getId());
            Bundle bundle = new Bundle();
            bundle.putInt("blockId", block.getId());
            bundle.putString("blockTitle", block.getTitle());
            bundle.putInt("blockTitleRes", block.getTitleRes());
            for (BlockConfig config : mBlockConfigs) {
                bundle.putString(config.getKey(), config.getValue());
            }

            IBlockFragment fragment = mBlock.getBlockFragment().newInstance(bundle);
            // A divider goes before every block except the first added one. With three usable
            // blocks the container gets block, line, block, line, block: five fragments.
            if (!lstBlockFragment.isEmpty()) {
                LineFragment fragmentLine = new LineFragment();
                transaction.add(R.id.container, fragmentLine);
            }
            transaction.add(R.id.container, fragment.getFragment());

            lstBlockFragment.add(fragment);
        }
        // One commit applies every removal and addition together.
        transaction.commit();
    }


    public void onBackPressedCustom() {
        if (doubleBackToExitPressedOnce) {

            // ask Persian-language users to rate the app on the market after a few exits.
            UserCurrent userCurrent = UserCurrent.getInstance();
            // The rate prompt applies only to non-demo users whose language is "fa".
            if (!userCurrent.isDemo && userCurrent.language.equals("fa")) {
                int exitCount_ = 0;
                String exitCount_str = MyPreferences.get("exitCount_");
                // A missing count is read as 0.
                if (!exitCount_str.isEmpty()) {
                    exitCount_ = Integer.parseInt(exitCount_str);
                }
                // Trace: stored counts 0, 1 and 2 become 1, 2 and 3, and the activity finishes. At
                // 3 the rate dialog opens and the activity stays open; the count stays 3, so every
                // later double press shows the dialog again.
                if (exitCount_ == 3) {
                    MarketUtility.showDialogRate(mActivity);
                    return;
                } else if (exitCount_ < 3) {
                    MyPreferences.set("exitCount_", String.valueOf(++exitCount_));
                }
            }

            finish();
            return;
        }

        // On first back press, show Toast
        doubleBackToExitPressedOnce = true;
        // The toast lasts 1000 ms, shorter than the 2000 ms window for the second press.
        Utility.showToast(mContext, getString(R.string.abc_exist_two_touch_message), 1000);

        // reset doubleBackToExitPressedOnce to false in 2000 millisec.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }




    /**
     * A full-width gray divider placed between dashboard blocks. Being a public static nested
     * class lets the framework re-create it with its default constructor.
     */
    public static class LineFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new View(getActivity());
            // The height and margins are raw pixels: 2 px tall, with 8 px above and below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            params.setMargins(0, 8, 0, 8);
            view.setBackgroundColor(Color.parseColor("#bbbbbb"));
            view.setLayoutParams(params);

            return view;
        }
    }
}
