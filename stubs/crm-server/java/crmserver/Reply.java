// Stand-in for the CRM server (stubs/, see README): the reply envelope {"Result","Message","Data"}.
package crmserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public final class Reply {
	public final String result;
	public final String message;
	public final JsonElement data;

	private Reply(String result, String message, JsonElement data) {
		this.result = result;
		this.message = message == null ? "" : message;
		this.data = data == null ? JsonNull.INSTANCE : data;
	}

	public static Reply ok(JsonElement data) {
		return new Reply("success", "", data);
	}

	public static Reply ok(JsonElement data, String message) {
		return new Reply("success", message, data);
	}

	public static Reply error(String message) {
		return new Reply("error", message, null);
	}

	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("Result", result);
		o.addProperty("Message", message);
		o.add("Data", data);
		return o;
	}

	@Override
	public String toString() {
		return Json.GSON.toJson(toJson());
	}
}
