/*
 * Turns server JSON into records by reflection. readList maps each object of an array through
 * read, which builds a record with its no-argument constructor. For each key, read sets the first
 * non-static field of that name found by walking up from the class. value converts the key's text
 * to the field's type and recurses into read for any other type. Keys without a field and null
 * values are skipped, so the field keeps its default.
 */
package e0;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fills a record's fields (its class and superclasses) from the same-named keys of a server JSON
 * object: text, numbers, flags ("1"/"true") and nested records.
 */
final class JsonDtoReader {

    private JsonDtoReader() {
    }

    static <T> List<T> readList(JSONArray rows, Class<T> type) throws Exception {
        List<T> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            list.add(read(rows.getJSONObject(i), type));
        }
        return list;
    }

    static <T> T read(JSONObject json, Class<T> type) throws Exception {
        // The record type needs a no-argument constructor that can be called from here; otherwise
        // the reflection exception reaches the caller.
        T record = type.getDeclaredConstructor().newInstance();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field field = field(type, key);
            if (field == null || json.isNull(key)) {
                continue;
            }
            field.setAccessible(true);
            field.set(record, value(json, key, field.getType()));
        }
        return record;
    }

    private static Field field(Class<?> type, String name) {
        // A field in a subclass wins over a superclass field of the same name. A static field does
        // not end the search, which goes on upward.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object value(JSONObject json, String key, Class<?> type) throws Exception {
        String text = json.getString(key);
        if (type == String.class) return text;
        // A parse failure propagates; for example, "1.5" for an int field throws
        // NumberFormatException.
        if (type == Long.class || type == long.class) return Long.parseLong(text);
        if (type == Integer.class || type == int.class) return Integer.parseInt(text);
        if (type == Double.class || type == double.class) return Double.parseDouble(text);
        if (type == Float.class || type == float.class) return Float.parseFloat(text);
        // Only "1", or "true" in any case, gives true; "yes" or "0" gives false.
        if (type == Boolean.class || type == boolean.class) return "1".equals(text) || "true".equalsIgnoreCase(text);
        // Any other type, Short or a list included, is read as a nested record, so the key must
        // hold a JSON object.
        return read(json.getJSONObject(key), type);
    }
}
