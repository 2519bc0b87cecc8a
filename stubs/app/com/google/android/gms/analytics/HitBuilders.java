// Stand-in for Google Analytics' HitBuilders (not served here): builds hit maps with Measurement-protocol style keys.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static void put(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mMap = new HashMap<>();

        public EventBuilder setCategory(String category) {
            put(mMap, "&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put(mMap, "&ea", action);
            return this;
        }

        /** index starts at 1 */
        public EventBuilder setCustomDimension(int index, String dimension) {
            put(mMap, "&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(mMap);
            hit.put("&t", "event");
            return hit;
        }
    }

    /**
     * Only the hit type is set here; the library's ScreenViewBuilder also has setters such as
     * setCustomDimension.
     */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
