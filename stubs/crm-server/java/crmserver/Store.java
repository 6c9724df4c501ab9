// Stand-in for the CRM server (stubs/, see README): the in-memory store, loaded from every seed/*.json.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class Store {
	private final Map<String, JsonArray> tables = new HashMap<>();
	private final Object lock = new Object();

	/** Loads every *.json in the seed folder: system property crm.seed, default stubs/crm-server/seed. */
	public Store() throws IOException {
		Path dir = Paths.get(System.getProperty("crm.seed", "stubs/crm-server/seed"));
		if (!Files.isDirectory(dir) && Files.isDirectory(Paths.get("seed")))
			dir = Paths.get("seed");
		if (!Files.isDirectory(dir))
			throw new IOException("seed folder not found: " + dir.toAbsolutePath());
		List<Path> files;
		try (Stream<Path> s = Files.list(dir)) {
			files = s.filter(p -> p.toString().endsWith(".json")).sorted().toList();
		}
		for (Path file : files) {
			JsonObject seed;
			try {
				seed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new IOException("bad seed file " + file + ": " + e.getMessage(), e);
			}
			for (Map.Entry<String, JsonElement> e : seed.entrySet())
				if (e.getValue().isJsonArray())
					table(e.getKey()).addAll(e.getValue().getAsJsonArray());
		}
	}

	public Object lock() {
		return lock;
	}

	public JsonArray table(String name) {
		synchronized (lock) {
			return tables.computeIfAbsent(name, k -> new JsonArray());
		}
	}

	public int nextId(String table, String idField) {
		synchronized (lock) {
			int max = 0;
			for (JsonElement e : table(table)) {
				try {
					max = Math.max(max, Integer.parseInt(Json.str(e.getAsJsonObject(), idField)));
				} catch (NumberFormatException ignored) {
				}
			}
			return max + 1;
		}
	}

	public List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
		synchronized (lock) {
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : table(table))
				if (e.isJsonObject() && (filter == null || filter.test(e.getAsJsonObject())))
					list.add(e.getAsJsonObject());
			return list;
		}
	}

	public JsonObject find(String table, String field, String value) {
		synchronized (lock) {
			for (JsonElement e : table(table))
				if (e.isJsonObject() && e.getAsJsonObject().has(field) && Json.str(e.getAsJsonObject(), field).equals(value))
					return e.getAsJsonObject();
			return null;
		}
	}

	public void remove(String table, Predicate<JsonObject> filter) {
		synchronized (lock) {
			JsonArray rows = table(table);
			for (int i = rows.size() - 1; i >= 0; i--)
				if (rows.get(i).isJsonObject() && filter.test(rows.get(i).getAsJsonObject()))
					rows.remove(i);
		}
	}
}
