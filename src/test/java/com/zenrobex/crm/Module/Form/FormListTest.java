package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Event.EventActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 8: the forms list, a form's submissions and the offline cache. */
public class FormListTest extends CrmTestCase {

	static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycleView);
	}

	@Test
	public void drawerOpensTheFormsAndARowItsSubmissions() {
		signIn("master");
		EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
		((CustomNavigationView) events.findViewById(R.id.navigateItems)).selectNavigationItem(5, true);
		waitFor(() -> shadowOf(events).peekNextStartedActivity() != null);
		Intent next = shadowOf(events).getNextStartedActivity();
		FormActivity forms = Robolectric.buildActivity(FormActivity.class, next).setup().get();
		waitFor(() -> list(forms).getAdapter().getItemCount() == 4 && list(forms).getChildCount() == 4);
		assertEquals("3 " + forms.getString(R.string.abc_form), ((TextView) list(forms).getChildAt(0).findViewById(R.id.txtDetail)).getText().toString());
		list(forms).getChildAt(0).findViewById(R.id.layout).performClick();
		Intent values = shadowOf(forms).getNextStartedActivity();
		assertEquals(1, values.getIntExtra("formId", 0));
		FormValueActivity valueActivity = Robolectric.buildActivity(FormValueActivity.class, values).setup().get();
		waitFor(() -> list(valueActivity).getAdapter().getItemCount() == 3 && list(valueActivity).getChildCount() == 3);
	}
}
