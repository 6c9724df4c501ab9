/*
 * Tests the dashboard's navigation drawer and the settings screen: the header texts and profile
 * image, every drawer entry's started screen, the demo web link saved on the server, and sign-out
 * clearing local and server state. It also covers stored settings, a recycled settings row and the
 * switch to English. The click helper finds a row by its txtTitle among the list's current child
 * views, so the tall screen qualifier and the forced layout in settingRows exist to make those
 * children exist. Each tap is read back through next, as the intent it started.
 */
package com.zenrobex.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.Module.Account.LoginWithUsernameActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.zenrobex.crm.Module.Cartable.CartableActivity;
import com.zenrobex.crm.Module.Customer.CustomerActivity;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Email.EmailListActivity;
import com.zenrobex.crm.Module.Email.EmailSenderListActivity;
import com.zenrobex.crm.Module.Event.EventActivity;
import com.zenrobex.crm.Module.Feedback.FeedBackActivity;
import com.zenrobex.crm.Module.Form.FormActivity;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.Module.Report.ReportActivity;
import com.zenrobex.crm.Module.Sms.SmsListActivity;
import com.zenrobex.crm.Module.Sms.SmsSenderListActivity;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.Module.User.UserActivity;
import com.zenrobex.crm.Module.User.UserLocal;
import com.zenrobex.crm.Module.Workflow.WorkflowShowActivity;
import com.zenrobex.crm.Service.DateTimeUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The drawer (header, items, sign-out) and the settings screen. */
@Config(qualifiers = "w400dp-h1600dp")
public class DrawerSettingTest extends CrmTestCase {

	/** Clicks the row whose title is the text (drawer items, setting rows). */
	private static void click(ViewGroup list, String text) {
		// Only child views that exist are searched, so a row scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.txtTitle);
			if (title != null && title.getText().toString().equals(text)) {
				// The click goes to the row's inner view with id layout when there is one,
				// otherwise to the row itself.
				View row = list.getChildAt(i);
				(row.findViewById(R.id.layout) != null ? row.findViewById(R.id.layout) : row).performClick();
				return;
			}
		}
		// Reached only when no child shows the title, which fails the test with the missing text.
		fail("no row " + text);
	}

	/**
	 * Taps the drawer entry whose title is the given string resource and returns the intent that
	 * tap started.
	 */
	private static Intent drawerItem(Activity main, int text) {
		click(main.findViewById(R.id.navigateItems), main.getString(text));
		return next();
	}

	@Test
	public void headerAndEveryDrawerItemOpenTheirScreens() {
		Activity main = dashboard("master", true);
		assertEquals("Demo Master", ((TextView) main.findViewById(R.id.txtUsername)).getText().toString());
		assertEquals(UserCurrent.getInstance().companyName, ((TextView) main.findViewById(R.id.txtUserDetail)).getText().toString());
		main.findViewById(R.id.imgProfile).performClick();
		Intent card = next(CustomerInfoActivity.class);
		// The profile image opens the customer card with id 1 for the signed-in user.
		assertEquals(1, card.getIntExtra("id", 0));

		// A LinkedHashMap keeps insertion order, so the entries are tapped in a fixed order.
		// People and companies both lead to CustomerActivity; they differ only by the extra
		// checked below.
		Map<Integer, Class<?>> items = new LinkedHashMap<>();
		items.put(R.string.abc_cartable, CartableActivity.class);
		items.put(R.string.abc_people, CustomerActivity.class);
		items.put(R.string.abc_companies, CustomerActivity.class);
		items.put(R.string.abc_forms, FormActivity.class);
		items.put(R.string.abc_workflow, WorkflowShowActivity.class);
		items.put(R.string.abc_email, EmailListActivity.class);
		items.put(R.string.abc_sms, SmsListActivity.class);
		items.put(R.string.abc_events, EventActivity.class);
		items.put(R.string.abc_employees, UserActivity.class);
		items.put(R.string.abc_reports, ReportActivity.class);
		items.put(R.string.abc_setting, SettingActivity.class);
		items.put(R.string.abc_feedback, FeedBackActivity.class);
		for (Map.Entry<Integer, Class<?>> item : items.entrySet()) {
			Intent intent = drawerItem(main, item.getKey());
			// The intent carries a ComponentName, so the class names are compared.
			assertEquals(item.getValue().getName(), intent.getComponent().getClassName());
			// declared in the manifest, so the system can start it
			assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		}
		// Only the companies entry sets isCompany to true.
		assertTrue(drawerItem(main, R.string.abc_companies).getBooleanExtra("isCompany", false));
		// Help and support opens a viewer intent, and the web-version purchase entry opens an http
		// link.
		assertTrue(drawerItem(main, R.string.abc_help_support).getAction().equals(Intent.ACTION_VIEW));
		assertTrue(drawerItem(main, R.string.abc_buy_web_version).getData().toString().startsWith("http://"));
	}

	@Test
	public void webVersionOfADemoUserOpensTheShortLink() {
		Activity main = dashboard("master", true);
		Intent browser = drawerItem(main, R.string.abc_view_web_version);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The demo user's link is the server URL plus "s/" plus a code, and it equals the webUrl
		// saved in UserCurrent.
		assertTrue(browser.getData().toString().startsWith(server.url() + "s/"));
		assertEquals(browser.getData().toString(), UserCurrent.getInstance().webUrl);
		String code = browser.getData().getLastPathSegment();
		// The code from the link's last segment maps, in the server's shortUrls records, to the
		// demo page with ud set to the user code.
		assertEquals(server.url() + "pages/demo?ud=master", server.store().find("shortUrls", "code", code).get("longUrl").getAsString());
	}

	@Test
	public void signOutFromTheDrawerClearsTheUserAndOpensTheLogin() {
		Activity main = dashboard("sara", false);
		// Kept before sign-out, because sign-out clears it and the server's session record is
		// looked up by it afterwards.
		String loginId = UserCurrent.getInstance().loginId;
		User cached = new User();
		cached.user_code = "sara";
		// Puts one user in the local user table so the test can show that sign-out empties it.
		UserLocal.insertAll(main, Collections.singletonList(cached));
		click(main.findViewById(R.id.navigateItems), main.getString(R.string.abc_sign_out));
		// Sign-out asks for confirmation first; the positive button goes ahead.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		next(LoginWithUsernameActivity.class);
		assertEquals("", UserCurrent.getInstance().getUser().loginId);
		assertEquals("", UserCurrent.getInstance().name);
		assertTrue(UserLocal.selectAll(main).isEmpty());
		// The server's session may be marked inactive after the login screen has started, so this
		// waits instead of asserting at once.
		waitFor(() -> !server.store().find("sessions", "loginId", loginId).get("active").getAsBoolean());
	}

	/**
	 * A RecyclerView creates child rows only after measure and layout. An 800 by 5000 pixel pass
	 * makes every setting row a child that click can find, and calling it again before each click
	 * picks up rows bound since.
	 */
	private static RecyclerView settingRows(Activity setting) {
		RecyclerView rows = setting.findViewById(R.id.recycleView);
		rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 800, 5000);
		return rows;
	}

	/** Clicks a setting row that opens a choice list and picks the entry with the label. */
	private static void choose(Activity setting, int row, String label) {
		// Taps the row, then picks the label in the choice list that opens.
		click(settingRows(setting), setting.getString(row));
		pick(label);
	}

	@Test
	public void settingsAreStoredAndTheRowsOpenTheirScreens() {
		signIn("sara");
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Index 1 picks a zone other than the list's first entry.
		DateTimeUtility.TimeZoneObj zone = DateTimeUtility.getTimeZoneMini().get(1);
		choose(setting, R.string.abc_time_zone, zone.Title);
		choose(setting, R.string.abc_save_location_when_reg_info, setting.getString(R.string.abc_never));
		// One tap on the daylight saving row must leave summer time on, as asserted below.
		click(settingRows(setting), setting.getString(R.string.abc_daylight_saving_time));
		// Read before the tap so the stored value can be checked as its opposite.
		boolean notify = UserCurrent.getInstance().receiveNotification;
		click(settingRows(setting), setting.getString(R.string.abc_receive_notification));
		UserCurrent stored = UserCurrent.getInstance().getUser();
		// A chosen zone is stored twice: its Value in localTime and its Title in localTimeId.
		assertEquals(zone.Value, stored.localTime);
		assertEquals(zone.Title, stored.localTimeId);
		assertEquals(UserCurrent.SaveLocationType.never, stored.saveLocation);
		assertTrue(stored.summerTime);
		assertEquals(!notify, stored.receiveNotification);

		Map<Integer, Class<?>> links = new LinkedHashMap<>();
		links.put(R.string.abc_group, GroupSelectActivity.class);
		links.put(R.string.abc_Activity_area, ActivityAreaSelectActivity.class);
		links.put(R.string.abc_email_sender, EmailSenderListActivity.class);
		links.put(R.string.abc_sms_sender_list, SmsSenderListActivity.class);
		// Each link row starts its own screen, which next checks by class.
		for (Map.Entry<Integer, Class<?>> link : links.entrySet()) {
			click(settingRows(setting), setting.getString(link.getKey()));
			next(link.getValue());
		}
		// leaving after a change restarts the dashboard
		setting.findViewById(R.id.btnClose).performClick();
		Intent main = next(MainActivity.class);
		// The restarted dashboard is started with IS_FIRST_START_ACTIVITY set to false.
		assertFalse(main.getBooleanExtra(MainActivity.IS_FIRST_START_ACTIVITY, true));
	}

	@Test
	public void aRowReusedForAnotherCheckBoxLeavesTheFirstSettingAlone() {
		signIn("sara");
		// Summer time off and notifications on are known starting values, so any write caused by
		// rebinding shows as a change.
		UserCurrent.getInstance().setSummerTime(false);
		UserCurrent.getInstance().setReceiveNotification(true);
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		RecyclerView rows = settingRows(setting);
		// the list scrolls the daylight saving row away and shows its view again for the notification row
		RecyclerView.Adapter adapter = rows.getAdapter();
		// One holder of row 8's view type is bound to position 8 (daylight saving) and then to
		// position 10 (notifications). Neither stored value may change, so a check listener left
		// over from the first binding must not fire on the second.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(8));
		adapter.bindViewHolder(holder, 8);
		adapter.bindViewHolder(holder, 10);
		assertFalse(UserCurrent.getInstance().getUser().summerTime);
		assertTrue(UserCurrent.getInstance().getUser().receiveNotification);
	}

	@Test
	public void languageEnglishTurnsTheScreensLeftToRight() {
		signIn("sara");
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The screens start right-to-left before the language is changed.
		assertEquals("rtl", setting.getString(R.string.direction));
		choose(setting, R.string.abc_language, setting.getString(R.string.abc_english));
		assertEquals("en", UserCurrent.getInstance().getUser().language);
		// Choosing a language finishes the settings screen, and the intent read next starts it
		// again.
		assertTrue(setting.isFinishing());
		// the screen starts again in English, keeping the change for the restart on leaving
		Activity english = Robolectric.buildActivity(SettingActivity.class, next()).setup().get();
		assertEquals("ltr", english.getString(R.string.direction));
		assertEquals(View.LAYOUT_DIRECTION_LTR, english.getResources().getConfiguration().getLayoutDirection());
		assertEquals(english.getString(R.string.abc_setting), ((TextView) english.findViewById(R.id.toolbar_title)).getText().toString());
		((SettingActivity) english).getOnBackPressedDispatcher().onBackPressed();
		next(MainActivity.class);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Dashboard", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
	}
}
