/*
 * Wraps one Gson instance with default settings, reused for every read into a given class and
 * every write.
 */
package json;

import com.google.gson.Gson;

/**
 * Converts objects to and from JSON with Gson. A null or empty string reads as null.
 */
public class JsonConverter {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
