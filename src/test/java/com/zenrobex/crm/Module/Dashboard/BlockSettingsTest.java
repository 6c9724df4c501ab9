/*
 * Tests the dashboard block settings. BlockListActivity reorders, duplicates, deletes, enables and
 * disables blocks and tells MainActivity through its result whether to rebuild.
 * BlockManageActivity saves a block's mode, form or report choices into BlockConfig and
 * ReportFilterConditionLocal. After saving, a new MainActivity is built to check that the block
 * fragments use the stored settings. Drags are simulated with raw MotionEvents, so the handle's
 * touch path is exercised.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.MainActivity;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.google.gson.JsonObject;
import com.zenrobex.crm.Module.Dashboard.Blocks.CustomerBlockFragment;
import com.zenrobex.crm.Module.Dashboard.Blocks.ReportBlockFragment;
import com.zenrobex.crm.Module.Dashboard.Blocks.SmsBlockFragment;
import com.zenrobex.crm.Module.Form.FormSelectDialog;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.Module.Report.ReportFilterCondition;
import com.zenrobex.crm.Module.Report.ReportFilterConditionLocal;
import com.zenrobex.crm.Module.Report.ReportSelectActivity;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The block list, the mode/form block settings and the report block settings. */
public class BlockSettingsTest extends DashboardTestCase {
	/**
	 * The report title serves both to find the report in the picker and to check the block title.
	 */
	static final String AREAS = "مشتریان به تفکیک زمینه فعالیت";

	private static void touch(RecyclerView list, int action, float x, float y) {
		// Down time and event time are both now; the event is recycled after dispatch, and idling
		// runs what the touch posted.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Drags the row at from by its handle to below the next row, as a finger does. */
	private static void dragDown(RecyclerView list, int from) {
		View row = at(list, from), handle = row.findViewById(R.id.imgHelper);
		// The handle's centre in list coordinates is the row offset plus the handle offset.
		float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
		float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++)
			touch(list, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 1.2f * i / 10);
		touch(list, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f);
		// Two seconds of idling let the move animation finish before the order is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	private static String title(RecyclerView list, int position) {
		return text(at(list, position), R.id.txtTitle);
	}

	private static void menu(RecyclerView list, int position, int item) {
		// The popup item is found by its displayed string, not by id.
		at(list, position).findViewById(R.id.btnMenu).performClick();
		popupItem(string(item));
	}

	@Test
	public void blockListReordersDuplicatesTogglesOpensSettingsAndRebuildsTheDashboard() {
		MainActivity main = open();
		// closed without a change: no rebuild asked for
		main.findViewById(R.id.setting_button).performClick();
		BlockListActivity unchanged = Robolectric.buildActivity(BlockListActivity.class, next(BlockListActivity.class)).setup().get();
		unchanged.findViewById(R.id.btnClose).performClick();
		// Closing without a change returns RESULT_CANCELED, so the dashboard is not rebuilt.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

		main.findViewById(R.id.setting_button).performClick();
		Intent intent = next(BlockListActivity.class);
		BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class, intent).setup().get();
		RecyclerView rows = list.findViewById(R.id.recycleView);
		// Five blocks are laid out at the start.
		assertEquals(5, rows.getChildCount());
		String customers = string(R.string.abc_last_reg_customer), forms = string(R.string.abc_last_form);

		// drag the customer block below the form block
		dragDown(rows, 0);
		assertEquals(forms, title(rows, 0));
		assertEquals(customers, title(rows, 1));

		// duplicate the form block twice (each copy follows it), enable SMS, disable the report block
		menu(rows, 0, R.string.abc_duplicate);
		menu(rows, 0, R.string.abc_duplicate);
		// Two copies of the form block give 5 + 2 = 7 rows, the copies at positions 1 and 2.
		assertEquals(7, rows.getAdapter().getItemCount());
		assertEquals(forms, title(rows, 2));
		// a copy is no system block: it can be deleted
		menu(rows, 3, R.string.abc_duplicate);
		// The customer block, now at 3, gets its copy at 4, which is then deleted: 8 - 1 leaves 7.
		assertEquals(customers, title(rows, 4));
		menu(rows, 4, R.string.abc_delete);
		assertEquals(7, rows.getAdapter().getItemCount());
		menu(rows, 6, R.string.abc_enable);
		menu(rows, 5, R.string.abc_disable);

		// a block's settings item opens its settings screen; the stored order is the list's (the newer copy second)
		menu(rows, 1, R.string.abc_setting);
		Intent settings = next(BlockManageActivity.class);
		// The settings screen gets the block's id as EXTRA_BLOCK_ID, which must match the second
		// block in stored order.
		assertEquals(Block.select(list, false).get(1).getId(), settings.getIntExtra(BlockManageActivity.EXTRA_BLOCK_ID, 0));

		// closing reports the change; the dashboard is built again in the new order
		list.findViewById(R.id.btnClose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		ShadowLooper.idleMainLooper();
		// Three form blocks, then customers and SMS; the disabled report block is not built.
		assertEquals(Arrays.asList(FormBlockFragment.class, FormBlockFragment.class, FormBlockFragment.class, CustomerBlockFragment.class, SmsBlockFragment.class), shown(main));
	}

	private static BlockManageActivity settings(int blockId) {
		// The intent is explicit and carries only the block id, as the list's settings item sends
		// it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockManageActivity.class).putExtra(BlockManageActivity.EXTRA_BLOCK_ID, blockId);
		return Robolectric.buildActivity(BlockManageActivity.class, intent).setup().get();
	}

	private static String config(int blockId, String key) {
		// Scans the block's stored key/value pairs; returns null when the key is absent.
		for (BlockConfig c : BlockConfig.select(RuntimeEnvironment.getApplication(), blockId))
			if (c.getKey().equals(key))
				return c.getValue();
		return null;
	}

	/** Picks the mode row of a mode block's settings, OK; the result names the block and its title. */
	private static Intent chooseMode(int blockId, int position) {
		// position is the row in the mode list, e.g. 2 for the customer block stores "company".
		BlockManageActivity manage = settings(blockId);
		manage.findViewById(R.id.layout_select_mode).findViewById(R.id.txtValue).performClick();
		pick(position);
		manage.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		return shadowOf(manage).getResultIntent();
	}

	@Test
	public void modeAndFormBlockSettingsAreSavedAndShownByTheBlocks() {
		MainActivity main = open();
		Context ctx = RuntimeEnvironment.getApplication();
		// seeded ids: 1 customers, 2 form values, 3 e-mails, 5 SMS
		Intent result = chooseMode(1, 2);
		assertEquals(1, result.getIntExtra(BlockManageActivity.EXTRA_BLOCK_ID, 0));
		assertEquals(R.string.abc_last_reg_company, result.getIntExtra(BlockManageActivity.EXTRA_BLOCK_TITLE_RES, 0));
		assertEquals("company", config(1, "mode"));
		chooseMode(3, 1);
		assertEquals("today", config(3, "mode"));
		// A new mode also changes the block's stored title resource.
		assertEquals(R.string.abc_last_reg_new_send_email, Block.select(ctx, 3).getTitleRes());
		chooseMode(5, 1);
		assertEquals("today", config(5, "mode"));

		// the form block: a form from FormSelectDialog
		BlockManageActivity manage = settings(2);
		TextView form = manage.findViewById(R.id.layout_select_form).findViewById(R.id.txtValue);
		form.performClick();
		ShadowLooper.idleMainLooper();
		FormSelectDialog dialog = fragment(manage.getSupportFragmentManager(), FormSelectDialog.class);
		RecyclerView forms = dialog.getView().findViewById(R.id.recycleView);
		// The wait is for at least two rows, since the second form is picked.
		waitFor(() -> forms.getChildCount() > 1);
		String title = text(forms.getChildAt(1), R.id.txtTitle);
		forms.getChildAt(1).findViewById(R.id.layout).performClick();
		assertEquals(title, form.getText().toString());
		manage.findViewById(R.id.btnOk).performClick();
		String formId = config(2, "id");
		assertEquals(title, Block.select(ctx, 2).getTitle());
		// A chosen form gives the block a literal title, and the title resource drops to 0.
		assertEquals(0, Block.select(ctx, 2).getTitleRes());

		// the dashboard asks with the new settings: companies only, values of that form only
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		CustomerBlockFragment customers = block(again, CustomerBlockFragment.class);
		assertEquals(string(R.string.abc_last_reg_company), text(customers.getView(), R.id.txtTitle));
		RecyclerView cards = strip(customers);
		for (int i = 0; i < cards.getChildCount(); i++) {
			String name = text(cards.getChildAt(i), R.id.txtTitle);
			// Each card's title is looked up by name in the store and must be a company.
			assertTrue(name, Json.bool(server.store().find("customers", "name", name), "isCompany"));
		}
		FormBlockFragment values = block(again, FormBlockFragment.class);
		strip(values).getChildAt(0).performClick();
		// Tapping the first value opens FormViewActivity with the stored form id.
		assertEquals(formId, String.valueOf(next(FormViewActivity.class).getIntExtra("formId", 0)));
	}

	@Test
	public void reportBlockSettingsPickAReportAChartTypeAndFilterValues() {
		open();
		BlockManageActivity manage = settings(4);
		RecyclerView fields = manage.findViewById(R.id.recycleView);
		// Six setting rows must be there before another report is chosen.
		waitFor(() -> fields.getAdapter().getItemCount() == 6);

		pickAreasReport(manage);
		assertEquals(AREAS, text(manage.findViewById(R.id.layout_select_report), R.id.txtValue));
		// its filter fields (RVCRM_07_02): customer type, registration date, group
		waitFor(() -> fields.getAdapter().getItemCount() == 3 && row(fields, "نوع مشتری"::equals) != null);

		// chart type bar, customer type "company"
		manage.findViewById(R.id.layout_select_chart).findViewById(R.id.txtValue).performClick();
		// Chart position 2 is stored as "bar"; customer-type position 1 is stored as the value
		// "true".
		pick(2);
		row(fields, "نوع مشتری"::equals).findViewById(R.id.txtValue).performClick();
		pick(1);
		manage.findViewById(R.id.btnOk).performClick();
		assertEquals("3B7E12A9C4D8F60", config(4, "id"));
		assertEquals("bar", config(4, "type"));
		// Only customer type got a value, and one condition is stored.
		List<ReportFilterCondition> conditions = ReportFilterConditionLocal.select(manage, "4");
		assertEquals(1, conditions.size());
		assertEquals("isCompany", conditions.get(0).FieldName);
		assertEquals("true", conditions.get(0).Value1);

		// the dashboard draws that report as bars under the condition (RVCRM_07_03)
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ReportBlockFragment report = block(main, ReportBlockFragment.class);
		assertEquals(AREAS, text(report.getView(), R.id.txtTitle));
		HorizontalBarChart bars = report.getView().findViewById(R.id.barChart);
		waitFor(() -> bars.getData() != null);
		// The bar total must equal the number of areas over all demo companies, e.g. companies
		// with 2 and 3 areas give 5.
		int companies = total(bars);
		int areas = 0;
		for (JsonObject c : server.store().rows("customers", c -> Json.bool(c, "isCompany") && Json.str(c, "domain").equals("demo")))
			areas += c.getAsJsonArray("areas").size();
		assertEquals(areas, companies);
	}

	/** Another report through ReportSelectActivity (RVCRM_07_01): a folder, then the report. */
	private void pickAreasReport(BlockManageActivity manage) {
		manage.findViewById(R.id.layout_select_report).findViewById(R.id.txtValue).performClick();
		Intent select = next(ReportSelectActivity.class);
		ReportSelectActivity picker = Robolectric.buildActivity(ReportSelectActivity.class, select).setup().get();
		// The picker shows a folder first; tapping it lists its reports, and tapping the report
		// finishes the picker with OK.
		tapReport(picker, "گزارش‌های مشتریان");
		tapReport(picker, AREAS);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(manage).receiveResult(select, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	@Test
	public void okBeforeAnotherReportsFieldsCameKeepsTheStoredFilterValues() {
		open();
		// A stored condition for block 4 is written before the settings screen opens.
		ReportFilterCondition company = new ReportFilterCondition();
		company.UID = 1;
		company.ReportId = "4";
		company.TableName = "customers";
		company.FieldName = "isCompany";
		company.Value1 = "true";
		company.Value2 = "";
		company.Language = "fa";
		ReportFilterConditionLocal.insertAll(RuntimeEnvironment.getApplication(), "4", Arrays.asList(company));
		BlockManageActivity manage = settings(4);
		RecyclerView fields = manage.findViewById(R.id.recycleView);
		waitFor(() -> fields.getAdapter().getItemCount() == 6);

		// another report, then OK while its filter fields (RVCRM_07_02) are still on the way
		pickAreasReport(manage);
		manage.findViewById(R.id.btnOk).performClick();
		List<ReportFilterCondition> conditions = ReportFilterConditionLocal.select(manage, "4");
		// OK came before the new report's fields arrived, so the stored condition survives
		// unchanged.
		assertEquals(1, conditions.size());
		assertEquals("true", conditions.get(0).Value1);
	}
}
