package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;

import org.junit.Before;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The customer job tests: signed in as master, the started-activity queue emptied. */
public abstract class CustomerTestCase extends CrmTestCase {

	@Before
	public void signInMaster() {
		signIn("master");
		next();
	}

	/** The next activity started from anywhere (null if none); the queue is shared by all activities. */
	static Intent next() {
		Intent last = null;
		for (Intent i; (i = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity()) != null; )
			last = i;
		return last;
	}

	static Intent next(Class<?> expected) {
		waitFor(() -> shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).peekNextStartedActivity() != null);
		Intent intent = next();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycleView);
	}

	/** Waits until the list holds n rows; returns the laid-out view of row i. */
	static android.view.View row(Activity activity, int n, int i) {
		RecyclerView list = list(activity);
		waitFor(() -> list.getAdapter().getItemCount() == n && list.findViewHolderForAdapterPosition(i) != null);
		return list.findViewHolderForAdapterPosition(i).itemView;
	}
}
