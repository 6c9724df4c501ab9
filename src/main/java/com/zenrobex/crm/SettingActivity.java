/*
 * Builds the settings screen as a RecyclerView of rows produced by SettingItem.getSetting: section
 * headers (label), rows that open management screens (link), rows that open a choice dialog (list)
 * and on/off rows (checkBox). Each choice is written straight to the UserCurrent singleton, and
 * most of them also set settingChanged. When the user leaves through the close button or back,
 * onBackPressedCustom either just finishes or, if settingChanged is true, restarts MainActivity in
 * a new task so the app is rebuilt under the new settings. A language change recreates this
 * activity at once and carries the flag across in an intent extra.
 */
package com.zenrobex.crm;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.zenrobex.crm.Module.Email.EmailSenderListActivity;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.Module.Sms.SmsSenderListActivity;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    private Context mContext;
    /**
     * Rows in display order, read by position in the adapter; replaced in onCreate with the list
     * from getSetting.
     */
    private List<SettingItem> mItems = new ArrayList<>();
    /**
     * Intent extra key that carries settingChanged across the restart of this activity after a
     * language change.
     */
    private final String EXTRA_SETTING_CHANGED = "settingChanged";
    /**
     * Read in onBackPressedCustom to choose between restarting MainActivity and simply finishing.
     */
    private boolean settingChanged = false;
    /**
     * Settings holder read to build the rows and written whenever the user changes a row.
     */
    private UserCurrent userCurrent;

    /**
     * Identifies what a row controls; every section header uses title, so several rows share that
     * id.
     */
    private enum SettingId {
        title,
        language,
        timeZone,
        summerTime,
        receiveNotification,
        saveLocation,
        group,
        activityArea,
        allowSaveCall,
        emailSender,
        smsSender,
    }

    /**
     * Chooses how a row is drawn and how it reacts: label rows get the header view type, all
     * others the item layout, with the checkbox visible only in checkBox mode.
     */
    private enum SettingMode {
        label,
        link,
        list,
        checkBox,
    }

    /**
     * One row. detail is the text shown under the name; value holds the stored value, such as a
     * language code, or "1" and "0" for checkbox rows.
     */
    private class SettingItem {

        public SettingId id;
        public String name;
        public String detail;
        public String value;
        public SettingMode mode;

        /**
         * Used in onCreate only to reach getSetting, which is an instance method.
         */
        public SettingItem() {
        }

        public SettingItem(SettingId id, String name, String detail, String value, SettingMode mode) {
            this.id = id;
            this.name = name;
            this.detail = detail;
            this.value = value;
            this.mode = mode;
        }

        /**
         * Header row: no detail or value, mode label.
         */
        public SettingItem(SettingId id, String name) {
            this.id = id;
            this.name = name;
            this.mode = SettingMode.label;
        }

        /**
         * Builds every row from the current UserCurrent values, so it must run after userCurrent
         * is assigned. The language and save-location rows look their stored value up in the
         * option maps to get the shown text; a value missing from the map gives a null detail.
         * Example: language "en" gives detail abc_english and value "en".
         */
        public List<SettingItem> getSetting() {
            List<SettingItem> items = new LinkedList<>();

            items.add(new SettingItem(SettingId.title, getString(R.string.abc_base_info)));
            items.add(new SettingItem(SettingId.group, getString(R.string.abc_group), getString(R.string.abc_manage), "", SettingMode.link));
            items.add(new SettingItem(SettingId.activityArea, getString(R.string.abc_Activity_area), getString(R.string.abc_manage), "", SettingMode.link));
            items.add(new SettingItem(SettingId.emailSender, getString(R.string.abc_email_sender), getString(R.string.abc_manage), "", SettingMode.link));
            items.add(new SettingItem(SettingId.smsSender, getString(R.string.abc_sms_sender_list), getString(R.string.abc_manage), "", SettingMode.link));
            items.add(new SettingItem(SettingId.title, getString(R.string.abc_time_and_language)));
            items.add(new SettingItem(SettingId.language, getString(R.string.abc_language), getLanguageList().get(userCurrent.language), userCurrent.language, SettingMode.list));
            // Shows localTimeId and keeps localTime as value, matching how the dialog handler
            // stores data[1] and data[0] for this row.
            items.add(new SettingItem(SettingId.timeZone, getString(R.string.abc_time_zone), userCurrent.localTimeId, userCurrent.localTime, SettingMode.list));
            // Booleans are stored as "1" or "0" in value, which setupUi compares against to set
            // the checkbox.
            items.add(new SettingItem(SettingId.summerTime, getString(R.string.abc_daylight_saving_time), userCurrent.summerTime ? getString(R.string.abc_active) : getString(R.string.abc_inactive), userCurrent.summerTime ? "1" : "0", SettingMode.checkBox));
            items.add(new SettingItem(SettingId.title, getString(R.string.abc_other_setting)));
            items.add(new SettingItem(SettingId.receiveNotification, getString(R.string.abc_receive_notification), userCurrent.receiveNotification ? getString(R.string.abc_active) : getString(R.string.abc_inactive), userCurrent.receiveNotification ? "1" : "0", SettingMode.checkBox));
            items.add(new SettingItem(SettingId.saveLocation, getString(R.string.abc_save_location_when_reg_info), getSaveLocationList().get(userCurrent.saveLocation.getValue()), userCurrent.saveLocation.getValue(), SettingMode.list));

            return items;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the chosen locale applies to the inflated layout.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_setting);

        mActivity = this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // Set Toolbar
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_setting));

        // Load extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Indicates whether the user has changed any setting.
            // If they have at least changed one setting, perform restart after using back button
            settingChanged = extras.getBoolean(EXTRA_SETTING_CHANGED, settingChanged);
        }

        // Set close button
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        // Draws a white back-arrow icon 56 pixels square for the close button.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mActivity, btnCloseImg);
        // The close button takes the same exit path as the system back action.
        btnClose.setOnClickListener(view -> onBackPressedCustom());

        // Setup recycle view
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        userCurrent = UserCurrent.getInstance();
        // Must follow the userCurrent assignment because getSetting reads it; the adapter reads
        // the mItems field on each call, so this list is what it shows when layout first runs.
        mItems = new SettingItem().getSetting();

        // Routes system back through onBackPressedCustom so a pending change still triggers the
        // restart.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    /**
     * Language options keyed by language code with the localized name as value; as a HashMap, the
     * order shown in the dialog is not the insertion order.
     */
    private Map<String, String> getLanguageList() {
        Map<String, String> languages = new HashMap<>();

        languages.put("fa", getString(R.string.abc_persian));
        languages.put("en", getString(R.string.abc_english));

        return languages;
    }

    /**
     * Save-location options keyed by the SaveLocationType string value, so the chosen key can be
     * turned back into a type with getType.
     */
    private Map<String, String> getSaveLocationList() {
        Map<String, String> saveLocations = new HashMap<>();

        saveLocations.put(UserCurrent.SaveLocationType.always.getValue(), getString(R.string.abc_always));
        saveLocations.put(UserCurrent.SaveLocationType.prompt.getValue(), getString(R.string.abc_be_asked));
        saveLocations.put(UserCurrent.SaveLocationType.never.getValue(), getString(R.string.abc_never));

        return saveLocations;
    }

    /**
     * Turns the time zones into {Value, Title} pairs, the same shape convertMapToList gives, so
     * the dialog handler reads data[0] as the stored value and data[1] as the shown text.
     */
    private List<String[]> getTimeZone() {
        List<String[]> timeZones = new LinkedList<>();

        List<DateTimeUtility.TimeZoneObj> items = DateTimeUtility.getTimeZoneMini();
        for (DateTimeUtility.TimeZoneObj x : items) {
            timeZones.add(new String[] { x.Value, x.Title });
        }

        return timeZones;
    }

    /**
     * Converts a map to {key, value} arrays for Utility.createDialog, in the map's iteration
     * order.
     */
    private List<String[]> convertMapToList(Map<String, String> items) {
        List<String[]> list = new LinkedList<>();
        for (Map.Entry<String, String> entry : items.entrySet()) {
            list.add(new String[]{entry.getKey(), entry.getValue()});
        }
        return list;
    }

    /**
     * With a change pending it logs an analytics event and starts MainActivity with CLEAR_TASK and
     * NEW_TASK, which clears the existing task so every screen is recreated under the new
     * settings, passing isFirstStart false. Otherwise it only closes this screen.
     */
    public void onBackPressedCustom() {
        if (settingChanged) {
            AnalyticsUtility.setEvent(mActivity, "setting", "change");

            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("isFirstStart", false);
            mActivity.startActivity(intent);
            mActivity.finish();
        } else {
            mActivity.finish();
        }
    }

    /**
     * Adapter over the outer mItems list with two view types, chosen from each row's mode.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_LABEL = 1;
        private final int VIEW_OTHER = 2;

        public ItemAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any type other than VIEW_LABEL gets the item layout.
            switch (viewType) {
                case VIEW_LABEL:
                    View labelView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_label, parent, false);
                    return new ItemLabelViewHolder(labelView);
                case VIEW_OTHER:
                default:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_item, parent, false);
                    return new ItemViewHolder(itemView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            SettingItem item = mItems.get(position);
            // getItemViewType and onBindViewHolder test the same condition, so the cast in
            // onBindViewHolder matches the holder created for that type.
            return (item.mode == SettingMode.label) ? VIEW_LABEL : VIEW_OTHER;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            SettingItem item = mItems.get(position);

            if (item.mode == SettingMode.label) {
                ItemLabelViewHolder holder = (ItemLabelViewHolder) viewHolder;
                holder.setupUi(position, item);
            } else {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.setupUi(position, item);
            }

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public CheckBox checkBox;

            public ItemViewHolder(View itemView) {
                super(itemView);

                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            }

            /**
             * Binds a non-header row. Holders are reused across rows, so each mode branch sets the
             * checkbox visibility and its own row click listener.
             */
            void setupUi(int position, final SettingItem item) {
                FontFace.instance.setFont(txtTitle, item.name);
                FontFace.instance.setFont(txtDetail, item.detail);

                if (item.mode == SettingMode.link) {
                    checkBox.setVisibility(View.GONE);

                    layout.setOnClickListener(v -> {
                        // Opening any management screen counts as a change whether or not anything
                        // is edited there, so leaving settings afterwards restarts MainActivity.
                        settingChanged = true;

                        if (item.id == SettingId.group) {
                            Intent intent = new Intent(mActivity, GroupSelectActivity.class );
                            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MANAGE);
                            mActivity.startActivity(intent);
                        } else if (item.id == SettingId.activityArea) {
                            Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class );
                            intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_MANAGE);
                            mActivity.startActivity(intent);
                        } else if (item.id == SettingId.emailSender) {
                            Intent intent = new Intent(mActivity, EmailSenderListActivity.class );
                            mActivity.startActivity(intent);
                        } else if (item.id == SettingId.smsSender) {
                            Intent intent = new Intent(mActivity, SmsSenderListActivity.class );
                            mActivity.startActivity(intent);
                        }
                    });
                } else if (item.mode == SettingMode.list) {
                    checkBox.setVisibility(View.GONE);

                    // Starts empty, so a list row with any other id would open a dialog with no
                    // options.
                    List<String[]> dataList = new LinkedList<>();
                    if (item.id == SettingId.language) {
                        dataList = convertMapToList(getLanguageList());
                    }
                    if (item.id == SettingId.saveLocation) {
                        dataList = convertMapToList(getSaveLocationList());
                    }
                    if (item.id == SettingId.timeZone) {
                        dataList = getTimeZone();
                    }

                    // Copy that the lambda can capture, since dataList is reassigned above.
                    List<String[]> finalDataList = dataList;
                    // which is the index of the tapped option in finalDataList, so data is a
                    // {stored value, shown text} pair.
                    layout.setOnClickListener(v -> Utility.createDialog(mActivity, finalDataList, (dialog, which) -> {
                        String[] data = finalDataList.get(which);
                        if (item.id == SettingId.language) {
                            String prevLanguage = userCurrent.language;
                            userCurrent.setLanguage(data[0]);
                            settingChanged = true;
                            // Only a different language recreates the activity: the current intent
                            // is reused with settingChanged put into it, so the new instance still
                            // restarts MainActivity on exit. Picking the same language only
                            // updates the row text below.
                            if (!prevLanguage.equals(data[0])) {
                                Intent mIntent = getIntent();
                                mIntent.putExtra(EXTRA_SETTING_CHANGED, settingChanged);
                                finish();
                                startActivity(mIntent);
                            }
                        } else if (item.id == SettingId.timeZone) {
                            userCurrent.setLocalTime(data[0]);
                            userCurrent.setLocalTimeId(data[1]);
                            settingChanged = true;
                        } else if (item.id == SettingId.saveLocation) {
                            // Save location does not set settingChanged, so changing only this
                            // does not cause a restart on exit.
                            userCurrent.setSaveLocation(UserCurrent.SaveLocationType.getType(data[0]));
                        }

                        // Shows the chosen option's text in the row; for example, picking the
                        // never option sets detail to abc_never.
                        item.detail = data[1];
                        FontFace.instance.setFont(txtDetail, item.detail);

                    }));

                } else if (item.mode == SettingMode.checkBox) {
                    checkBox.setVisibility(View.VISIBLE);
                    // Clearing the listener before setChecked keeps the previous row's listener
                    // from firing and writing its setting when a reused holder is rebound.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(item.value.equals("1"));

                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        item.detail = getString(isChecked ? R.string.abc_active : R.string.abc_inactive);
                        FontFace.instance.setFont(txtDetail, item.detail);
                        // value is kept in step because the row click handler below reads it to
                        // find the current state.
                        item.value = isChecked ? "1" : "0";

                        if (item.id == SettingId.summerTime) {
                            userCurrent.setSummerTime(isChecked);
                            settingChanged = true;
                        } else if (item.id == SettingId.receiveNotification) {
                            // Notification changes are saved but do not set settingChanged.
                            userCurrent.setReceiveNotification(isChecked);
                        }

                    });

                    // Tapping anywhere on the row flips the checkbox, which runs the change
                    // listener above.
                    layout.setOnClickListener(v -> {
                        boolean isChecked = item.value.equals("1");
                        checkBox.setChecked(!isChecked);
                    });
                }
            }

        }

        class ItemLabelViewHolder extends RecyclerView.ViewHolder {

            public TextView txtTitle;

            public ItemLabelViewHolder(View itemView) {
                super(itemView);

                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);

            }

            void setupUi(int position, final SettingItem item) {
                FontFace.instance.setFontBold(txtTitle, item.name);
            }

        }

    }

}
