package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The customer job tests: signed in as master, the started-activity queue emptied. */
public abstract class CustomerTestCase extends CrmTestCase {

	@Before
	public void signInMaster() {
		signIn("master");
		next();
	}

	/** The last activity started from anywhere (null if none); the queue is shared by all activities. */
	protected static Intent next() {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			last = i;
		return last;
	}

	protected static Intent next(Class<?> expected) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = next();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycleView);
	}

	/** Waits until the list holds n rows, row i loaded (not a spinner row); returns its view. */
	protected static View row(Activity activity, int n, int i) {
		return row(list(activity), n, i);
	}

	protected static View row(RecyclerView list, int n, int i) {
		try {
			waitFor(() -> list.getAdapter().getItemCount() == n && at(list, i).findViewById(R.id.progressBar1) == null);
		} catch (AssertionError e) {
			throw new AssertionError("rows: " + list.getAdapter().getItemCount());
		}
		return at(list, i);
	}

	/** Scrolls the list to row i and returns its view. */
	protected static View at(RecyclerView list, int i) {
		View[] view = new View[1];
		waitFor(() -> {
			list.scrollToPosition(i);
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			view[0] = holder == null ? null : holder.itemView;
			return view[0] != null;
		});
		return view[0];
	}
}
