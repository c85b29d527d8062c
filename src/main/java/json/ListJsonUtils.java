/*
 * Parses JSON text with Gson's JsonParser into plain Java collections and writes objects back with
 * Gson. toObject walks the tree recursively: objects become Hashtable, arrays become ArrayList,
 * and primitives become Boolean, Long, Double or String.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/** JSON to and from Hashtable (objects, null members left out), ArrayList, String, Long, Double and Boolean. */
public class ListJsonUtils {

    public static Object parse(String json) {
        // A top-level JSON null yields null, and malformed text makes Gson throw
        // JsonSyntaxException.
        return toObject(JsonParser.parseString(json));
    }

    public static String serialize(Object value) {
        return new Gson().toJson(value);
    }

    public static String toJson(Object value) {
        return serialize(value);
    }

    private static Object toObject(JsonElement element) {
        if (element.isJsonObject()) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object value = toObject(entry.getValue());
                // Hashtable rejects null values, so JSON null members are dropped. Array elements
                // keep their nulls, because ArrayList allows them.
                if (value != null) {
                    table.put(entry.getKey(), value);
                }
            }
            return table;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toObject(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            // Integers of up to 18 digits always fit a long and become Long. Longer integers,
            // decimals and exponents become Double: "42" gives 42L, "1.5" gives 1.5 and "1e3"
            // gives 1000.0.
            return number.matches("-?\\d{1,18}") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }
        return primitive.getAsString();
    }
}
