package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Dashboard.Block;
import com.zenrobex.crm.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The e-mail and SMS tests: signed in as master; the steps they share. */
public abstract class MailTestCase extends CrmTestCase {

	@Before
	public void signInMaster() {
		signIn("master");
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

	/** Switches the dashboard block on, as the block manage screen does (the e-mail and SMS blocks start off). */
	public static void enableBlock(String code) {
		for (Block block : Block.select(RuntimeEnvironment.getApplication(), false))
			if (block.getCode().equals(code))
				Block.enable(RuntimeEnvironment.getApplication(), block.getId(), true);
	}

	/** Fills the server's senders table up to 15 rows, more than the screen shows (a list that fits loads "more" on its
	 * first layout). */
	protected static void fifteenSenders(String table) {
		JsonArray rows = server.store().table(table);
		while (rows.size() < 15) {
			JsonObject copy = rows.get(0).getAsJsonObject().deepCopy();
			copy.addProperty("id", server.store().nextId(table, "id"));
			rows.add(copy);
		}
	}

	/** Long-presses the row showing the text and picks entry i of its menu (edit, delete, duplicate, default). */
	protected static void menu(RecyclerView list, String text, int i) {
		longPress(row(list, text).findViewById(R.id.layout), i);
	}

	/** Runs the add/edit screen the senders list started for a result (left on the list for save). */
	protected static <T extends Activity> T edit(Activity list, Class<T> screen) {
		return Robolectric.buildActivity(screen, shadowOf(list).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Taps OK on the add/edit screen, then hands its result back to the senders list and waits for the reload it starts. */
	protected static void save(Activity list, Activity sender) {
		sender.findViewById(R.id.btnOk).performClick();
		waitFor(sender::isFinishing);
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
				shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
		reloaded(list.getWindow().getDecorView());
	}

	/** Waits until the list under root has the server's answer (its refresh spinner stopped): a reload answered late
	 * would replace a later one's rows. */
	protected static void reloaded(View root) {
		waitFor(() -> !((SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
	}
}
