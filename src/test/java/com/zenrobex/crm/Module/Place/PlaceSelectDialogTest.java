/*
 * Tests PlaceSelectDialog hosted in a bare AppCompatActivity. On a first open with an empty local
 * table, the dialog loads twelve places from the server and stores them in PlaceLocal. Its search
 * filters by number or name, and a tap hands the place to the listener and closes the dialog. The
 * second test fills the local table beforehand and checks that the dialog shows only that local
 * row.
 */
package com.zenrobex.crm.Module.Place;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The place picker as the customer form opens it: the server's list into the local table, searched by name or number. */
public class PlaceSelectDialogTest extends CrmTestCase {

	@Test
	public void placesComeFromTheServerAreSearchedAndThePickReturns() {
		signIn("master");
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The one-element array lets the listener lambda store the picked place where the test can
		// read it.
		Place[] picked = new Place[1];
		PlaceSelectDialog dialog = PlaceSelectDialog.newInstance().setListener(place -> picked[0] = place);
		dialog.show(host.getSupportFragmentManager(), "");
		waitFor(() -> dialog.getView() != null);
		RecyclerView list = dialog.getView().findViewById(R.id.recycleView);
		waitFor(() -> names(list, R.id.txtPlaceName).size() == 12);
		// The twelve shown places are also stored in the local table.
		assertEquals(12, PlaceLocal.selectAll(host).size());

		EditText search = dialog.getView().findViewById(R.id.txtSearch);
		// The search filters at once, with no wait: the number "031" matches three places, and the
		// name search matches one that shows its parent's name.
		search.setText("031");
		assertEquals(3, names(list, R.id.txtPlaceName).size());
		search.setText("کاشان");
		assertEquals(1, names(list, R.id.txtPlaceName).size());
		assertTrue(names(list, R.id.txtPlaceParentName).contains("اصفهان"));
		row(list, R.id.txtPlaceName, "کاشان").performClick();
		// The pick carries the place code and its parent name, and the dialog then removes itself.
		assertEquals("22", picked[0].code);
		assertEquals("اصفهان", picked[0].parentName);
		waitFor(() -> !dialog.isAdded());
	}

	@Test
	public void aSecondOpenReadsTheLocalTable() {
		signIn("master");
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Place mashhad = new Place();
		mashhad.code = "41";
		mashhad.name = "مشهد";
		mashhad.parent = "0";
		mashhad.number = "051";
		// The local table holds just this one row before the dialog opens.
		PlaceLocal.insertAll(host, Collections.singletonList(mashhad));
		PlaceSelectDialog dialog = PlaceSelectDialog.newInstance();
		dialog.show(host.getSupportFragmentManager(), "");
		waitFor(() -> dialog.getView() != null);
		RecyclerView list = dialog.getView().findViewById(R.id.recycleView);
		// A fixed 300 ms gives a server load time to change the list if one were started; the list
		// must still show only the local row.
		long shown = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - shown > 300);
		assertEquals(Collections.singletonList("مشهد"), names(list, R.id.txtPlaceName));
	}
}
