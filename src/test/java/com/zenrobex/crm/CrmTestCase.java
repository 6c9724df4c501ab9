package com.zenrobex.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import crmserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the CRM server stand-in in-process, the host side as Android provides it, a signed-in user; the screen, view and dialog lookups the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class CrmTestCase {
	protected static CrmServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Android provides DESEDE/ECB/PKCS7Padding (CryptService); a plain JDK needs BouncyCastle for it
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		server = CrmServer.start(0);
		// the outside addresses the code names point at the stand-in
		System.setProperty("crm.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("crm.server");
	}

	@Before
	public void resetUser() {
		// UserCurrent is a static singleton: reload it from this test's (fresh) preferences
		UserCurrent.getInstance().getUser();
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Forgets the screens started so far (Robolectric keeps every started intent in one list, newest first out). */
	protected static void forgetStartedScreens() {
		while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** Signs in as the given user through RVCRM_01_01, as the login screen does. */
	protected static UserCurrent signIn(String usercode) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UserCurrent user = UserCurrent.getInstance();
		user.serverURL = server.url();
		user.domain = "demo";
		user.usercode = usercode;
		user.password = "1234";
		final boolean[] done = {false};
		UserCurrent.login(activity, user, new UserCurrent.LoginCallback() {
			@Override
			public void success(UserCurrent u) {
				done[0] = true;
			}

			@Override
			public void error(String message) {
				throw new AssertionError(message);
			}
		});
		waitFor(() -> done[0]);
		// the login screen's success starts the dashboard; the test starts from an empty list of started screens
		forgetStartedScreens();
		return user;
	}

	/** The dashboard of the user, signed in (demo or not); the screens it started are forgotten. */
	protected static MainActivity dashboard(String usercode, boolean demo) {
		signIn(usercode).setIsDemo(demo);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		forgetStartedScreens();
		return main;
	}

	// ---- started screens (Robolectric keeps one list for all activities)

	/** The screen started last and not yet taken, once there is one. */
	protected static Intent next() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen started last and not yet taken, which must be of the given class. */
	protected static Intent next(Class<?> expected) {
		Intent next = next();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Picks a drawer item as a tap on it does. */
	protected static void drawer(Activity activity, int menuId) {
		((CustomNavigationView) activity.findViewById(R.id.navigateItems)).selectNavigationItem(menuId, true);
	}

	// ---- views

	/** The views of the class under root (root included), in tree order. */
	protected static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The first view of the class under root (root included), or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The text with the Persian digits (as FontFace shows digits to Persian users) turned into Latin ones. */
	protected static String latin(String text) {
		StringBuilder latin = new StringBuilder(text);
		for (int i = 0; i < latin.length(); i++)
			if (latin.charAt(i) >= '۰' && latin.charAt(i) <= '۹')
				latin.setCharAt(i, (char) ('0' + latin.charAt(i) - '۰'));
		return latin.toString();
	}

	/** The first TextView under root whose text, digits read as Latin ones, passes the test; or null. */
	private static TextView textView(View root, Predicate<String> shown) {
		for (TextView view : all(root, TextView.class))
			if (shown.test(latin(view.getText().toString())))
				return view;
		return null;
	}

	/** The TextView under root showing exactly the text (digits compared whatever script they are shown in), or null. */
	protected static TextView textView(View root, String text) {
		return textView(root, latin(text)::equals);
	}

	/** True when a TextView under root shows exactly the text (digits in either script). */
	protected static boolean shows(View root, String text) {
		return textView(root, text) != null;
	}

	/** True when a TextView under root shows the text within its own (digits in either script). */
	protected static boolean showsPart(View root, String text) {
		return textView(root, s -> s.contains(latin(text))) != null;
	}

	/** The text of the TextView with the id under root. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with the id on the screen. */
	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Types into the text box of the labelled field (a layout holding R.id.editText). */
	protected static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field).findViewById(R.id.editText)).setText(text);
	}

	// ---- lists

	/** The screen's list. */
	protected static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycleView);
	}

	/** The list of the fragment the screen's container shows now (a replaced one may still be fading out), once its view is there. */
	protected static RecyclerView shownList(Activity activity) {
		FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
		waitFor(() -> manager.findFragmentById(R.id.container).getView() != null);
		return manager.findFragmentById(R.id.container).getView().findViewById(R.id.recycleView);
	}

	/** The row (direct child of the list) with a TextView whose text, digits read as Latin ones, passes the test; or null. */
	protected static View row(RecyclerView list, Predicate<String> shown) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (textView(list.getChildAt(i), shown) != null)
				return list.getChildAt(i);
		return null;
	}

	/** The row showing the text within a TextView's own (digits in either script), once the list has bound it. */
	protected static View row(RecyclerView list, String text) {
		View[] found = new View[1];
		waitFor(() -> (found[0] = row(list, s -> s.contains(latin(text)))) != null);
		return found[0];
	}

	/** The row of the adapter position, scrolled into view. */
	protected static View at(RecyclerView list, int position) {
		View[] view = new View[1];
		waitFor(() -> {
			list.scrollToPosition(position);
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
			view[0] = holder == null ? null : holder.itemView;
			return view[0] != null;
		});
		return view[0];
	}

	/** The texts (view textId) of the rows, after a layout pass. */
	protected static List<String> names(RecyclerView list, int textId) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 4000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return names;
	}

	/** The row whose view textId reads the name, after a layout pass. */
	protected static View row(RecyclerView list, int textId, String name) {
		int i = names(list, textId).indexOf(name);
		if (i < 0)
			throw new AssertionError("no row " + name + " in " + names(list, textId));
		return list.getChildAt(i);
	}

	// ---- dialogs, menus and fragments

	/** The dialog shown last, once it is one of the class and showing. */
	protected static <T extends Dialog> T dialog(Class<T> type) {
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** The dialog shown last, once it is showing. */
	protected static Dialog dialog() {
		return dialog(Dialog.class);
	}

	/** The alert shown last, once it is showing. */
	protected static AlertDialog alert() {
		return dialog(AlertDialog.class);
	}

	/** The alert shown last, once it is showing with the message. */
	protected static AlertDialog alert(String message) {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView shown = d == null ? null : d.findViewById(android.R.id.message);
			return d != null && d.isShowing() && shown != null && message.equals(shown.getText().toString());
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps row i of the list dialog shown last (Utility.createDialog and the like, either AlertDialog). */
	protected static void pick(int i) {
		ListView list = choices();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of the list dialog shown last that reads text. */
	protected static void pick(String text) {
		ListView list = choices();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
				pick(i);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	/** The list of the list dialog shown last, once it is showing. */
	private static ListView choices() {
		waitFor(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
	}

	/** Long-presses the view and taps row i of the menu dialog it opens. */
	protected static void longPress(View view, int i) {
		Dialog before = ShadowDialog.getLatestDialog();
		view.performLongClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		pick(i);
	}

	/** Types into the name dialog shown last (null: nothing to type) and confirms it. */
	protected static void answer(String text) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& (text == null || find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null)
			find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the item with this title of the shown androidx popup menu (a list in a popup window). */
	protected static void popupItem(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = find(popup.getContentView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The first fragment of the class under the manager (nested ones included), or null. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) {
		for (Fragment f : manager.getFragments()) {
			if (cls.isInstance(f))
				return (T) f;
			T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), cls) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}
}
