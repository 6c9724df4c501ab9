/*
 * Shows the saved values of one form by hosting a FormListFragment for the form id and title
 * passed in the intent extras. onCreate reads the extras into mForm, sets up the toolbar, back
 * button and add button, and attaches the list with showList(false). The add button starts
 * FormInsertActivity for a result. onActivityResult rebuilds the list through showList(true) after
 * a save and then shows a delayed success snackbar.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Form.Models.FormListModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class FormValueActivity extends AppCompatActivity {

    /**
     * These keys are read in onCreate; the fab forwards the same literal strings "formId" and
     * "formTitle" to FormInsertActivity.
     */
    public static final String EXTRA_FORM_ID = "formId";
    public static final String EXTRA_FORM_TITLE = "formTitle";

    private AppCompatActivity mActivity;
    private Context mContext;
    private FormListModel mForm;

    private CoordinatorLayout mainLayout;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_value);

        mActivity = this;
        mContext = getApplicationContext();

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        // Only the id and title arrive in the extras, and they are wrapped in a FormListModel so
        // that the toolbar title, the fab and showList all read from mForm.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mForm = new FormListModel();
            mForm.id = bundle.getInt(EXTRA_FORM_ID);
            mForm.title = bundle.getString(EXTRA_FORM_TITLE, "");
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity); // analytics


        //setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is cleared because back navigation goes through the
        // separate btnClose frame set up below.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolBarTitle, mForm.title);


        // fab
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).paddingDp(3).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, FormInsertActivity.class);
                intent.putExtra("formId", mForm.id);
                intent.putExtra("formTitle", mForm.title);
                mActivity.startActivityForResult(intent, FormInsertActivity.REQUEST_SAVE_FORM);
            }
        });

        // back
        FrameLayout layoutClose = (FrameLayout) findViewById(R.id.btnClose);
        // The arrow drawable is passed to Utility.localizeImageView after it is built, so that
        // helper works on the final icon.
        ImageView imgClose = (ImageView) findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, imgClose);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // false keeps any fragment the manager already holds under this form's tag, so a recreated
        // activity does not add a second list.
        showList(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result from the insert screen means a value was saved, so the list fragment is rebuilt
        // before the message appears.
        if (requestCode == FormInsertActivity.REQUEST_SAVE_FORM && resultCode==RESULT_OK) {
            // The id decides the message: 0, which is also the default when the extra is absent,
            // gives the save message, and any other id gives the edit message.
            int formValueId = data.getIntExtra("formValueId", 0);
            showList(true);

            //show success message
            Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    if (formValueId == 0) {
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000);
                    } else {
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_edit_form_success), 3000);
                    }
                }
            });
        }

        // Request code 278 is handled separately: it only shows the event-created message and does
        // not reload the list.
        if(resultCode==RESULT_OK && requestCode==278) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                        @Override
                        public void callback() {
                            Utility.showSnackBar(mainLayout, getString(R.string.abc_event_created_success), 3000);
                        }
                    });
                }
            });
        }
    }


    /**
     * Attaches the value list for mForm.id to R.id.container. reload controls whether an existing
     * fragment under the same tag is thrown away.
     */
    private void showList(boolean reload) {
        FormListFragment fragment = FormListFragment.newInstance(mForm.id, 0);
        // The tag joins the fragment class name with the form id. For form 7 it is the class name
        // followed by "7", so each form gets its own slot in the manager.
        String tag = fragment.getClass().getName() + mForm.id;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment curFragment = manager.findFragmentByTag(tag);
        // On reload the old fragment is removed and curFragment is cleared, so the replace below
        // always runs and puts a fresh instance in the same transaction.
        if (reload) {
            ft.remove(curFragment);
            curFragment = null;
        }
        // Without reload, a fragment found under the tag is kept and nothing is committed. The
        // newly built fragment is then simply dropped.
        if (curFragment == null) {
            ft.replace(R.id.container, fragment, tag);
            ft.commit();
        }
    }
}
