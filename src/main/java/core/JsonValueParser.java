package core;

import org.json.JSONObject;

import app.util.JsonValuesKt;

/** Reads whole-number values out of the reading snapshot. */
public final class JsonValueParser {
    private JsonValueParser() {}

    /** The value under key as an Integer, or null when the object or a whole number is missing. */
    public static Integer optInteger(JSONObject object, String key) {
        return object == null ? null : JsonValuesKt.toJsonIntOrNull(object.opt(key));
    }
}
