/*
 * Shows the user's settings as a sectioned RecyclerView list and writes each change straight to
 * the UserCurrent singleton. onCreate builds the rows through SettingItem.getSetting. The row's
 * SettingMode decides how ItemAdapter binds it: label rows are section headers, link rows open
 * management screens, list rows pick a value from a dialog and checkBox rows toggle a flag. Some
 * edits set settingChanged, and on back a set flag restarts MainActivity in a fresh task. A
 * language change instead recreates this screen at once and carries the flag forward through an
 * intent extra.
 */
package com.garralin.crm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.garralin.crm.Module.Email.EmailSenderListActivity;
import com.garralin.crm.Module.Group.GroupSelectActivity;
import com.garralin.crm.Module.Sms.SmsSenderListActivity;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Intent extra key passed only between instances of this screen. It is set when a language
     * change relaunches the screen and read back in onCreate, so the flag survives the restart.
     */
    private final String EXTRA_SETTING_CHANGED = "settingChanged";

    /**
     * Rows in display order. ItemAdapter reads this outer field on every call, so the list
     * assigned at the end of onCreate is the one it shows.
     */
    private List<SettingItem> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;

    private UserCurrent userCurrent;
    /**
     * True once leaving should reload MainActivity. It is set by link clicks and by language, time
     * zone and daylight-saving changes, but not by save-location or notification changes.
     */
    private boolean settingChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_setting);

        mActivity = this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_setting));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Keeps the current default when the extra is absent, so a normal launch starts false
            // and a language-driven relaunch starts true.
            settingChanged = bundle.getBoolean(EXTRA_SETTING_CHANGED, settingChanged);
        }

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the close button through onBackPressed so it takes the same
                // MainActivity-restart path as the system back key.
                onBackPressed();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // userCurrent must be assigned before getSetting runs, since every row's detail and value
        // is read from it. A throwaway SettingItem is created only because getSetting is an
        // instance method of that inner class.
        userCurrent = UserCurrent.getInstance();
        mItems = new SettingItem().getSetting();
    }

    /**
     * Maps language codes to display names; the code is the stored value and the name is the shown
     * detail. Being a HashMap, its iteration order, and so the dialog order, is not fixed.
     */
    private Map<String, String> getLanguageList() {
        Map<String, String> list = new HashMap<>();
        list.put("fa", getString(R.string.abc_persian));
        list.put("en", getString(R.string.abc_english));
        return list;
    }

    /**
     * Maps each SaveLocationType value string to its label. getSetting uses it to show the label
     * for the stored type, and the dialog hands the chosen string back to
     * SaveLocationType.getType.
     */
    private Map<String, String> getSaveLocationList() {
        Map<String, String> list = new HashMap<>();
        list.put(UserCurrent.SaveLocationType.always.getValue(), getString(R.string.abc_always));
        list.put(UserCurrent.SaveLocationType.prompt.getValue(), getString(R.string.abc_be_asked));
        list.put(UserCurrent.SaveLocationType.never.getValue(), getString(R.string.abc_never));
        return list;
    }

    /**
     * Builds {value, title} pairs in the order getTimeZoneMini returns them; the dialog shows the
     * titles and the selection handler stores both halves.
     */
    private List<String[]> getTimeZone() {
        List<String[]> list = new LinkedList<>();
        for (DateTimeUtility.TimeZoneObj item : DateTimeUtility.getTimeZoneMini()) {
            list.add(new String[]{item.Value, item.Title});
        }
        return list;
    }

    /**
     * Turns a map into {key, label} arrays, the pair shape the dialog handler expects: index 0 is
     * stored and index 1 is shown.
     */
    private List<String[]> convertMapToList(Map<String, String> items) {
        List<String[]> list = new LinkedList<>();
        for (Map.Entry<String, String> item : items.entrySet()) {
            list.add(new String[]{item.getKey(), item.getValue()});
        }
        return list;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen first. When something changed, MainActivity is
        // then started with CLEAR_TASK and NEW_TASK, so the existing task is cleared and
        // MainActivity starts fresh with isFirstStart false.
        super.onBackPressed();
        if (settingChanged) {
            AnalyticsUtility.setEvent(mActivity, "setting", "change");
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("isFirstStart", false);
            mActivity.startActivity(intent);
            mActivity.finish();
        }
    }

    /**
     * Binds mItems to two row layouts: a bold header for label rows, and an item row with title,
     * detail and an optional checkbox for every other mode.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_LABEL = 1;
        private final int VIEW_OTHER = 2;

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // Only label mode gets the header layout; link, list and checkBox all share
            // VIEW_OTHER, so the casts by mode in onBindViewHolder match the holder created here.
            if (mItems.get(position).mode == SettingMode.label)
                viewType = VIEW_LABEL;
            else
                viewType = VIEW_OTHER;
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // Stays null only for a view type other than the two returned by getItemViewType.
            RecyclerView.ViewHolder mViewHolder = null;
            switch (viewType) {
                case VIEW_LABEL: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_label, parent, false);
                    ItemLabelViewHolder itemViewHolder = new ItemLabelViewHolder(v);
                    mViewHolder = itemViewHolder;
                    break;
                }
                case VIEW_OTHER: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_item, parent, false);
                    ItemViewHolder itemViewHolder = new ItemViewHolder(v);
                    mViewHolder = itemViewHolder;
                    break;
                }
            }
            return mViewHolder;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder mHolder,
                                     final int position) {
            final SettingItem item = mItems.get(position);
            if (item.mode == SettingMode.label) {
                ItemLabelViewHolder holder = (ItemLabelViewHolder) mHolder;
                holder.setupUi(position, item);
            } else {
                final ItemViewHolder holder = (ItemViewHolder) mHolder;
                holder.setupUi(position, item);
            }
        }

        class ItemLabelViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;

            public ItemLabelViewHolder(View view) {
                super(view);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            }

            /**
             * Label rows carry only a name; their detail and value stay null from the two-argument
             * constructor.
             */
            void setupUi(int position, SettingItem item) {
                FontFace.instance.setFontBold(txtTitle, item.name);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public CheckBox checkBox;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            }

            /**
             * Holders are recycled across modes, so each branch sets the checkbox visibility and
             * the row click listener itself instead of relying on what an earlier binding left.
             */
            void setupUi(int position, final SettingItem item) {
                FontFace.instance.setFont(txtTitle, item.name);
                FontFace.instance.setFont(txtDetail, item.detail);

                if (item.mode == SettingMode.link) {
                    checkBox.setVisibility(View.GONE);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any visit to a management screen counts as a change, whether or not
                            // anything is edited there.
                            settingChanged = true;
                            if (item.id == SettingId.group) {
                                Intent intent = new Intent(mActivity, GroupSelectActivity.class);
                                intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MANAGE);
                                mActivity.startActivity(intent);
                            } else if (item.id == SettingId.activityArea) {
                                Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class);
                                intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_MANAGE);
                                mActivity.startActivity(intent);
                            } else if (item.id == SettingId.emailSender) {
                                Intent intent = new Intent(mActivity, EmailSenderListActivity.class);
                                mActivity.startActivity(intent);
                            } else if (item.id == SettingId.smsSender) {
                                Intent intent = new Intent(mActivity, SmsSenderListActivity.class);
                                mActivity.startActivity(intent);
                            }
                        }
                    });
                } else if (item.mode == SettingMode.list) {
                    checkBox.setVisibility(View.GONE);
                    // Choices shown in the dialog depend on which setting this row edits
                    List<String[]> list = new LinkedList<>();
                    // Each pair is {stored value, shown label}; a row id matching none of these
                    // three leaves the list empty.
                    if (item.id == SettingId.language)
                        list = convertMapToList(getLanguageList());
                    if (item.id == SettingId.saveLocation)
                        list = convertMapToList(getSaveLocationList());
                    if (item.id == SettingId.timeZone)
                        list = getTimeZone();
                    // Copied into a final local so the anonymous listeners below can capture it;
                    // the list is built once per bind, not once per click.
                    final List<String[]> finalList = list;

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utility.createDialog(mActivity, finalList, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes finalList directly, because createDialog is
                                    // given this same list. For example, picking the second
                                    // time-zone entry yields that entry's {Value, Title} pair.
                                    final String[] obj = finalList.get(which);
                                    if (item.id == SettingId.language) {
                                        // The old code is saved first so the screen is rebuilt
                                        // only when the language really differs; picking the same
                                        // language still marks settingChanged.
                                        String lastLanguage = userCurrent.language;
                                        userCurrent.setLanguage(obj[0]);
                                        settingChanged = true;
                                        if (!lastLanguage.equals(obj[0])) {
                                            // Relaunches this activity with its own intent plus
                                            // the changed flag, so the new instance rebuilds its
                                            // rows and still restarts MainActivity on back.
                                            Intent intent = getIntent();
                                            intent.putExtra(EXTRA_SETTING_CHANGED, settingChanged);
                                            finish();
                                            startActivity(intent);
                                        }
                                    } else if (item.id == SettingId.timeZone) {
                                        // Stores the time zone value as localTime and its title as
                                        // localTimeId, the same field getSetting later shows as
                                        // this row's detail.
                                        userCurrent.setLocalTime(obj[0]);
                                        userCurrent.setLocalTimeId(obj[1]);
                                        settingChanged = true;
                                    } else if (item.id == SettingId.saveLocation) {
                                        // Converts the stored string back to its enum. This choice
                                        // leaves settingChanged untouched, so on its own it does
                                        // not restart MainActivity.
                                        userCurrent.setSaveLocation(UserCurrent.SaveLocationType.getType(obj[0]));
                                    }
                                    // Updates the row in place so the new label shows without a
                                    // rebind; after a language relaunch this still runs on the
                                    // finishing instance.
                                    item.detail = obj[1];
                                    FontFace.instance.setFont(txtDetail, item.detail);
                                }
                            });
                        }
                    });
                } else if (item.mode == SettingMode.checkBox) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The previous listener is removed before setChecked. Otherwise, rebinding a
                    // recycled holder would fire a stale listener and write another row's setting.
                    checkBox.setOnCheckedChangeListener(null);
                    // The value field encodes the state as "1" or "0"; any other string shows
                    // unchecked.
                    checkBox.setChecked(item.value.equals("1"));
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.detail = isChecked ? getString(R.string.abc_active) : getString(R.string.abc_inactive);
                            FontFace.instance.setFont(txtDetail, item.detail);
                            item.value = isChecked ? "1" : "0";
                            // Only the daylight-saving flag marks settingChanged; the notification
                            // flag is saved without triggering the MainActivity restart.
                            if (item.id == SettingId.summerTime) {
                                userCurrent.setSummerTime(isChecked);
                                settingChanged = true;
                            } else if (item.id == SettingId.receiveNotification) {
                                userCurrent.setReceiveNotification(isChecked);
                            }
                        }
                    });
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the row flips the box from the stored value. This fires the
                            // listener above, so the change is saved the same way as a direct tap
                            // on the box.
                            checkBox.setChecked(!item.value.equals("1"));
                        }
                    });
                }
            }
        }
    }

    /**
     * One row of the settings list. id selects the save action and mode selects the layout and tap
     * behaviour. name is the title, detail is the shown text, and value is the stored form:
     * "1"/"0" for checkboxes, or the language code, time zone value or save-location string for
     * lists.
     */
    private class SettingItem {
        public SettingId id;
        public String name;
        public String detail;
        public String value;
        public SettingMode mode;

        /**
         * Returns rows in display order, with each title row starting a section. Details and
         * values are read from userCurrent at call time, so the rows match the saved settings when
         * the screen is created.
         */
        public List<SettingItem> getSetting() {
            List<SettingItem> list = new LinkedList<>();
            list.add(new SettingItem(SettingId.title, getString(R.string.abc_base_info)));
            list.add(new SettingItem(SettingId.group, getString(R.string.abc_group), getString(R.string.abc_manage), "", SettingMode.link));
            list.add(new SettingItem(SettingId.activityArea, getString(R.string.abc_Activity_area), getString(R.string.abc_manage), "", SettingMode.link));
            list.add(new SettingItem(SettingId.emailSender, getString(R.string.abc_email_sender), getString(R.string.abc_manage), "", SettingMode.link));
            list.add(new SettingItem(SettingId.smsSender, getString(R.string.abc_sms_sender_list), getString(R.string.abc_manage), "", SettingMode.link));

            if ("fa".equals("fa")) {
                list.add(new SettingItem(SettingId.title, getString(R.string.abc_time_and_language)));
                // The detail is the language list's label for the stored code; a code other than
                // fa or en has no entry and gives a null detail.
                list.add(new SettingItem(SettingId.language, getString(R.string.abc_language), getLanguageList().get(userCurrent.language), userCurrent.language, SettingMode.list));
            }
            // The time zone row shows localTimeId and keeps localTime as its value, matching the
            // fields the selection handler writes.
            list.add(new SettingItem(SettingId.timeZone, getString(R.string.abc_time_zone), userCurrent.localTimeId, userCurrent.localTime, SettingMode.list));
            list.add(new SettingItem(SettingId.summerTime, getString(R.string.abc_daylight_saving_time), userCurrent.summerTime ? getString(R.string.abc_active) : getString(R.string.abc_inactive), userCurrent.summerTime ? "1" : "0", SettingMode.checkBox));

            list.add(new SettingItem(SettingId.title, getString(R.string.abc_other_setting)));
            list.add(new SettingItem(SettingId.receiveNotification, getString(R.string.abc_receive_notification), userCurrent.receiveNotification ? getString(R.string.abc_active) : getString(R.string.abc_inactive), userCurrent.receiveNotification ? "1" : "0", SettingMode.checkBox));
            // The stored enum's value string is looked up in the save-location map for the label
            // and also kept as this row's value.
            list.add(new SettingItem(SettingId.saveLocation, getString(R.string.abc_save_location_when_reg_info), getSaveLocationList().get(userCurrent.saveLocation.getValue()), userCurrent.saveLocation.getValue(), SettingMode.list));
            return list;
        }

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
         * Header constructor: mode is always label, and detail and value stay null.
         */
        public SettingItem(SettingId id, String name) {
            this.id = id;
            this.name = name;
            this.mode = SettingMode.label;
        }
    }

    /**
     * Chooses the row layout, through getItemViewType, and what a tap does in
     * ItemViewHolder.setupUi.
     */
    private enum SettingMode {
        label,
        link,
        list,
        checkBox
    }

    /**
     * Identifies which UserCurrent setting a row edits; title marks section headers, and several
     * headers share it.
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
        smsSender
    }
}
