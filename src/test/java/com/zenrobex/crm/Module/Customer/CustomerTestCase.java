package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;

import org.junit.Before;

/** The customer tests: signed in as master, the started-activity queue emptied. */
public abstract class CustomerTestCase extends CrmTestCase {

	@Before
	public void signInMaster() {
		signIn("master");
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
}
