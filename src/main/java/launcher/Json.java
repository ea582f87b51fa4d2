/*
 * Converts between JSON text and plain Java values through one shared Gson instance: objects
 * become Maps, arrays Lists and numbers Long or Double. parse wraps syntax errors as
 * IllegalArgumentException, and the accessors are bare casts, so a value of the wrong type
 * surfaces as ClassCastException.
 */
package launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import java.util.List;
import java.util.Map;

/** JSON поверх Gson: объект — Map, массив — List, число — Long или Double. */
final class Json {
    /**
     * LONG_OR_DOUBLE keeps integers as Long so num stays exact; STRICT rejects lenient syntax;
     * null fields are written out; <, > and & are not escaped.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setStrictness(Strictness.STRICT)
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private Json() {}

    /** Разбирает текст; неверный JSON — IllegalArgumentException. */
    static Object parse(String text) {
        try {
            return GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Неверный JSON", e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        // Null passes through as null, while a List or String fails the cast at once.
        return (Map<String, Object>) value;
    }

    static String str(Object value) {
        return (String) value;
    }

    /** Массив; null — пустой список. */
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object value) {
        return value == null ? List.of() : (List<Object>) value;
    }

    /** Целое число; null — 0. */
    static long num(Object value) {
        // Fractions are truncated, e.g. 2.9 gives 2.
        return value == null ? 0 : ((Number) value).longValue();
    }

    static String write(Object value) {
        return GSON.toJson(value);
    }
}
