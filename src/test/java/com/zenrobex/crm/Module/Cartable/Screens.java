package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.R;
import com.zenrobex.crm.View.CustomNavigation.CustomNavigationView;

import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** View lookups the cartable, user and log tests share. */
public final class Screens {
	private Screens() {
	}

	/** The list row (direct child of the RecyclerView) showing the text, or null (after a short wait for binding). */
	public static View row(RecyclerView list, String text) {
		long end = System.currentTimeMillis() + 2000;
		do {
			for (int i = 0; i < list.getChildCount(); i++)
				if (shows(list.getChildAt(i), text))
					return list.getChildAt(i);
			ShadowLooper.idleMainLooper();
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** True when a TextView under root shows the text. */
	public static boolean shows(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	/** Picks a drawer item as a tap on it does. */
	public static void drawer(Activity activity, int menuId) {
		((CustomNavigationView) activity.findViewById(R.id.navigateItems)).selectNavigationItem(menuId, true);
	}

	/** The next started activity of the given class, waiting for it (others started before it are skipped). */
	public static Intent started(Activity from, Class<?> cls) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
				return next;
			if (next == null)
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}
}
