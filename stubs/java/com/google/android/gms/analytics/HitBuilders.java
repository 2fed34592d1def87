// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics; its
// implementation is not served): a screen-view hit is the map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        /**
         * Starts empty, whereas the library's builder presets the screenview hit type.
         */
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
