package com.zenrobex.crm.Module.Dashboard;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Base of the dashboard and report tests: screen helpers. */
public abstract class DashboardTestCase extends CrmTestCase {

	/** The dashboard of the signed-in demo user (the block table seeded as after a demo sign-in). */
	public static MainActivity open() {
		return dashboard("master", true);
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

	/** Waits for the report list row showing the text in the activity's container and taps it. */
	public static void tapReport(AppCompatActivity activity, String name) {
		View[] row = {null};
		waitFor(() -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
			return f != null && f.getView() != null
					&& (row[0] = row(f.getView().findViewById(R.id.recycleView), name::equals)) != null;
		});
		row[0].findViewById(R.id.layout).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** The sum of the values the chart's first data set shows. */
	public static int total(Chart<?> chart) {
		int sum = 0;
		for (Entry e : chart.getData().getDataSets().get(0).getEntries())
			sum += (int) e.getY();
		return sum;
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
