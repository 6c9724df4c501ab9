package com.zenrobex.crm.View;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the user sees of a list and a name dialog (test helper of the pickers' tests). */
public final class Rows {

	/** The list of the level shown in a selector's container. */
	public static RecyclerView list(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.container).getView().findViewById(R.id.recycleView);
	}

	/** The texts (view textId) of the rows, after a layout pass. */
	public static List<String> names(RecyclerView list, int textId) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 4000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return names;
	}

	public static View row(RecyclerView list, int textId, String name) {
		int i = names(list, textId).indexOf(name);
		if (i < 0)
			throw new AssertionError("no row " + name + " in " + names(list, textId));
		return list.getChildAt(i);
	}

	/** Types into the open name dialog (null: nothing to type) and confirms it. */
	public static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null)
			find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Whether some text view under root shows the text (a snackbar's, say). */
	public static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
