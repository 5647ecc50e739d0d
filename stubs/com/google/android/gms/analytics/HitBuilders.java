/*
 * Stand-in for Google Analytics' hit builders (the analytics service is not here): each builder
 * makes its hit's fields under the measurement protocol's names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mFields = new HashMap<String, String>();

        /**
         * set is protected here, while the library's HitBuilder has a public set, so callers can
         * fill only the fields these methods name.
         */
        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            mFields.put(name, value);
            return (T) this;
        }

        public T setNewSession() {
            return set("&sc", "start");
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T setCustomMetric(int index, float metric) {
            return set("&cm" + index, Float.toString(metric));
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
