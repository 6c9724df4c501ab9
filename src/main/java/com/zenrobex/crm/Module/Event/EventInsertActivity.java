/*
 * Shows an editable form for one calendar event and sends it to the server through Event.save.
 * onCreate reads an Event parcelable from the intent extras, or starts a new one. It fills every
 * field and attaches listeners that write straight back into the shared mEvent and the two date
 * objects. Customer selection comes back through onActivityResult. saveEvent checks the subject
 * and the date order, rebuilds the owner and viewer list from the two chip views, and finishes
 * with RESULT_OK. onDestroy cancels any save request that is still pending.
 */
package com.zenrobex.crm.Module.Event;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogColorPicker;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EventInsertActivity extends AppCompatActivity {

    /**
     * Request code that callers can use when starting this screen for a result.
     */
    public static final int REQUEST_INSERT_EVENT = 278;
    public static final String EXTRAS_EVENT = "event";
    /**
     * Result extra holding a boolean that is true when the saved event had a non-zero Id, so the
     * caller can tell an edit from an insert.
     */
    public static final String EXTRAS_EVENT_EDITED = "eventEdited";
    /**
     * When non-zero, this extra forces the event to link to that customer and hides the customer
     * row.
     */
    public static final String EXTRAS_CUST_CODE = "custCode";
    /**
     * When non-zero, this extra forces a Link 2 link to that form value, and it overrides a
     * customer code passed alongside it.
     */
    public static final String EXTRAS_FORM_VALUE_ID = "formValueId";

    private Context mContext;
    private AppCompatActivity mActivity;

    private ImageView btnColor;
    private EditText txtSubject, txtDescription;
    private TextView txtCustomer, txtStartDate, txtEndDate, txtPriority, txtOwners, txtViewers;
    private CheckBox chkAllDay;
    private ChipsView chipsViewOwners, chipsViewViewers;
    /**
     * Working copy of the event: listeners write into it as the user edits, and saveEvent copies
     * in the remaining field values just before sending.
     */
    private Event mEvent;
    /**
     * Kept so onDestroy can cancel the request started by the last save attempt; it stays null
     * until saveEvent runs.
     */
    private WebService mWebService;
    /**
     * Replaced whole by each picker callback; showDateTimeStr, checkDateDifferent and saveEvent
     * all read the current object.
     */
    private DateTimeUtility.DateTimeObj mDateStart;
    private DateTimeUtility.DateTimeObj mDateEnd;

    /**
     * Zero means no link was passed in the extras.
     */
    private int mCustCode = 0;
    private int mFormValueId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_event_insert);
        // Keeps the keyboard closed on entry even though the subject field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = EventInsertActivity.this;
        mContext = getApplicationContext();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, or without a parcelable, a blank Event is used; the code below calls
            // isEmpty on its string fields and owner list, so these must be non-null.
            mEvent = bundle.getParcelable(EXTRAS_EVENT);
            mCustCode = bundle.getInt(EXTRAS_CUST_CODE, 0);
            mFormValueId = bundle.getInt(EXTRAS_FORM_VALUE_ID, 0);
        }
        if (mEvent == null) {
            mEvent = new Event();
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView txtTitle = findViewById(R.id.toolbar_title);
        // A non-zero Id marks an existing event, which changes the title here and the analytics
        // label on success.
        if (mEvent.Id != 0) {
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_edit) + " " + getString(R.string.abc_event));
        } else {
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_event));
        }

        TextView btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(v -> saveEvent());

        FrameLayout layClose = findViewById(R.id.btnClose);
        ImageView btnClose = findViewById(R.id.btnCloseImg);
        // White 56px back arrow; tapping the frame closes the screen without saving.
        btnClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnClose);
        layClose.setOnClickListener(v -> finish());

        txtSubject = findViewById(R.id.txtSubject);
        txtCustomer = findViewById(R.id.txtCustomer);
        txtStartDate = findViewById(R.id.txtStartDate);
        txtEndDate = findViewById(R.id.txtEndDate);
        chkAllDay = findViewById(R.id.chkAllDay);
        txtPriority = findViewById(R.id.txtPriority);
        btnColor = findViewById(R.id.btnColor);
        txtOwners = findViewById(R.id.txtOwners);
        txtViewers = findViewById(R.id.txtViewers);
        txtDescription = findViewById(R.id.txtDescription);

        FontFace.instance.setFontRange(chkAllDay, txtCustomer, txtOwners, txtViewers);

        setIcon(R.id.imgSubject, CommunityMaterial.Icon.cmd_check_circle);
        setIcon(R.id.imgCustomer, CommunityMaterial.Icon.cmd_account);
        setIcon(R.id.imgStartDate, CommunityMaterial.Icon.cmd_calendar_range);
        setIcon(R.id.imgEndDate, CommunityMaterial.Icon.cmd_calendar_range);
        setIcon(R.id.imgColor, CommunityMaterial.Icon2.cmd_format_paint);
        setIcon(R.id.imgAllDay, CommunityMaterial.Icon.cmd_calendar_today);
        setIcon(R.id.imgPriority, CommunityMaterial.Icon3.cmd_priority_high);
        setIcon(R.id.imgOwners, CommunityMaterial.Icon.cmd_account);
        setIcon(R.id.imgViewers, CommunityMaterial.Icon.cmd_account);
        setIcon(R.id.imgDescription, CommunityMaterial.Icon.cmd_comment_text);

        // The stored comment is treated as HTML and shown as plain text, and saveEvent writes that
        // plain text back into Comment, so any markup is not kept after an edit.
        FontFace.instance.setFont(txtSubject, mEvent.Subject);
        // The flags overload of fromHtml exists only from API 24; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment, Html.FROM_HTML_MODE_LEGACY).toString());
        } else {
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment).toString());
        }

        //region - customer
        RelativeLayout layCustomer = findViewById(R.id.layoutCustomer);
        // Events linked with Link 2 have no customer to choose, so the row is hidden and no picker
        // is wired up.
        if (mEvent.Link == 2) {
            layCustomer.setVisibility(View.GONE);
        } else {
            // An empty name leaves the placeholder text and styling from the layout.
            if (!mEvent.cus_name.isEmpty()) {
                txtCustomer.setTextColor(Color.BLACK);
                FontFace.instance.setFont(txtCustomer, mEvent.cus_name);
            }
            // The chosen customer arrives in onActivityResult, which sets the name, Link and
            // Link_id.
            txtCustomer.setOnClickListener(v -> {
                Intent i = new Intent(mActivity, CustomerSearchActivity.class);
                mActivity.startActivityForResult(i, CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER);
            });
        }
        //endregion

        //region - link
        if (mCustCode != 0) {
            // These extras run after the block above, so they override any link the event already
            // carried, and the form value check runs last.
            layCustomer.setVisibility(View.GONE);
            mEvent.Link = 1;
            mEvent.Link_id = String.valueOf(mCustCode);
        }

        if (mFormValueId != 0) {
            layCustomer.setVisibility(View.GONE);
            mEvent.Link = 2;
            mEvent.Link_id = String.valueOf(mFormValueId);
        }
        //endregion

        //region - all day
        chkAllDay.setChecked(mEvent.All_day);
        // Toggling all-day only redraws the two labels to show or drop the time; the stored hour
        // and minute stay and are still saved.
        chkAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showDateTimeStr(false, mDateStart);
            showDateTimeStr(true, mDateEnd);
        });
        //endregion

        //region - calender
        if (mEvent.Date_start.isEmpty()) {
            // An empty start date means a new event, which starts now in the user's calendar.
            mDateStart = DateTimeUtility.getDateTime(this);
            // A new event ends one day after it starts, e.g. day 12 gives an end on day 13, and
            // the last day of a month the first day of the next.
            Calendar nextDay = Calendar.getInstance();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            // The next-day time is formatted with the same pattern that is handed to the
            // converter, with Locale.ENGLISH so its digits match that pattern whatever the device
            // locale.
            mDateEnd = DateTimeUtility.convertGregorianToLocal(this, new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(nextDay.getTime()), "MM/dd/yyyy HH:mm", false, UserCurrent.getInstance().language);
        } else {
            // For an existing event, each side is rebuilt from its date string, then given the
            // hour and minute parsed from its separate time string.
            mDateStart = DateTimeUtility.getDateTry(this, mEvent.Date_start);
            DateTimeUtility.DateTimeObj time = DateTimeUtility.getTimeTry(this, mEvent.Time_start);
            mDateStart.setHour(time.getHour()).setMinute(time.getMinute());

            mDateEnd = DateTimeUtility.getDateTry(this, mEvent.Date_end);
            time = DateTimeUtility.getTimeTry(this, mEvent.Time_end);
            mDateEnd.setHour(time.getHour()).setMinute(time.getMinute());
        }
        showDateTimeStr(false, mDateStart);
        showDateTimeStr(true, mDateEnd);

        // The picked date is stored at once; when the event is not all-day, a time picker follows,
        // and the label is refreshed only after that time step.
        txtStartDate.setOnClickListener(v -> DateTimeUtility.showDatePicker(mActivity, mDateStart, date -> {
            mDateStart = date;
            if (!chkAllDay.isChecked()) {
                DateTimeUtility.showTimePicker(mActivity, mDateStart, time -> {
                    mDateStart = time;
                    showDateTimeStr(false, time);
                });
            } else {
                showDateTimeStr(false, mDateStart);
            }
        }));

        // The end date follows the same date-then-time flow as the start, and updates mDateEnd and
        // the end label.
        txtEndDate.setOnClickListener(v -> DateTimeUtility.showDatePicker(mActivity, mDateEnd, date -> {
            mDateEnd = date;
            if (!chkAllDay.isChecked()) {
                DateTimeUtility.showTimePicker(mActivity, mDateEnd, time -> {
                    mDateEnd = time;
                    showDateTimeStr(true, time);
                });
            } else {
                showDateTimeStr(true, mDateEnd);
            }
        }));
        //endregion

        //region - priority
        List<String[]> priority = new LinkedList<>();
        priority.add(new String[]{"1", getString(R.string.abc_event_low)});
        priority.add(new String[]{"2", getString(R.string.abc_event_middle)});
        priority.add(new String[]{"3", getString(R.string.abc_event_up)});
        priority.add(new String[]{"4", getString(R.string.abc_event_urgent)});
        priority.add(new String[]{"5", getString(R.string.abc_event_extraordinary)});
        priority.add(new String[]{"6", getString(R.string.abc_event_vital)});

        // Zero counts as unset and defaults to the middle code 3.
        if (mEvent.Priority == 0) {
            mEvent.Priority = 3;
        }
        mEvent.Priority_title = priority.get(mEvent.Priority - 1)[1];
        FontFace.instance.setFont(txtPriority, getString(R.string.abc_priority) + " " + mEvent.Priority_title);

        // which is the tapped list index, so the numeric code is parsed back from the entry's
        // first string.
        txtPriority.setOnClickListener(v -> Utility.createDialog(mActivity, priority, (dialog, which) -> mActivity.runOnUiThread(() -> {
            FontFace.instance.setFont(txtPriority, getString(R.string.abc_priority) + " " + priority.get(which)[1]);
            mEvent.Priority = Integer.parseInt(priority.get(which)[0]);
            mEvent.Priority_title = priority.get(which)[1];
        })));
        //endregion

        //region - color
        if (mEvent.Color.isEmpty()) {
            // A default hex color is applied when none is stored, so the swatch and the saved
            // event always have a value.
            mEvent.Color = "#51B749";
        }
        setBtnColor(Utility.standardColor(mEvent.Color));

        btnColor.setOnClickListener(v -> {
            // The picker returns both forms: the hex string is stored on the event, and the int is
            // used to draw the swatch.
            DialogColorPicker.newInstance(DialogColorPicker.palletEvent).setOnChangeColorListener((colorHex, colorInt) -> {
                setBtnColor(colorInt);
                mEvent.Color = colorHex;
            }).show(getSupportFragmentManager(), "");
        });
        //endregion

        //region - owner
        chipsViewOwners = findViewById(R.id.chipsViewOwners);
        // An event with no owner entries at all gets the current user as the default owner chip.
        // An event whose entries are all viewers gets none, and the placeholder stays visible.
        if (mEvent.owner.isEmpty()) {
            UserCurrent userCurrent = UserCurrent.getInstance();
            chipsViewOwners.addChips(new ChipsViewItem(userCurrent.usercode, userCurrent.name, "", ""));
            txtOwners.setVisibility(View.GONE);
        }
        for (Event.Event_owner eventOwner : mEvent.owner) {
            // Entries with mode false are owners and mode true are viewers, the same split
            // saveEvent writes back.
            if (!eventOwner.mode) {
                chipsViewOwners.addChips(new ChipsViewItem(eventOwner.user_code, eventOwner.username, "", ""));
                txtOwners.setVisibility(View.GONE);
            }
        }

        // The duplicate check below compares each picked user_code with the Id of the chips in
        // this list, and skips users who are already shown.
        List<ChipsViewItem> selectedItemsOwner = chipsViewOwners.getSelectedItems();
        View.OnClickListener rootOwnerClick = v -> {
            UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect).setListener(result -> {
                for (User r : result) {
                    boolean isFind = false;
                    for (ChipsViewItem cv : selectedItemsOwner) {
                        if (r.user_code.equals(cv.Id)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        chipsViewOwners.addChips(new ChipsViewItem(r.user_code, r.name, r.picture, String.valueOf(r.cust_code)));
                    }
                }
            }).show(getSupportFragmentManager(), "");
        };

        txtOwners.setOnClickListener(rootOwnerClick);
        chipsViewOwners.setOnClickListener(rootOwnerClick);

        // Shows the placeholder text only while no owner chip is left, so the row stays tappable
        // after the last chip is removed.
        chipsViewOwners.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chip) {
                if (chipsViewOwners.getSelectedItems().isEmpty()) {
                    txtOwners.setVisibility(View.VISIBLE);
                } else {
                    txtOwners.setVisibility(View.GONE);
                }
            }

            @Override
            public void remove(ChipsViewItem chip) {
                if (chipsViewOwners.getSelectedItems().isEmpty()) {
                    txtOwners.setVisibility(View.VISIBLE);
                } else {
                    txtOwners.setVisibility(View.GONE);
                }
            }
        });
        //endregion

        //region - Viewers
        chipsViewViewers = findViewById(R.id.chipsViewViewers);

        // Viewer chips are tinted gray to set them apart from owner chips.
        chipsViewViewers.setChipsColor(Color.parseColor("#bbbbbb"));

        for (Event.Event_owner eventOwner : mEvent.owner) {
            if (eventOwner.mode) {
                chipsViewViewers.addChips(new ChipsViewItem(eventOwner.user_code, eventOwner.username, "", ""));
                txtViewers.setVisibility(View.GONE);
            }
        }

        // Same pick-and-skip-duplicates flow as the owners, writing into the viewer chips instead.
        List<ChipsViewItem> selectedItemsViewer = chipsViewViewers.getSelectedItems();
        View.OnClickListener rootViewerClick = v -> {
            UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect).setListener(result -> {
                for (User r : result) {
                    boolean isFind = false;
                    for (ChipsViewItem cv : selectedItemsViewer) {
                        if (r.user_code.equals(cv.Id)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        chipsViewViewers.addChips(new ChipsViewItem(r.user_code, r.name, r.picture, String.valueOf(r.cust_code)));
                    }
                }
            }).show(getSupportFragmentManager(), "");
        };

        txtViewers.setOnClickListener(rootViewerClick);
        chipsViewViewers.setOnClickListener(rootViewerClick);

        // Same placeholder toggling as the owner row.
        chipsViewViewers.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem chip) {
                if (chipsViewViewers.getSelectedItems().isEmpty()) {
                    txtViewers.setVisibility(View.VISIBLE);
                } else {
                    txtViewers.setVisibility(View.GONE);
                }
            }

            @Override
            public void remove(ChipsViewItem chip) {
                if (chipsViewViewers.getSelectedItems().isEmpty()) {
                    txtViewers.setVisibility(View.VISIBLE);
                } else {
                    txtViewers.setVisibility(View.GONE);
                }
            }
        });
        //endregion
    }


    /**
     * Copies the form into mEvent in order, validating as it goes. A failed date check returns
     * after the subject, comment, dates and all-day flag are already updated but before the owner
     * list is replaced.
     */
    private void saveEvent() {
        mEvent.Subject = txtSubject.getText().toString();
        if (mEvent.Subject.isEmpty()) {
            Utility.showToast(mActivity, getString(R.string.abc_please_enter_subject), 3000);
            return;
        }

        // Saved as plain text taken from the field, which onCreate filled from the HTML-rendered
        // comment.
        mEvent.Comment = txtDescription.getText().toString();

        mEvent.Date_start = mDateStart.getShortDate();
        mEvent.Time_start = mDateStart.getShortTime();

        mEvent.Date_end = mDateEnd.getShortDate();
        mEvent.Time_end = mDateEnd.getShortTime();

        mEvent.Date_start_en = "";
        mEvent.Date_end_en = "";

        mEvent.All_day = chkAllDay.isChecked();

        if (!checkDateDifferent()) {
            Utility.showToast(mActivity, getString(R.string.abc_end_date_greater_start_date), 3000);
            return;
        }

        // The list is rebuilt from scratch, owners first and then viewers, so removed chips drop
        // out and nothing from the original list is kept.
        mEvent.owner = new ArrayList<>();

        for (ChipsViewItem chipsViewItem : chipsViewOwners.getSelectedItems()) {
            Event.Event_owner eventOwner = new Event.Event_owner();
            eventOwner.mode = false;
            eventOwner.user_code = chipsViewItem.Id;
            eventOwner.username = chipsViewItem.Text;

            mEvent.owner.add(eventOwner);
        }

        for (ChipsViewItem chipsViewItem : chipsViewViewers.getSelectedItems()) {
            Event.Event_owner eventOwner = new Event.Event_owner();
            eventOwner.mode = true;
            eventOwner.user_code = chipsViewItem.Id;
            eventOwner.username = chipsViewItem.Text;

            mEvent.owner.add(eventOwner);
        }

        // The loading dialog is dismissed only on error; on success the activity finishes and
        // takes the dialog with it.
        DialogLoading loading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        loading.show(getSupportFragmentManager(), "");

        // Both callbacks switch to the UI thread before touching views, toasts or the activity
        // result.
        mWebService = Event.save(mActivity, mEvent, new Event.ActionCallback() {
            @Override
            public void success() {
                mActivity.runOnUiThread(() -> {
                    if (mEvent.Id != 0) {
                        AnalyticsUtility.setEvent(mActivity, "event", "Update");
                    } else {
                        AnalyticsUtility.setEvent(mActivity, "event", "Insert");
                    }
                    Intent intent = new Intent();
                    // The flag uses the same Id test as the Insert/Update analytics choice just
                    // above.
                    intent.putExtra(EXTRAS_EVENT_EDITED, mEvent.Id != 0);
                    mActivity.setResult(RESULT_OK, intent);
                    mActivity.finish();
                });
            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, error, 1000);
                    loading.dismiss();
                });
            }
        });
    }

    /**
     * Returns true when the end comes after the start. The dates are compared first, and the times
     * only when both fall on the same day.
     */
    private boolean checkDateDifferent() {
        boolean result = false;
        String lang = mDateStart.getLanguage();
        boolean allDay = chkAllDay.isChecked();

        // For the "fa" language the short date strings are compared as text. This orders correctly
        // only when the strings are fixed-width, e.g. "1402/05/09" sorts before "1402/05/10" at
        // the first differing digit.
        if (lang.equals("fa")) {
            if (mDateStart.getShortDate().compareTo(mDateEnd.getShortDate()) < 0) {
                return true;
            } else if (mDateEnd.getShortDate().compareTo(mDateStart.getShortDate()) < 0) {
                return false;
            }
        } else {
            // For other languages the short date strings are parsed into Date objects by
            // Utility.convertDate and compared as instants.
            Date dStart = Utility.convertDate(mDateStart.getShortDate());
            Date dEnd = Utility.convertDate(mDateEnd.getShortDate());
            if (dStart.compareTo(dEnd) < 0) {
                return true;
            } else if (dEnd.compareTo(dStart) < 0) {
                return false;
            }
        }

        // On the same date, an all-day event always passes. Otherwise the start time must be
        // strictly earlier as text, e.g. "09:30" before "10:00" passes, while equal times fail.
        if (allDay) {
            result = true;
        } else {
            if (mDateStart.getShortTime().compareTo(mDateEnd.getShortTime()) < 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Drawing the icon and its background in the same color gives a solid rounded swatch: a 30px
     * icon with 20px padding and 20px corner radii.
     */
    private void setBtnColor(int colorInt) {
        btnColor.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(colorInt));
            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(colorInt));
            iconicsDrawable.setSizeXPx(30);
            iconicsDrawable.setSizeYPx(30);
            iconicsDrawable.setPaddingPx(20);
            iconicsDrawable.setRoundedCornerRyPx(20);
            iconicsDrawable.setRoundedCornerRxPx(20);
            return null;
        }));
    }

    /**
     * Builds "start" or "end", the short date, and, unless the all-day box is checked at the
     * moment of the call, the hour label and short time. This is why the checkbox listener can
     * simply call it again.
     */
    private void showDateTimeStr(boolean isEnd, DateTimeUtility.DateTimeObj date) {
        String str = "";
        if (!isEnd) {
            str = getString(R.string.abc_start) + " " + date.getShortDate() + (chkAllDay.isChecked() ? "" : " " + getString(R.string.abc_hour) + " " + date.getShortTime());
            FontFace.instance.setFont(txtStartDate, str);
        } else {
            str = getString(R.string.abc_end) + " " + date.getShortDate() + (chkAllDay.isChecked() ? "" : " " + getString(R.string.abc_hour) + " " + date.getShortTime());
            FontFace.instance.setFont(txtEndDate, str);
        }
    }

    /**
     * Tints a row's leading icon a fixed gray.
     */
    private void setIcon(int imgViewId, IIcon icon) {
        ImageView imgView = findViewById(imgViewId);
        int color = Color.parseColor("#999999");
        imgView.setImageDrawable(new IconicsDrawable(mContext, icon).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(color));
            return null;
        }));
    }

    /**
     * Only a successful customer pick is handled; it relinks the event to that customer with Link
     * 1 and its id, replacing any earlier link.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER) {//customer
                // With RESULT_OK the search activity is expected to return data; a missing
                // customer extra leaves the form unchanged.
                Customer customer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
                if (customer != null) {
                    FontFace.instance.setFont(txtCustomer, customer.name);
                    txtCustomer.setTextColor(Color.BLACK);
                    mEvent.cus_name = customer.name;
                    mEvent.Link_id = String.valueOf(customer.id);
                    mEvent.Link = 1;
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the return from the customer search, so the keyboard
        // stays hidden there too.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request from the last save attempt when one was started; nothing happens if
        // saveEvent never ran.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }
}
