/*
 * Keeps one or more string values per name in a HashMap of arrays, so names match
 * case-sensitively. set replaces all values with one; add copies into an array one longer and
 * keeps insertion order, e.g. add("a","x") then add("a","y") gives {"x","y"}.
 */
package org.lanvotro.mock.servlet;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import org.lanvotro.mock.util.CollectionEnumeration;

class MultiMap {
	HashMap map = new HashMap();		
	public void set(String name, String values) {
		map.put(name, new String[] { values });
	}
	public void add(String name, String value) {
		String [] vals = (String []) map.get(name);
		if(vals == null) {
			vals = new String[] { value };
		} else {
			int n = vals.length;
			String [] tmp = new String[n+1];
			System.arraycopy(vals, 0, tmp, 0, n);
			vals = tmp;
			vals[n] = value;
		}
		map.put(name, vals);
	}
	/**
	 * Gives the first value added since the last set, or null for an unknown name.
	 */
	public String getValue(String name) {
		String[] vals = getValues(name);
		if(vals != null && vals.length > 0) {
			return vals[0];
		} else {
			return null;
		}
	}
	public String [] getValues(String name) {
		return (String[]) map.get(name);
	}
	public Enumeration getValuesAsEnum(String name) {
		String [] vals = getValues(name);
		if(vals != null) {
			return new CollectionEnumeration(Arrays.asList(vals));
		} else {
			return null;
		}
	}
	public Enumeration getKeys() {
		return new CollectionEnumeration(map.keySet());
	}

	/**
	 * Returns the live map, not a copy, so clearing it drops every name here too.
	 */
	public HashMap getMap() {
		return map;
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}
}
