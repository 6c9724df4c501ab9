/*
 * Holds eleven permission flags for a form, all false by default, and builds them from a JSON
 * object.
 */
package com.garralin.crm.Module.Form;

import org.json.JSONObject;

public class FormAccess {
	public boolean
			search = false,
			search_person = false,
			view_other_place = false,
			register = false,
			register_other_place = false,
			edit = false,
			edit_person = false,
			delete = false,
			delete_person = false,
			archive = false,
			archive_person = false;

	public static FormAccess setProperty(JSONObject jAccess) {
		FormAccess result = new FormAccess();
		// Keys are read in declaration order; the first missing or non-boolean key throws, and the
		// empty catch leaves that flag and every later one false while earlier ones keep their
		// parsed values. A null argument leaves all flags false.
		try {
			result.search = jAccess.getBoolean("search");
			result.search_person = jAccess.getBoolean("search_person");
			result.view_other_place = jAccess.getBoolean("view_other_place");
			result.register = jAccess.getBoolean("register");
			result.register_other_place = jAccess.getBoolean("register_other_place");
			result.edit = jAccess.getBoolean("edit");
			result.edit_person = jAccess.getBoolean("edit_person");
			result.delete = jAccess.getBoolean("delete");
			result.delete_person = jAccess.getBoolean("delete_person");
			result.archive = jAccess.getBoolean("archive");
			result.archive_person = jAccess.getBoolean("archive_person");
		} catch (Exception e) {
		}
		return result;
	}
}
