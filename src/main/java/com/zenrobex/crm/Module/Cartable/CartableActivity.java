/*
 * Hosts the cartable list screen: a toolbar with drawer, filter and search buttons, a button that
 * opens the compose screen, and a container holding a CartableListFragment for the current filter.
 * The filter lives in cartableMode, cartableForUser and cartableForUserName. It starts as
 * receive-all with no user, is passed to the filter and search screens, and is replaced by the
 * filter screen's result, after which showList swaps in a fragment for it. replaceFragment does
 * nothing when a fragment with the same tag is already present, so choosing the current filter
 * again does not reload the list. Back closes the drawer first, then pops the back stack, and
 * otherwise finishes.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.MainNavigationDrawer;

public class CartableActivity extends AppCompatActivity {

    /**
     * Holds one of the Cartable.MODE_ values. It is passed to both the list fragment and the
     * filter screen.
     */
    int cartableMode;
    /**
     * An empty string means no user filter. The filter screen clears it for every mode except the
     * two per-user modes.
     */
    String cartableForUser;
    String cartableForUserName;

    Context mContext;
    AppCompatActivity mActivity;
    CoordinatorLayout mainLayout;
    DrawerLayout mNavigation;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(title, getString(R.string.abc_cartable));

        // Result launchers must be registered before the activity is started, which is why both
        // are created here in onCreate and not inside the click handlers.
        ActivityResultLauncher<Intent> startForResultSend = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a RESULT_OK from the compose screen shows the 3000 ms snack bar, after
                    // a 500 ms delay. A cancelled compose shows nothing.
                    if (result.getResultCode() == Activity.RESULT_OK)
                        Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mainLayout, getString(R.string.abc_send_cartable_success), 3000));
                });

        fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            iconicsDrawable.setPaddingPx(3);
            return null;
        }));
        fab.setOnClickListener(view -> startForResultSend.launch(new Intent(mActivity, CartableSendActivity.class)));

        // These must be set before showList runs below, because it reads them to build the first
        // fragment and its tag.
        cartableMode = Cartable.MODE_RECEIVE_ALL;
        cartableForUser = cartableForUserName = "";

        mNavigation = findViewById(R.id.drawer_layout);

        FrameLayout mDrawerButton = findViewById(R.id.back_button);
        ImageView mDrawerImg = findViewById(R.id.drawer_button_img);
        mDrawerImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        mDrawerButton.setOnClickListener(view -> mNavigation.openDrawer(GravityCompat.START));

        MainNavigationDrawer navigationDrawer = MainNavigationDrawer.getInstance(mActivity).create();
        // Marks the cartable entry as current in the shared drawer menu.
        navigationDrawer.selectMenuItem(MainNavigationDrawer.MENU_ID_CARTABLE);

        ActivityResultLauncher<Intent> startFilterActivity = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // Falls back to receive-all if "mode" is absent. The two user strings
                            // come back null if absent, but the filter screen always sets them.
                            cartableMode = data.getIntExtra("mode", Cartable.MODE_RECEIVE_ALL);
                            cartableForUser = data.getStringExtra("forUser");
                            cartableForUserName = data.getStringExtra("forUserName");
                            // A Handler created on the main thread posts to its looper, so the new
                            // list is shown only after this result callback has returned.
                            new Handler().post(this::showList);
                            AnalyticsUtility.setEvent(mActivity, "Cartable", "filter");
                        }
                    }
                });
        FrameLayout filterButton = findViewById(R.id.filter_button);
        ImageView filterImg = findViewById(R.id.filter_button_img);
        filterImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        // Sends the current filter so the filter screen can check the matching option and label
        // the chosen user.
        filterButton.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, CartableFilterActivity.class);
            intent.putExtra("mode", cartableMode);
            intent.putExtra("forUser", cartableForUser);
            intent.putExtra("forUserName", cartableForUserName);
            startFilterActivity.launch(intent);
        });

        FrameLayout searchButton = findViewById(R.id.search_button);
        ImageView searchImg = findViewById(R.id.search_button_img);
        searchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        // The search screen gets the mode and user code but not the user name. It is started
        // without waiting for a result, so searching never changes this screen's filter.
        searchButton.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, CartableSearchActivity.class);
            intent.putExtra("mode", cartableMode);
            intent.putExtra("forUser", cartableForUser);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mActivity.startActivity(intent);
        });

        showList();

        // The callback is created enabled, so every system back press goes through
        // onBackPressedCustom while this activity is alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    private void showList() {
        // The tag joins mode and user. For example, mode 5 with user "u1" gives "5_u1", which
        // replaceFragment prefixes with the fragment class name.
        replaceFragment(CartableListFragment.newInstance(cartableMode, cartableForUser), cartableMode + "_" + cartableForUser);
    }

    private void replaceFragment(Fragment fragment, String name) {
        // The tag identifies the filter, so only a fragment built for exactly the same filter is
        // seen as already present.
        String fragmentTag = fragment.getClass().getName() + "_" + name;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentPopped = fragmentManager.findFragmentByTag(fragmentTag);

        // When the tag already exists, the fragment passed in is simply dropped and the one on
        // screen stays.
        if (fragmentPopped == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, fragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    public void onBackPressedCustom() {
        // Order matters: an open drawer takes the first back press, then the back stack is popped
        // only when it has more than one entry, and only after that does the activity finish.
        if (mNavigation.isDrawerOpen(GravityCompat.START))
            mNavigation.closeDrawer(GravityCompat.START);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }
}
