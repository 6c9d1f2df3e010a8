// Stand-in for the kd.bos platform: the entities, forms and operations that every metadata.json on the classpath declares, merged.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Metadata {
	private static JSONObject root;
	private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

	private Metadata() {
	}

	private static synchronized JSONObject root() {
		if (root == null) {
			root = new JSONObject();
			try {
				Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata.json");
				while (urls.hasMoreElements()) {
					try (InputStream in = urls.nextElement().openStream()) {
						merge(root, JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return root;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void merge(JSONObject into, JSONObject from) {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object old = into.get(e.getKey());
			if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
				merge((JSONObject) old, (JSONObject) e.getValue());
			} else {
				into.put(e.getKey(), e.getValue());
			}
		}
	}

	private static JSONObject section(String name) {
		JSONObject s = root().getJSONObject(name);
		return s == null ? new JSONObject() : s;
	}

	public static synchronized DynamicObjectType type(String entity) {
		DynamicObjectType type = TYPES.get(entity);
		if (type == null) {
			JSONObject def = section("entities").getJSONObject(entity);
			if (def == null) {
				throw new IllegalArgumentException("No entity " + entity + " in metadata");
			}
			type = new DynamicObjectType(entity);
			String view = def.getString("view");
			if (view != null) {
				String[] parts = view.split("\\.");
				DynamicObjectType base = type(parts[0]);
				if (parts.length > 1) {
					base = base.getEntries().get(parts[1]);
				}
				type.getFields().putAll(base.getFields());
				type.getEntries().putAll(base.getEntries());
				type.setStorage(parts[0], parts.length > 1 ? parts[1] : null);
			}
			fill(type, def);
			TYPES.put(entity, type);
		}
		return type;
	}

	private static void fill(DynamicObjectType type, JSONObject def) {
		JSONObject fields = def.getJSONObject("fields");
		if (fields != null) {
			for (String field : fields.keySet()) {
				type.getFields().put(field, fields.getString(field));
			}
		}
		JSONObject entries = def.getJSONObject("entries");
		if (entries != null) {
			for (String entry : entries.keySet()) {
				DynamicObjectType row = new DynamicObjectType(entry);
				row.getFields().put("seq", "int");
				fill(row, entries.getJSONObject(entry));
				if (entries.getJSONObject(entry).containsKey("view")) {
					row.setStorage(entries.getJSONObject(entry).getString("view"), null);
				}
				type.getEntries().put(entry, row);
			}
		}
	}

	/** The values a new bill of the entity starts with. */
	public static JSONObject defaults(String entity) {
		JSONObject defaults = section("entities").getJSONObject(entity).getJSONObject("defaults");
		return defaults == null ? new JSONObject() : defaults;
	}

	public static JSONObject form(String formId) {
		JSONObject form = section("forms").getJSONObject(formId);
		if (form == null) {
			throw new IllegalArgumentException("No form " + formId + " in metadata");
		}
		return form;
	}

	/** The operation's definition (type and plugins), or null when the entity has no such operation. */
	public static JSONObject operation(String entity, String opKey) {
		JSONObject ops = section("operations").getJSONObject(entity);
		return ops == null ? null : ops.getJSONObject(opKey);
	}
}
