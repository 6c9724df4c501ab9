/*
 * Tests ActivityAreaSelectActivity in three modes: managing the area tree from settings, choosing
 * several areas for the customer form, and choosing one for the customer filter. The build helper
 * starts the screen with a mode, an optional preselection and the key "7", which a one-choice
 * result sends back. The tests read rows through names and row on the shown list, add and delete
 * through the dialogs that answer fills in, and check ActivityAreaLocal for what was stored under
 * parent code "1". One test also recreates the screen to show that the level being shown survives.
 */
package com.zenrobex.crm.Module.ActivityArea;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Activity areas: many picks (customer form), one pick (customer filter), managing from Settings. */
public class ActivityAreaSelectActivityTest extends CrmTestCase {

	static ActivityAreaSelectActivity open(int mode, Serializable selected) {
		return build(mode, selected).get();
	}

	/**
	 * A null preselection leaves the extra out. The key "7" is echoed back in a one-choice result.
	 */
	static ActivityController<ActivityAreaSelectActivity> build(int mode, Serializable selected) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAreaSelectActivity.class);
		intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, mode);
		if (selected != null)
			intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY, selected);
		intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY, "7");
		return Robolectric.buildActivity(ActivityAreaSelectActivity.class, intent).setup();
	}

	@Test
	public void manageFromSettingsAddsUnderALevelAndDeletes() {
		signIn("master");
		ActivityAreaSelectActivity activity = open(ActivityAreaSelectActivity.MODE_MANAGE, null);
		// The top level shows four areas.
		waitFor(() -> names(shownList(activity), R.id.txtActivityName).size() == 4);

		// This row's open button moves the list down to that area's children.
		row(shownList(activity), R.id.txtActivityName, "فناوری اطلاعات").findViewById(R.id.openUnderActivity).performClick();
		waitFor(() -> names(shownList(activity), R.id.txtActivityName).contains("نرم‌افزار"));
		activity.findViewById(R.id.fab).performClick();
		answer("شبکه");
		waitFor(() -> names(shownList(activity), R.id.txtActivityName).contains("شبکه"));
		// Parent code "1" now has three children in local storage. After the delete below it has
		// two, so two were there before the add.
		assertEquals(3, ActivityAreaLocal.select(activity, "1").size());

		// A long press asks to delete, and answer(null) confirms.
		longPress(row(shownList(activity), R.id.txtActivityName, "شبکه").findViewById(R.id.txtActivityName), 0);
		answer(null);
		waitFor(() -> !names(shownList(activity), R.id.txtActivityName).contains("شبکه"));
		assertEquals(2, ActivityAreaLocal.select(activity, "1").size());
		// The delete success text appears in the main layout.
		waitFor(() -> shows(activity.findViewById(R.id.mainLayout), activity.getString(R.string.abc_delete_success)));
	}

	@Test
	public void aRecreatedScreenAddsUnderTheLevelItShows() {
		signIn("master");
		ActivityController<ActivityAreaSelectActivity> controller = build(ActivityAreaSelectActivity.MODE_MANAGE, null);
		waitFor(() -> names(shownList(controller.get()), R.id.txtActivityName).contains("فناوری اطلاعات"));
		row(shownList(controller.get()), R.id.txtActivityName, "فناوری اطلاعات").findViewById(R.id.openUnderActivity).performClick();
		waitFor(() -> names(shownList(controller.get()), R.id.txtActivityName).contains("نرم‌افزار"));

		// turned, the screen shows the same level; a new area goes there
		ActivityAreaSelectActivity activity = controller.recreate().get();
		activity.findViewById(R.id.fab).performClick();
		answer("امنیت");
		waitFor(() -> names(shownList(activity), R.id.txtActivityName).contains("امنیت"));
		assertEquals(3, ActivityAreaLocal.select(activity, "1").size());
		longPress(row(shownList(activity), R.id.txtActivityName, "امنیت").findViewById(R.id.txtActivityName), 0);
		answer(null);
		waitFor(() -> ActivityAreaLocal.select(activity, "1").size() == 2);
	}

	@Test
	public void withoutTheManageRightTheScreenSaysSoAndCloses() {
		signIn("sara");
		ActivityAreaSelectActivity activity = open(ActivityAreaSelectActivity.MODE_MANAGE, null);
		String noAccess = activity.getString(R.string.abc_access_invalid_section);
		alert(noAccess).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tapping OK on the no-access alert finishes the screen.
		waitFor(activity::isFinishing);
	}

	@Test
	public void customerFormPicksManyAndFilterPicksOne() {
		signIn("master");
		LinkedList<ActivityArea> selected = new LinkedList<>();
		ActivityArea trade = new ActivityArea();
		trade.code = "2";
		trade.name = "بازرگانی";
		selected.add(trade);
		// One area (code "2") is preselected, and tapping another row adds a second chip.
		ActivityAreaSelectActivity many = open(ActivityAreaSelectActivity.MODE_MULTI_SELECT, selected);
		waitFor(() -> names(shownList(many), R.id.txtActivityName).contains("خدمات"));
		row(shownList(many), R.id.txtActivityName, "خدمات").findViewById(R.id.txtActivityName).performClick();
		assertEquals(2, ((ChipsView) many.findViewById(R.id.chipsView)).getSelectedItems().size());
		// The icon returns the chosen areas as a list of two.
		many.findViewById(R.id.imgIcon).performClick();
		@SuppressWarnings("unchecked")
		ArrayList<ActivityArea> picked = (ArrayList<ActivityArea>) shadowOf(many).getResultIntent()
				.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY);
		assertEquals(2, picked.size());
		// The order of the two is not fixed, so the one whose code is not "2" is taken, and it
		// must be "6".
		assertEquals("6", picked.get(0).code.equals("2") ? picked.get(1).code : picked.get(0).code);

		ActivityAreaSelectActivity one = open(ActivityAreaSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> names(shownList(one), R.id.txtActivityName).contains("تولیدی"));
		// The add button is hidden in one-choice mode.
		assertFalse(one.findViewById(R.id.fab).isShown());
		row(shownList(one), R.id.txtActivityName, "تولیدی").findViewById(R.id.txtActivityName).performClick();
		// One tap ends the choice: RESULT_OK, the tapped area with code "3", and the key "7" given
		// at start.
		Intent result = shadowOf(one).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
		assertEquals("3", ((ActivityArea) result.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY)).code);
		assertEquals("7", result.getStringExtra(ActivityAreaSelectActivity.EXTRA_KEY));
	}
}
