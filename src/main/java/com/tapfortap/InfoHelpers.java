package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Variables that are added to request JSON objects.
 */
class InfoHelpers {

    /**
     * A mutable variable that is only added when it has been set since it was last added.
     */
    static class MutableVariable {
        private final String name;
        private String value;
        /**
         * Starts false, so nothing is added until setValue is called.
         */
        private boolean isNew = false;

        MutableVariable(String name) {
            this.name = name;
        }

        void setValue(String value) {
            this.value = value;
            isNew = true;
        }

        void addTo(JSONObject jObject) throws JSONException {
            if (isNew) {
                // A null value still counts as new; org.json removes the key on put(name, null)
                // instead of adding it.
                jObject.put(name, value);
                isNew = false;
            }
        }
    }

    /**
     * A variable that only gets checked once.
     */
    static abstract class OneShotVariable {
        private final String name;
        private boolean gotten = false;

        OneShotVariable(String name) {
            this.name = name;
        }

        abstract String get();

        /**
         * get() runs only on the first addTo. If put throws, gotten stays false and get() runs
         * again next time.
         */
        void addTo(JSONObject jObject) throws JSONException {
            if (!gotten) {
                jObject.put(name, get());
                gotten = true;
            }
        }
    }
}
