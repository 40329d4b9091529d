/*
 * Static entry points that pass JSON serialization and parsing on to JsonSerializer.
 * jsonRepresentation and parse are aliases of serialize and deserialize.
 */
package app.core;

import app.json.JsonSerializer;

/**
 * Serializes objects using JSON.
 */
public abstract class JsonConverter {

	public static String serialize(Object object) {
		return JsonSerializer.serialize(object);
	}

	public static Object deserialize(String string) {
		return JsonSerializer.deserialize(string);
	}

	public static String jsonRepresentation(Object object) {
		return serialize(object);
	}

	public static Object parse(String string) {
		return deserialize(string);
	}
}
