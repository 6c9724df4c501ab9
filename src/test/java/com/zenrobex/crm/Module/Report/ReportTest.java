/*
 * Tests the report screens on top of the signed-in dashboard from DashboardTestCase.open.
 * ReportActivity browses the report tree opened from the drawer and keeps an open folder across
 * recreation. ReportViewActivity draws the same data as four chart types, saves the chosen type in
 * ReportDataLocal, shares a PNG and opens ReportFilterActivity. The filter sets each field kind,
 * saves its conditions in ReportFilterConditionLocal and returns them, so the viewer asks again.
 * viewer builds the viewer; total waits for chart data and sums it; date drives a date picker.
 * persian turns ASCII digits into the digits the date rows show.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.Chart;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Dashboard.DashboardTestCase;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reports browser, the report viewer and the report filter screen. */
public class ReportTest extends DashboardTestCase {
	/**
	 * FOLDER and BY_GROUP are the shown titles of a folder and of a report inside it; CODE is that
	 * report's id.
	 */
	static final String FOLDER = "گزارش‌های مشتریان", BY_GROUP = "مشتریان به تفکیک گروه", CODE = "8D3306C4825E6D5";

	private static ReportViewActivity viewer(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportViewActivity.class)
				.putExtra(ReportViewActivity.EXTRA_REPORT_ID, code).putExtra(ReportViewActivity.EXTRA_REPORT_IS_FILTER, true);
		return Robolectric.buildActivity(ReportViewActivity.class, intent).setup().get();
	}

	/** The sum of the values the visible chart shows, once it has data. */
	private static int total(Activity viewer, int chartId) {
		Chart<?> chart = viewer.findViewById(chartId);
		// The chart is filled after its data arrives, so both visibility and data are awaited
		// before summing.
		waitFor(() -> chart.getVisibility() == View.VISIBLE && chart.getData() != null);
		return total(chart);
	}

	@Test
	public void drawerOpensTheReportTreeFoldersAndAReport() {
		MainActivity main = open();
		drawer(main, MainNavigationDrawer.MENU_ID_REPORT);
		ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, next(ReportActivity.class)).setup().get();
		// the root of the tree (RVCRM_07_01): two folders with their child counts
		tapReport(reports, FOLDER);
		assertEquals(FOLDER, text(reports, R.id.toolbar_title));
		RecyclerView level = reports.findViewById(R.id.recycleView);
		assertEquals(4, level.getAdapter().getItemCount());
		tapReport(reports, BY_GROUP);
		Intent view = next(ReportViewActivity.class);
		// Opening the report passes its id and the filter flag to ReportViewActivity.
		assertEquals(CODE, view.getStringExtra("reportId"));
		assertTrue(view.getBooleanExtra("reportIsFilter", false));
		// the toolbar button goes back up a level, then opens the drawer at the root
		reports.findViewById(R.id.back_button).performClick();
		// One second of idling lets the level change finish before the root title and a root row
		// are checked.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(string(R.string.abc_reports), text(reports, R.id.toolbar_title));
		waitFor(() -> row(reports.<RecyclerView>findViewById(R.id.recycleView), "گزارش‌های فرم"::equals) != null);
	}

	@Test
	public void anOpenFolderStaysWorkingWhenTheScreenIsRecreated() {
		open();
		// The controller is kept so recreate rebuilds the same activity. The title and taps
		// afterwards show the open folder survived recreation.
		ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class).setup();
		tapReport(controller.get(), FOLDER);
		controller.recreate();
		ReportActivity reports = controller.get();
		assertEquals(FOLDER, text(reports, R.id.toolbar_title));
		tapReport(reports, BY_GROUP);
		assertEquals(CODE, next(ReportViewActivity.class).getStringExtra("reportId"));
		reports.findViewById(R.id.back_button).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(string(R.string.abc_reports), text(reports, R.id.toolbar_title));
	}

	@Test
	public void viewerDrawsEachChartTypeSharesAndOpensTheFilter() {
		open();
		ReportViewActivity viewer = viewer(CODE);
		// The column chart is drawn first; its sum is the reference that every chart type must
		// show again.
		int count = total(viewer, R.id.columnChart);
		assertTrue(count > 0);
		// charts and types share an order, so pick(i) chooses the type whose chart view is then
		// checked.
		int[] charts = {R.id.lineChart, R.id.columnChart, R.id.barChart, R.id.pieChart};
		ReportType[] types = {ReportType.line, ReportType.column, ReportType.bar, ReportType.pie};
		for (int i = 0; i < 4; i++) {
			viewer.findViewById(R.id.btnMenu).performClick();
			popupItem(string(R.string.abc_chart_type));
			pick(i);
			assertEquals(count, total(viewer, charts[i]));
			// Each chosen type is saved in ReportDataLocal under the report's id.
			assertEquals(types[i], ReportDataLocal.select(viewer, CODE).chartType);
		}
		viewer.findViewById(R.id.btnMenu).performClick();
		popupItem(string(R.string.abc_share));
		Intent chooser = next();
		// Sharing sends a chooser wrapping an image/png intent with a stream.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		viewer.findViewById(R.id.btnFilter).performClick();
		// The filter screen is opened for the same report id.
		assertEquals(CODE, next(ReportFilterActivity.class).getStringExtra(ReportFilterActivity.EXTRA_REPORT_ID));
	}

	/** Opens the date picker of the date row and takes its date (the year moved to year when not 0); the shown text. */
	private static String date(View row, int value, int year) {
		row.findViewById(value).performClick();
		AlertDialog picker = dialog(AlertDialog.class);
		// Year 0 keeps the picker's own year; otherwise the NumberPicker that find returns is set
		// to that year.
		if (year != 0)
			find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(year);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return text(row, value);
	}

	private static String persian(String digits) {
		StringBuilder out = new StringBuilder();
		for (char c : digits.toCharArray())
			out.append(Character.isDigit(c) ? (char) ('۰' + c - '0') : c);
		return out.toString();
	}

	@Test
	public void filterSetsEveryFieldModeIncludingDatesAndTheViewerRedrawsUnderThem() {
		open();
		ReportViewActivity viewer = viewer(CODE);
		int all = total(viewer, R.id.columnChart);
		viewer.findViewById(R.id.btnFilter).performClick();
		Intent intent = next(ReportFilterActivity.class);
		ReportFilterActivity filter = Robolectric.buildActivity(ReportFilterActivity.class, intent).setup().get();
		RecyclerView fields = filter.findViewById(R.id.recycleView);
		// RVCRM_07_02: type (object), registration date, registered by (objects), city (list), name (text), rating (list)
		waitFor(() -> fields.getAdapter().getItemCount() == 6 && fields.getAdapter().getItemViewType(0) != 0);

		at(fields, 0).findViewById(R.id.txtValue).performClick();
		pick("شخص");
		// from keeps today's short date but swaps its leading year digits for 1390. For example,
		// "1403/05/12" becomes "1390/05/12". The rows show it in Persian digits, while the
		// conditions keep the ASCII text.
		String today = DateTimeUtility.getDateTime(filter, "fa").getShortDate();
		String from = today.replaceFirst("^\\d+", "1390");
		assertEquals(persian(from), date(at(fields, 1), R.id.txtValue, 1390));
		assertEquals(persian(today), date(at(fields, 1), R.id.txtValue2, 0));
		at(fields, 2).findViewById(R.id.txtValue).performClick();
		pick("Demo Master");
		at(fields, 3).findViewById(R.id.txtValue).performClick();
		pick("تهران");
		((EditText) at(fields, 4).findViewById(R.id.editText)).setText("Demo");
		at(fields, 5).findViewById(R.id.txtValue).performClick();
		// The rating list offers "0" as a choice.
		pick("0");

		filter.findViewById(R.id.btnOk).performClick();
		// The conditions come back in field order; only the date range fills Value2.
		Intent result = shadowOf(filter).getResultIntent();
		List<ReportFilterCondition> conditions = result.getParcelableArrayListExtra(ReportFilterActivity.EXTRA_REPORT_CONDITION);
		List<String> values = new ArrayList<>();
		for (ReportFilterCondition c : conditions)
			values.add(c.FieldName + "=" + c.Value1 + "|" + c.Value2);
		assertEquals(List.of("isCompany=false|", "createDate=" + from + "|" + today, "creator=master|", "placeName=تهران|",
				"name=Demo|", "rating=0|"), values);
		// All six conditions are also saved locally for the report, which is what the reopened
		// screen reads.
		assertEquals(6, ReportFilterConditionLocal.select(filter, CODE).size());
		// the screen opened again shows the saved conditions
		ReportFilterActivity reopened = Robolectric.buildActivity(ReportFilterActivity.class, intent).setup().get();
		RecyclerView saved = reopened.findViewById(R.id.recycleView);
		assertEquals("شخص", text(at(saved, 0), R.id.txtValue));
		assertEquals("Demo", ((EditText) at(saved, 4).findViewById(R.id.editText)).getText().toString());

		// the viewer asks again under the conditions: only Demo Master (one group) is left
		shadowOf(viewer).receiveResult(intent, Activity.RESULT_OK, result);
		waitFor(() -> total(viewer, R.id.columnChart) != all);
		assertEquals(1, total(viewer, R.id.columnChart));
	}

	@Test
	public void filterLeftWhileAnotherReportsFieldsLoadOpensAgainForTheFirst() {
		open();
		Intent first = new Intent(RuntimeEnvironment.getApplication(), ReportFilterActivity.class).putExtra(ReportFilterActivity.EXTRA_REPORT_ID, CODE);
		RecyclerView fields = Robolectric.buildActivity(ReportFilterActivity.class, first).setup().get().findViewById(R.id.recycleView);
		waitFor(() -> fields.getAdapter().getItemCount() == 6 && fields.getAdapter().getItemViewType(0) != 0);
		// A second report's filter is started and destroyed while its fields may still be loading;
		// reopening the first report must still load its own six fields.
		Robolectric.buildActivity(ReportFilterActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportFilterActivity.class)
				.putExtra(ReportFilterActivity.EXTRA_REPORT_ID, "5C9A0E7B3F1D284")).setup().pause().stop().destroy();
		RecyclerView again = Robolectric.buildActivity(ReportFilterActivity.class, first).setup().get().findViewById(R.id.recycleView);
		waitFor(() -> again.getAdapter().getItemCount() == 6 && again.getAdapter().getItemViewType(0) != 0);
	}

	@Test
	public void aReportWithoutAChartSaysSoAndOtherErrorsOfferTryAgain() {
		open();
		// A report with no chart shows its message without a try-again button.
		ReportViewActivity viewer = viewer("9E1C5A3D7B2F046");
		TextView message = viewer.findViewById(R.id.txtMessage);
		waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.abc_error_report_no_chart), message.getText().toString());
		assertEquals(View.GONE, viewer.findViewById(R.id.btnTryAgain).getVisibility());

		// An unknown id fails with another error, which offers try again.
		ReportViewActivity unknown = viewer("000");
		View again = unknown.findViewById(R.id.btnTryAgain);
		waitFor(() -> again.getVisibility() == View.VISIBLE);
	}
}
