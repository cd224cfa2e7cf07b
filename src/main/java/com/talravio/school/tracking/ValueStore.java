/*
 * Stores values by key in one static, insertion-ordered map; putting an existing key replaces its
 * value.
 */
package com.talravio.school.tracking;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ValueStore {
    private static HashMap<String, Object> values;

    static {
        values = new LinkedHashMap<>();
    }

    public static void put(String key, Object value) {
        values.put(key, value);
    }

}
