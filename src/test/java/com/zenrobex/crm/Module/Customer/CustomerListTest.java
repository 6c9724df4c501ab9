package com.zenrobex.crm.Module.Customer;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the people/companies lists, the search (also as picker) and the filter editor. */
public class CustomerListTest extends CrmTestCase {

	static RecyclerView list(android.app.Activity activity) {
		return activity.findViewById(R.id.recycleView);
	}

	@Test
	public void drawerOpensThePeopleListAndATapOpensTheCard() {
		signIn("master");
		CustomerActivity companies = Robolectric.buildActivity(CustomerActivity.class,
				new Intent().putExtra("isCompany", true)).setup().get();
		waitFor(() -> list(companies).getAdapter().getItemCount() == 3 && list(companies).getChildCount() == 3);
		((CustomNavigationView) companies.findViewById(R.id.navigateItems)).selectNavigationItem(3, true);
		waitFor(() -> shadowOf(companies).peekNextStartedActivity() != null);
		Intent next = shadowOf(companies).getNextStartedActivity();
		assertEquals(next.toString() + next.getExtras(), false, next.getBooleanExtra("isCompany", true));
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class, next).setup().get();
		waitFor(() -> list(people).getAdapter().getItemCount() == 10);
		list(people).getChildAt(0).findViewById(R.id.layout).performClick();
		Intent card = shadowOf(people).getNextStartedActivity();
		assertEquals(CustomerInfoActivity.class.getName(), card.getComponent().getClassName());
	}
}
