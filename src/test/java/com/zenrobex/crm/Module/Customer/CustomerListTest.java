package com.zenrobex.crm.Module.Customer;

import android.content.Intent;
import android.widget.TextView;

import com.zenrobex.crm.R;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 1-3: the people/companies lists, the search (also as picker) and the filter editor. */
public class CustomerListTest extends CustomerTestCase {

	@Test
	public void drawerOpensThePeopleListAndATapOpensTheCard() {
		CustomerActivity companies = Robolectric.buildActivity(CustomerActivity.class,
				new Intent().putExtra("isCompany", true)).setup().get();
		row(companies, 3, 0);
		((CustomNavigationView) companies.findViewById(R.id.navigateItems)).selectNavigationItem(3, true);
		Intent intent = next(CustomerActivity.class);
		assertFalse(intent.getBooleanExtra("isCompany", true));
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
		android.view.View first = row(people, 10, 0);
		assertEquals("Demo Master", ((TextView) first.findViewById(R.id.txtName)).getText().toString());
		first.findViewById(R.id.layout).performClick();
		assertEquals(10, next(CustomerInfoActivity.class).getIntExtra("id", 0));
	}
}
