/*
 * Provides the screen for creating or editing a calendar event. onCreate loads an Event from the
 * intent extras, or starts a blank one, and fills the form from it: subject, description, customer
 * link, start and end date-time, all-day flag, priority, color, owner chips and viewer chips.
 * Pickers and dialogs write their choices straight back into mEvent or the date fields. saveEvent
 * then validates the form, copies the fields into the Event and sends it through Event.save, which
 * returns a WebService that onDestroy cancels. On success the activity finishes with RESULT_OK and
 * a flag saying whether an existing event was edited.
 */
package com.garralin.crm.Module.Event;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogColorPicker;
import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Customer.Customer;
import com.garralin.crm.Module.Customer.CustomerSearchActivity;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EventInsertActivity extends AppCompatActivity {

    public final static int REQUEST_INSERT_EVENT = 278;

    public final static String EXTRAS_EVENT = "event";
    public final static String EXTRAS_CUST_CODE = "custCode";
    public final static String EXTRAS_FORM_VALUE_ID = "formValueId";
    public final static String EXTRAS_EVENT_EDITED = "eventEdited";

    /**
     * The event being edited; never null once onCreate has run, because a blank Event replaces a
     * missing extra. Widgets and callbacks write into it directly, so it is the single record that
     * saveEvent finally sends.
     */
    private Event mEvent;
    private Context mContext;
    private AppCompatActivity mActivity;
    /**
     * Working start and end values that the pickers replace; saveEvent reads them rather than the
     * label text.
     */
    private DateTimeUtility.DateTimeObj mDateStart, mDateEnd;
    /**
     * Handle of the save request in flight, kept only so onDestroy can cancel it if the screen
     * closes first.
     */
    private WebService mWebService;

    private EditText txtSubject, txtDescription;
    private ImageView btnColor;
    private TextView txtCustomer, txtStartDate, txtEndDate, txtPriority, txtOwners, txtViewers;
    private ChipsView chipsViewViewers, chipsViewOwners;
    private CheckBox chkAllDay;

    /**
     * Zero means the extra was absent. A nonzero value forces the event's link in onCreate and
     * hides the customer row.
     */
    private int mCustCode = 0;
    private int mFormValueId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_event_insert);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mActivity = this;
        mContext = getApplicationContext();
        Bundle extra = getIntent().getExtras();
        if (extra != null){
            // The extras are read before any view is filled, because the title, the customer row
            // and every default below depend on mEvent and the two link ids.
            mEvent = extra.getParcelable(EXTRAS_EVENT);
            mCustCode = extra.getInt(EXTRAS_CUST_CODE, 0);
            mFormValueId = extra.getInt(EXTRAS_FORM_VALUE_ID, 0);
        }

        if (mEvent == null)
            mEvent = new Event();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        // A nonzero Id marks an event that already exists, so the title reads as an edit; the same
        // test picks the analytics label and result flag after saving.
        if (mEvent.Id != 0)
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_edit) + " " + getString(R.string.abc_event));
        else
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_event));
        TextView btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEvent();
            }
        });

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imgClose = (ImageView) findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, imgClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtSubject = (EditText) findViewById(R.id.txtSubject);
        txtCustomer = (TextView) findViewById(R.id.txtCustomer);
        txtStartDate = (TextView) findViewById(R.id.txtStartDate);
        txtEndDate = (TextView) findViewById(R.id.txtEndDate);
        chkAllDay = (CheckBox) findViewById(R.id.chkAllDay);
        txtPriority = (TextView) findViewById(R.id.txtPriority);
        btnColor = (ImageView) findViewById(R.id.btnColor);
        txtOwners = (TextView) findViewById(R.id.txtOwners);
        txtViewers = (TextView) findViewById(R.id.txtViewers);
        txtDescription = (EditText) findViewById(R.id.txtDescription);

        FontFace.instance.setFontRange(chkAllDay, txtCustomer, txtOwners, txtViewers);

        setIcon(R.id.imgSubject, CommunityMaterial.Icon.cmd_check_circle);
        setIcon(R.id.imgCustomer, CommunityMaterial.Icon.cmd_account);
        setIcon(R.id.imgStartDate, CommunityMaterial.Icon.cmd_calendar_range);
        setIcon(R.id.imgEndDate, CommunityMaterial.Icon.cmd_calendar_range);
        setIcon(R.id.imgColor, CommunityMaterial.Icon.cmd_format_paint);
        setIcon(R.id.imgAllDay, CommunityMaterial.Icon.cmd_calendar_today);
        setIcon(R.id.imgPriority, CommunityMaterial.Icon.cmd_priority_high);
        setIcon(R.id.imgOwners, CommunityMaterial.Icon.cmd_account);
        setIcon(R.id.imgViewers, CommunityMaterial.Icon.cmd_account);
        setIcon(R.id.imgDescription, CommunityMaterial.Icon.cmd_comment_text);

        FontFace.instance.setFont(txtSubject, mEvent.Subject);
        // The stored comment is HTML and is shown as plain text. API 24 and later need the flag
        // overload; older versions only have the one-argument form. Whatever the user leaves in
        // the field is saved back as plain text.
        if (Build.VERSION.SDK_INT >= 24)
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment, Html.FROM_HTML_MODE_LEGACY).toString());
        else
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment).toString());

        RelativeLayout layoutCustomer = (RelativeLayout) findViewById(R.id.layoutCustomer);

        // Link 2 ties the event to a form value rather than a customer, so there is nothing to
        // pick and the row is hidden. Otherwise the row opens the customer search, and its result
        // comes back in onActivityResult.
        if (mEvent.Link == 2){
            layoutCustomer.setVisibility(View.GONE);
        }else {
            // A non-empty name switches the text from hint styling to black. An empty name keeps
            // the layout's default text.
            if (!mEvent.cus_name.equals("")){
                txtCustomer.setTextColor(Color.BLACK);
                FontFace.instance.setFont(txtCustomer, mEvent.cus_name);
            }


            txtCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent x = new Intent(mActivity, CustomerSearchActivity.class);
                    // 487: customer search request code
                    mActivity.startActivityForResult(x, 487);
                }
            });
        }

        // Links passed in as extras override whatever link the event carried. The form-value check
        // runs second, so if both ids are nonzero the event ends up with Link 2 and the form value
        // id.
        if (mCustCode != 0){
            layoutCustomer.setVisibility(View.GONE);
            mEvent.Link = 1;
            mEvent.Link_id = String.valueOf(mCustCode);
        }

        if (mFormValueId != 0){
            layoutCustomer.setVisibility(View.GONE);
            mEvent.Link = 2;
            mEvent.Link_id = String.valueOf(mFormValueId);
        }

        chkAllDay.setChecked(mEvent.All_day);
        // Toggling all-day only redraws both labels, adding or dropping the time part; the stored
        // date-time values are left as they are.
        chkAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDateTimeStr(false, mDateStart);
                showDateTimeStr(true, mDateEnd);
            }
        });

        // An empty start date marks a new event. Editing parses the stored date and time strings
        // separately and merges the hour and minute into each date object.
        if (mEvent.Date_start.equals(""))
        {
            mDateStart = DateTimeUtility.getDateTime(this);
            // The end is one day after the start, the first day of the next month on a month's last day.
            Calendar nextDay = Calendar.getInstance();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            // The next-day instant is first formatted as an English Gregorian string, then
            // converted into the user's calendar and language, so both fields use the same kind of
            // DateTimeObj.
            mDateEnd = DateTimeUtility.convertGregorianToLocal(this, new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(nextDay.getTime()), "MM/dd/yyyy HH:mm", false, UserCurrent.getInstance().language);
        }else {
            mDateStart = DateTimeUtility.getDateTry(this, mEvent.Date_start);
            DateTimeUtility.DateTimeObj time = DateTimeUtility.getTimeTry(this, mEvent.Time_start);
            mDateStart.setHour(time.getHour()).setMinute(time.getMinute());
            mDateEnd = DateTimeUtility.getDateTry(this, mEvent.Date_end);
            time = DateTimeUtility.getTimeTry(this, mEvent.Time_end);
            mDateEnd.setHour(time.getHour()).setMinute(time.getMinute());
        }

        showDateTimeStr(false, mDateStart);
        showDateTimeStr(true, mDateEnd);

        txtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen date is stored as soon as the date picker returns. A time picker
                // follows only when the event is not all-day, and it starts from that new value.
                DateTimeUtility.showDatePicker(mActivity, mDateStart, new DateTimeUtility.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(DateTimeUtility.DateTimeObj obj) {
                        mDateStart = obj;
                        if (chkAllDay.isChecked()){
                            showDateTimeStr(false, mDateStart);
                        }else {
                            DateTimeUtility.showTimePicker(mActivity, mDateStart, new DateTimeUtility.OnDateTimeSetListener() {
                                @Override
                                public void onDateTimeSet(DateTimeUtility.DateTimeObj obj) {
                                    mDateStart = obj;
                                    showDateTimeStr(false, mDateStart);
                                }
                            });
                        }
                    }
                });
            }
        });

        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimeUtility.showDatePicker(mActivity, mDateEnd, new DateTimeUtility.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(DateTimeUtility.DateTimeObj obj) {
                        mDateEnd = obj;
                        if (chkAllDay.isChecked()){
                            showDateTimeStr(true, mDateEnd);
                        }else {
                            DateTimeUtility.showTimePicker(mActivity, mDateEnd, new DateTimeUtility.OnDateTimeSetListener() {
                                @Override
                                public void onDateTimeSet(DateTimeUtility.DateTimeObj obj) {
                                    mDateEnd = obj;
                                    showDateTimeStr(true, mDateEnd);
                                }
                            });
                        }
                    }
                });
            }
        });

        final List<String[]> listPriority = new LinkedList<>();
        listPriority.add(new String[]{"1", getString(R.string.abc_event_low)});
        listPriority.add(new String[]{"2", getString(R.string.abc_event_middle)});
        listPriority.add(new String[]{"3", getString(R.string.abc_event_up)});
        listPriority.add(new String[]{"4", getString(R.string.abc_event_urgent)});
        listPriority.add(new String[]{"5", getString(R.string.abc_event_extraordinary)});
        listPriority.add(new String[]{"6", getString(R.string.abc_event_vital)});

        // Zero means no priority was set, so the third entry is the default. The list is indexed
        // at Priority - 1, so a priority of 3 reads entry 2. Stored priorities must stay within 1
        // to 6.
        if (mEvent.Priority == 0)
            mEvent.Priority = 3;
        mEvent.Priority_title = listPriority.get(mEvent.Priority - 1)[1];
        FontFace.instance.setFont(txtPriority, getString(R.string.abc_priority) + " " + mEvent.Priority_title);
        txtPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the row index, and the first element of that row holds the
                // priority number. For example, picking index 4 sets Priority to 5 and shows the
                // fifth title.
                Utility.createDialog(mActivity, listPriority, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FontFace.instance.setFont(txtPriority, getString(R.string.abc_priority) + " " + listPriority.get(which)[1]);
                                mEvent.Priority = Integer.parseInt(listPriority.get(which)[0]);
                                mEvent.Priority_title = listPriority.get(which)[1];
                            }
                        });
                    }
                });
            }
        });


        // An event with no color gets a fixed default before the swatch is drawn. The picker then
        // returns both the color string that is saved and the int that is drawn.
        if (mEvent.Color.equals(""))
            mEvent.Color = "#51B749";
        setBtnColor(Utility.standardColor(mEvent.Color));
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogColorPicker.newInstance(DialogColorPicker.palletEvent).setOnChangeColorListener(new DialogColorPicker.OnChangeColorListener() {
                    @Override
                    public void getColor(String color, int colorDrawable) {
                        setBtnColor(colorDrawable);
                        mEvent.Color = color;
                    }
                }).show(getFragmentManager(), "");
            }
        });

        chipsViewOwners = (ChipsView) findViewById(R.id.chipsViewOwners);
        // A new event with no owners starts with the current user as the only owner chip, and the
        // empty-state hint is hidden.
        if (mEvent.owner.size() == 0){
            UserCurrent user = UserCurrent.getInstance();
            chipsViewOwners.addChips(new ChipsViewItem(user.usercode, user.name, "", ""));
            txtOwners.setVisibility(View.GONE);
        }
        // Owner entries with mode false are owners; those with mode true are viewers and are
        // placed in the viewer chips further down. saveEvent rebuilds the list using the same
        // split.
        for (final Event.Event_owner owner : mEvent.owner){
            if (owner.mode == false){
                chipsViewOwners.addChips(new ChipsViewItem(owner.user_code, owner.username, "", ""));
                txtOwners.setVisibility(View.GONE);
            }
        }
        // This list is taken once, right after the initial chips are added. The selection dialog
        // below skips only users whose code matches an item in it.
        final List<ChipsViewItem> oldChipsOwners = chipsViewOwners.getSelectedItems();
        View.OnClickListener ownersClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect).setListener(new UserSelectDialog.Listener() {
                    @Override
                    public void select(List<User> listUsers) {
                        for (User user : listUsers){
                            boolean inAdd = false;
                            for (ChipsViewItem item : oldChipsOwners)
                                if (user.user_code.equals(item.Id))
                                    inAdd = true;
                            // Added users keep their picture and customer code on the chip.
                            // saveEvent, however, keeps only the chip's Id and Text.
                            if (inAdd == false)
                                chipsViewOwners.addChips(new ChipsViewItem(user.user_code, user.name, user.picture, String.valueOf(user.cust_code)));
                        }
                    }
                }).show(getFragmentManager(), "");
            }
        };
        txtOwners.setOnClickListener(ownersClickListener);
        chipsViewOwners.setOnClickListener(ownersClickListener);
        // The hint text appears only while no owner chip is left, so adding or removing a chip
        // recounts the selection.
        chipsViewOwners.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chipsViewItem) {
                if (chipsViewOwners.getSelectedItems().size() == 0)
                    txtOwners.setVisibility(View.VISIBLE);
                else
                    txtOwners.setVisibility(View.GONE);
            }

            @Override
            public void remove(ChipsViewItem chipsViewItem) {
                if (chipsViewOwners.getSelectedItems().size() == 0)
                    txtOwners.setVisibility(View.VISIBLE);
                else
                    txtOwners.setVisibility(View.GONE);
            }
        });

        chipsViewViewers = (ChipsView) findViewById(R.id.chipsViewViewers);
        // Viewer chips use a grey color so they stand apart from owner chips, which keep the
        // default color.
        chipsViewViewers.setChipsColor(Color.parseColor("#bbbbbb"));
        for (final Event.Event_owner owner : mEvent.owner){
            if (owner.mode){
                chipsViewViewers.addChips(new ChipsViewItem(owner.user_code, owner.username, "", ""));
                txtViewers.setVisibility(View.GONE);
            }
        }
        // As with owners, duplicate checks for viewers compare against this one list, taken after
        // the initial viewer chips are added.
        final List<ChipsViewItem> oldChipsViewers = chipsViewViewers.getSelectedItems();
        View.OnClickListener viewersClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect).setListener(new UserSelectDialog.Listener() {
                    @Override
                    public void select(List<User> listUsers) {
                        for (User user : listUsers){
                            boolean inAdd = false;
                            for (ChipsViewItem item : oldChipsViewers)
                                if (user.user_code.equals(item.Id))
                                    inAdd = true;
                            if (inAdd == false)
                                chipsViewViewers.addChips(new ChipsViewItem(user.user_code, user.name, user.picture, String.valueOf(user.cust_code)));
                        }
                    }
                }).show(getFragmentManager(), "");
            }
        };
        txtViewers.setOnClickListener(viewersClickListener);
        chipsViewViewers.setOnClickListener(viewersClickListener);
        chipsViewViewers.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chipsViewItem) {
                if (chipsViewViewers.getSelectedItems().size() == 0)
                    txtViewers.setVisibility(View.VISIBLE);
                else
                    txtViewers.setVisibility(View.GONE);
            }

            @Override
            public void remove(ChipsViewItem chipsViewItem) {
                if (chipsViewViewers.getSelectedItems().size() == 0)
                    txtViewers.setVisibility(View.VISIBLE);
                else
                    txtViewers.setVisibility(View.GONE);
            }
        });


    }

    /**
     * The checks run in a fixed order: subject, then the copying of fields, then date order. The
     * dates are written into mEvent before the date check, so a failed check leaves them updated
     * in mEvent even though nothing is sent.
     */
    private void saveEvent() {
        mEvent.Subject = txtSubject.getText().toString();
        if (mEvent.Subject.equals("")) {
            Utility.showToast(mActivity, getString(R.string.abc_please_enter_subject), 3000);
            return;
        }
        mEvent.Comment = txtDescription.getText().toString();
        mEvent.Date_start = mDateStart.getShortDate();
        mEvent.Time_start = mDateStart.getShortTime();
        mEvent.Date_end = mDateEnd.getShortDate();
        mEvent.Time_end = mDateEnd.getShortTime();
        // The English date copies are cleared so that only the local date and time strings set
        // above go out with the event.
        mEvent.Date_start_en = "";
        mEvent.Date_end_en = "";
        mEvent.All_day = chkAllDay.isChecked();
        if (checkDateDifferent() == false){
            Utility.showToast(mActivity, getString(R.string.abc_end_date_greater_start_date), 3000);
            return;
        }

        // The owner list is rebuilt from scratch from both chip views. Owners come first with mode
        // false, followed by viewers with mode true, so removing a chip drops that person from the
        // saved event.
        mEvent.owner = new ArrayList<>();
        for (ChipsViewItem item : chipsViewOwners.getSelectedItems()) {
            Event.Event_owner owner = new Event.Event_owner();
            owner.mode = false;
            owner.user_code = item.Id;
            owner.username = item.Text;
            mEvent.owner.add(owner);
        }

        for (ChipsViewItem item : chipsViewViewers.getSelectedItems()) {
            Event.Event_owner owner = new Event.Event_owner();
            owner.mode = true;
            owner.user_code = item.Id;
            owner.username = item.Text;
            mEvent.owner.add(owner);
        }

        // The loading dialog stays open until the request returns. On error it is dismissed and
        // the form stays editable; on success the activity simply finishes.
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(mActivity.getFragmentManager(), "");
        // The callbacks may run off the main thread, so each one moves its UI work onto the UI
        // thread.
        mWebService = Event.save(mActivity, mEvent, new Event.ActionCallback() {
            @Override
            public void success() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvent.Id != 0)
                            AnalyticsUtility.setEvent(mActivity, "event", "Update");
                        else
                            AnalyticsUtility.setEvent(mActivity, "event", "Insert");
                        Intent x = new Intent();
                        // The caller learns whether this was an update (Id nonzero) or a new
                        // insert. Id is read when the callback runs.
                        x.putExtra(EXTRAS_EVENT_EDITED, mEvent.Id != 0);
                        mActivity.setResult(RESULT_OK, x);
                        mActivity.finish();
                    }
                });
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, message, 1000);
                        dialogLoading.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Returns true when the end falls after the start. Dates are compared first. Only when both
     * fall on the same day does the time decide, and then only for timed events: for example,
     * start 10:00 and end 10:00 on one day returns false, while an all-day event on a single day
     * returns true.
     */
    private boolean checkDateDifferent() {
        String language = mDateStart.getLanguage();
        boolean allDay = chkAllDay.isChecked();
        // For the "fa" language the short dates are compared as strings, so ordering follows
        // character order. Any other language parses both strings into Date objects through
        // Utility.convertDate.
        if (language.equals("fa")) {
            if (mDateStart.getShortDate().compareTo(mDateEnd.getShortDate()) < 0)
                return true;
            else if (mDateEnd.getShortDate().compareTo(mDateStart.getShortDate()) < 0)
                return false;
        }
        else {
            Date d1 = Utility.convertDate(mDateStart.getShortDate());
            Date d2 = Utility.convertDate(mDateEnd.getShortDate());
            if (d1.compareTo(d2) < 0)
                return true;
            else if (d2.compareTo(d1) < 0)
                return false;
        }
        if (!allDay)
            return mDateStart.getShortTime().compareTo(mDateEnd.getShortTime()) < 0;
        return true;
    }

    private void setBtnColor(int color) {
        // The icon is painted in the same color as its rounded background, so the button shows as
        // a plain swatch of the chosen color.
        btnColor.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).sizeDp(30).paddingDp(20).backgroundColor(color).color(color).roundedCornersDp(20));
    }

    /**
     * The end flag chooses which label to write. The time part with its hour prefix is added only
     * while the all-day box is unchecked, so this must run again whenever that box changes.
     */
    private void showDateTimeStr(boolean end, DateTimeUtility.DateTimeObj dateTimeObj) {
        if (!end)
            FontFace.instance.setFont(txtStartDate, getString(R.string.abc_start) + " " + dateTimeObj.getShortDate() + (chkAllDay.isChecked() ? "" : (" " + getString(R.string.abc_hour) + " " + dateTimeObj.getShortTime())));
        else
            FontFace.instance.setFont(txtEndDate, getString(R.string.abc_end) + " " + dateTimeObj.getShortDate() + (chkAllDay.isChecked() ? "" : (" " + getString(R.string.abc_hour) + " " + dateTimeObj.getShortTime())));
    }

    /**
     * Gives every field icon the same grey tint and returns the view in case the caller needs it.
     */
    private ImageView setIcon(int id, IIcon icon) {
        int color = Color.parseColor("#999999");
        ImageView img = (ImageView) findViewById(id);
        img.setImageDrawable(new IconicsDrawable(mContext, icon).color(color));
        return img;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 487 matches the code used when the customer search is started. Picking a customer sets
        // Link 1 with the customer's id, replacing any earlier link.
        if (resultCode == RESULT_OK && requestCode == 487) {
            Customer customer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
            FontFace.instance.setFont(txtCustomer, customer.name);
            txtCustomer.setTextColor(Color.BLACK);
            mEvent.cus_name = customer.name;
            mEvent.Link_id = String.valueOf(customer.id);
            mEvent.Link = 1;
        }
    }

    @Override
    public void onResume() {
        // Set again on every resume, so the keyboard stays hidden when the user comes back from
        // pickers or other activities.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending save from reporting back to an activity that has already been destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }
}
