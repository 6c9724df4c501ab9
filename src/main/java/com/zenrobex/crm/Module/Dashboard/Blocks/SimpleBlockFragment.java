/*
 * Fills a dashboard block with a panel of buttons, each of which opens another screen or dialog
 * when clicked. Targets include the customer invoice, info and insert screens, report selection,
 * the cartable, user and place pickers, and group and activity-area pickers in manage or
 * multi-select mode. Another button signs the user out. Every screen is started with
 * startActivity, so no result comes back to onBlockResult.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Account.LoginWithNumberActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.ActivityArea.ActivityArea;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.zenrobex.crm.Module.Cartable.CartableActivity;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerInsertActivity;
import com.zenrobex.crm.Module.Customer.CustomerInvoiceActivity;
import com.zenrobex.crm.Module.Group.Group;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.Module.Place.PlaceSelectDialog;
import com.zenrobex.crm.Module.Report.ReportSelectActivity;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.LinkedList;

import org.json.JSONObject;

public class SimpleBlockFragment extends Fragment implements IBlockFragment {
    Context mContext;

    @Override
    public IBlockFragment newInstance(Bundle bundle) {
        // The bundle is ignored, so this fragment takes no arguments.
        return new SimpleBlockFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_simple, container, false);

        // Read once when the view is created; every click lambda below uses this captured
        // activity.
        FragmentActivity mActivity = getActivity();
        mContext = getContext();

        ((Button) view.findViewById(R.id.btn15)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, CustomerInvoiceActivity.class);
            // Opens the invoice screen for the fixed customer id 13, passed as an int extra.
            intent.putExtra("id", 13);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn14)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, ReportSelectActivity.class);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn13)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, CustomerInsertActivity.class);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn1)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, CartableActivity.class);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn2)).setOnClickListener((v) -> {
            // In multi-select mode the listener shows only the first selected user's name, with a
            // duration argument of 3000.
            UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect)
                    .setListener(users -> {
                        Utility.showSnackBar(mActivity, users.get(0).name, 3000);
                    }).show(mActivity.getSupportFragmentManager(), "");
        });

        ((Button) view.findViewById(R.id.btn11)).setOnClickListener((v) -> {
            PlaceSelectDialog.newInstance()
                    .setListener(place -> {
                        Utility.showSnackBar(mActivity, place.name, 3000);
                    }).show(mActivity.getSupportFragmentManager(), "");
        });

        ((Button) view.findViewById(R.id.btn5)).setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
            intent.putExtra("id", 13);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn16)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, GroupSelectActivity.class);
            // Manage mode with no preselection; nothing is returned to this fragment.
            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MANAGE);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn4)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, GroupSelectActivity.class);
            LinkedList<Group> groups = new LinkedList<>();

            // Two groups are preselected for the multi-select picker; the second has only a code
            // and no name.
            Group group1 = new Group();
            group1.code = "1";
            group1.name = "\u0634\u0631\u06a9\u062a \u0645\u06461";
            groups.add(group1);

            Group group2 = new Group();
            group2.code = "4_2";
            groups.add(group2);

            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MULTI_SELECT);
            // The LinkedList is passed as a Serializable extra under the picker's selected-group
            // key.
            intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, groups);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn10)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class);
            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MULTI_SELECT);
            LinkedList<ActivityArea> groups = new LinkedList<>();
            // One area is preselected and passed under the literal key activityArea.
            ActivityArea group2 = new ActivityArea();
            group2.code = "4_1";
            group2.name = "\u067e\u0632\u0634\u06a9";
            groups.add(group2);

            intent.putExtra("activityArea", groups);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn17)).setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class);
            // Opens the activity-area picker in its manage mode.
            intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_MANAGE);
            mActivity.startActivity(intent);
        });

        ((Button) view.findViewById(R.id.btn3)).setOnClickListener((v) -> {
            // The loading dialog stays up until signOut reports back; both callbacks dismiss it.
            DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
            dialogLoading.show(getParentFragmentManager(), "");

            UserCurrent.signOut(mActivity, new WebService.Callback() {
                @Override
                public void success(JSONObject response) {
                    dialogLoading.dismiss();
                    // The login id is reset to an empty string whether or not the server call
                    // succeeded.
                    UserCurrent.getInstance().setLoginId("");
                    Intent intent = new Intent(mActivity, LoginWithNumberActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // NEW_TASK together with CLEAR_TASK clears the existing task, leaving the
                    // login screen as its only activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }

                @Override
                public void error(String message) {
                    dialogLoading.dismiss();
                    UserCurrent.getInstance().setLoginId("");
                    // The error path starts the login screen without the clearing flags and
                    // finishes only the current activity.
                    Intent intent = new Intent(mActivity, LoginWithNumberActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
            });
        });

        ((Button) view.findViewById(R.id.btn6)).setOnClickListener((v) -> {
        });

        ((Button) view.findViewById(R.id.btn7)).setOnClickListener((v) -> {
        });

        ((Button) view.findViewById(R.id.btn8)).setOnClickListener((v) -> {
        });

        ((Button) view.findViewById(R.id.btn9)).setOnClickListener((v) -> {
        });

        return view;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }
}
