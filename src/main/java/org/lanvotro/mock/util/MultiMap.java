/*
 * Stores, for each string name, an array of string values: set replaces it with one value, add
 * grows it by one, and readers get the first value, the whole array or enumerations over values or
 * keys. set and add always store non-empty arrays.
 */
package org.lanvotro.mock.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

public class MultiMap {

    HashMap map = new HashMap();

    public void set(String name, String values) {
        this.map.put(name, new String[]{values});
    }

    /**
     * Each add copies into an array one longer, so ["a"] followed by add("b") yields ["a","b"]
     * with insertion order kept.
     */
    public void add(String name, String value) {
        String[] vals = (String[]) this.map.get(name);
        if (vals == null) {
            vals = new String[]{value};
        } else {
            int n = vals.length;
            String[] tmp = new String[n + 1];
            System.arraycopy(vals, 0, tmp, 0, n);
            vals = tmp;
            vals[n] = value;
        }
        this.map.put(name, vals);
    }

    public String getValue(String name) {
        String[] vals = (String[]) this.map.get(name);
        if (vals != null && vals.length > 0) {
            return vals[0];
        } else {
            return null;
        }
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the map; null for an
     * unknown name.
     */
    public String[] getValues(String name) {
        return (String[]) this.map.get(name);
    }

    public Enumeration getValuesAsEnum(String name) {
        String[] vals = getValues(name);
        if (vals != null) {
            return new CollectionEnumeration(Arrays.asList(vals));
        } else {
            return null;
        }
    }

    public Enumeration getKeys() {
        return new CollectionEnumeration(this.map.keySet());
    }

    public HashMap getMap() {
        return map;
    }

    public boolean containsValue(String key, String val) {
        if (!this.containsKey(key)) {
            return false;
        }

        String[] vals = getValues(key);
        if (vals != null) {
            for (int i = 0; i < vals.length; i++) {
                if (this.equals(val, vals[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null-tolerant equality: two nulls match, so containsValue(key, null) finds a null stored
     * under key.
     */
    private boolean equals(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }
        if (s1 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }
}
