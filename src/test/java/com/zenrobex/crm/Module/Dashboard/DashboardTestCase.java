package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Base of the dashboard and report tests: screen helpers. */
public abstract class DashboardTestCase extends CrmTestCase {

	/** The dashboard of the signed-in demo user (the block table seeded as after a demo sign-in). */
	public static MainActivity open() {
		signIn("master");
		UserCurrent.getInstance().setIsDemo(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		forgetStartedScreens();
		return main;
	}

	/** The block fragments added to the dashboard (dividers left out). */
	public static List<Fragment> blocks(AppCompatActivity main) {
		List<Fragment> list = new ArrayList<>();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (!(f instanceof MainActivity.LineFragment) && f.getId() == R.id.container && f.isAdded())
				list.add(f);
		return list;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T block(AppCompatActivity main, Class<T> cls) {
		for (Fragment f : blocks(main))
			if (cls.isInstance(f) && f.getView() != null && f.getView().getParent() != null)
				return (T) f;
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}

	/** The classes of the block fragments whose views the container shows, in order. */
	public static List<Class<?>> shown(AppCompatActivity main) {
		ViewGroup container = main.findViewById(R.id.container);
		List<Class<?>> list = new ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++)
			for (Fragment f : blocks(main))
				if (f.getView() == container.getChildAt(i))
					list.add(f.getClass());
		return list;
	}

	/** The block's strip of cards once the server's items replaced the placeholders. */
	public static RecyclerView strip(Fragment block) {
		RecyclerView list = block.getView().findViewById(R.id.recyclerView);
		waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.txtTitle).getVisibility() == View.VISIBLE);
		return list;
	}

	/** The list row (direct child of the RecyclerView) showing the text, or null. */
	public static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text))
				return list.getChildAt(i);
		return null;
	}

	/** The row of the adapter position, scrolled into view. */
	public static View at(RecyclerView list, int position) {
		list.scrollToPosition(position);
		waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Waits for the report list row showing the text in the activity's container and taps it. */
	public static void tapReport(AppCompatActivity activity, String name) {
		View[] row = {null};
		waitFor(() -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
			return f != null && f.getView() != null
					&& (row[0] = row(f.getView().findViewById(R.id.recycleView), name)) != null;
		});
		row[0].findViewById(R.id.layout).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	public static boolean shows(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The next started activity, which must be of the given class. */
	public static Intent started(Activity from, Class<?> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " was not started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Taps the item with this title of the shown androidx popup menu (a list in a popup window). */
	public static void popupItem(String title) {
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

	/** Taps the row of the shown list dialog. */
	public static void pick(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
				: ((android.app.AlertDialog) dialog).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of the shown list dialog that reads text. */
	public static void pick(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
				: ((android.app.AlertDialog) dialog).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
				pick(i);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	public static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
