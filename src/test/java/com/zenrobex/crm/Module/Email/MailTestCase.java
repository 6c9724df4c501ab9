package com.zenrobex.crm.Module.Email;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Dashboard.Block;
import com.zenrobex.crm.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The e-mail and SMS job tests: signed in as master, started screens forgotten; view lookups they share. */
public abstract class MailTestCase extends CrmTestCase {

	@Before
	public void signInMaster() {
		signIn("master");
		forgetStartedScreens();
	}

	/** The next screen started from anywhere, which must be of the given class. */
	public static Intent next(Class<?> expected) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The laid-out row of the list that shows the text, once it is there. */
	public static View row(RecyclerView list, String text) {
		View[] found = new View[1];
		waitFor(() -> (found[0] = find(list, text)) != null);
		return found[0];
	}

	static View find(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text))
				return list.getChildAt(i);
		return null;
	}

	/** True when a TextView under root shows the text (digits as FontFace shows them, Persian or not). */
	public static boolean shows(View root, String text) {
		if (root instanceof TextView && latinDigits(((TextView) root).getText().toString()).contains(text))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	static String latinDigits(String text) {
		StringBuilder latin = new StringBuilder(text);
		for (int i = 0; i < latin.length(); i++)
			if (latin.charAt(i) >= '۰' && latin.charAt(i) <= '۹')
				latin.setCharAt(i, (char) ('0' + latin.charAt(i) - '۰'));
		return latin.toString();
	}

	/** Picks entry i of the list dialog shown last (Utility.createDialog). */
	public static void pick(int i) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, i, i);
		waitFor(() -> true);
	}

	/** Taps the field that opens a list dialog and picks entry i, tapping again while the list has not come yet. */
	public static void choose(View field, int i) {
		waitFor(() -> {
			Dialog before = ShadowDialog.getLatestDialog();
			field.performClick();
			waitFor(() -> true);
			Dialog shown = ShadowDialog.getLatestDialog();
			if (shown == before || !(shown instanceof AlertDialog))
				return false;
			if (((AlertDialog) shown).getListView().getAdapter().getCount() > i)
				return true;
			shown.dismiss();
			return false;
		});
		pick(i);
	}

	/** Picks the mail type row of the type dialog that the sender screen opens. */
	public static void chooseType(AppCompatActivity sender, int i) {
		waitFor(() -> fragment(sender.getSupportFragmentManager(), EmailSenderSelectTypeDialog.class) != null
				&& fragment(sender.getSupportFragmentManager(), EmailSenderSelectTypeDialog.class).getView() != null);
		ListView types = fragment(sender.getSupportFragmentManager(), EmailSenderSelectTypeDialog.class).getView().findViewById(R.id.lvEmailType);
		types.getAdapter().getView(i, null, types).performClick();
		waitFor(() -> true);
	}

	/** The first view of the class under root. */
	public static <T> T child(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = child(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The dialog shown last, once it is showing. */
	public static Dialog dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Switches the dashboard block on, as the block manage screen does (the e-mail and SMS blocks start off). */
	public static void enableBlock(String code) {
		for (Block block : Block.select(RuntimeEnvironment.getApplication(), false))
			if (block.getCode().equals(code))
				Block.enable(RuntimeEnvironment.getApplication(), block.getId(), true);
	}

	/** The first fragment of the class under the manager (nested ones included), or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) {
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
