package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Small helpers over the backend stand-in's JSON records. */
final class Records {

    private Records() {
    }

    /** The first record of the list whose field, as text, equals value; null when none does. */
    static JsonObject find(JsonArray list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement element : list) {
            JsonObject record = element.getAsJsonObject();
            if (holds(record, field, value)) {
                return record;
            }
        }
        return null;
    }

    /** The records of the list whose field, as text, equals value. */
    static JsonArray filter(JsonArray list, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement element : list) {
            JsonObject record = element.getAsJsonObject();
            if (holds(record, field, value)) {
                out.add(record);
            }
        }
        return out;
    }

    /** Whether the record's field, as text, equals value. */
    private static boolean holds(JsonObject record, String field, String value) {
        return record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().equals(value);
    }

    /** The next free number for the numeric field of the list's records. */
    static int nextId(JsonArray list, String field) {
        int max = 0;
        for (JsonElement element : list) {
            JsonObject record = element.getAsJsonObject();
            if (record.has(field)) {
                max = Math.max(max, record.get(field).getAsInt());
            }
        }
        return max + 1;
    }

    /** Copies the fields, as they are, from one record to the other. */
    static void copy(JsonObject from, JsonObject to, String... fields) {
        for (String field : fields) {
            to.add(field, from.get(field));
        }
    }

    /** {"<key>": value}. */
    static JsonObject answer(String key, Object value) {
        JsonObject out = new JsonObject();
        put(out, key, value);
        return out;
    }

    /** {"<key>": value, "<listKey>": list}. */
    static JsonObject answer(String key, Object value, String listKey, JsonArray list) {
        JsonObject out = answer(key, value);
        out.add(listKey, list);
        return out;
    }

    /** {"<key>": value, "title": title, "message": message}. */
    static JsonObject reply(String key, Object value, String title, String message) {
        JsonObject out = answer(key, value);
        out.addProperty("title", title);
        out.addProperty("message", message);
        return out;
    }

    static void put(JsonObject out, String key, Object value) {
        if (value instanceof JsonElement) {
            out.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            out.addProperty(key, (Number) value);
        } else {
            out.addProperty(key, value == null ? null : value.toString());
        }
    }

    /** The field as text; "" when absent or null. */
    static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
