// Stand-in for the CRM server (stubs/, see README): places (provinces, cities with their phone codes), RVCRM_03_01.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class PlaceModule implements Module {

	@Override
	public void register(CrmServer server) {
		Store store = server.store();
		server.action("RVCRM_03_01", req -> {
			JsonArray data = new JsonArray();
			for (JsonObject p : store.rows("places", p -> true))
				data.add(Json.copy(p, "code", "name", "parent", "number"));
			return Reply.ok(data);
		});
	}
}
