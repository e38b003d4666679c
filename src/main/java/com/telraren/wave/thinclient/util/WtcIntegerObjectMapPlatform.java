package com.telraren.wave.thinclient.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A map from int to Object; a null value removes the key (Hashtable holds no nulls).
 */
public class WtcIntegerObjectMapPlatform {
    private final Hashtable<Integer, Object> mMap = new Hashtable<Integer, Object>();

    public void put(int key, Object value) {
        if (value == null) {
            mMap.remove(key);
        } else {
            mMap.put(key, value);
        }
    }

    public Object get(int key) {
        return mMap.get(key);
    }

    public Enumeration<Integer> keys() {
        return mMap.keys();
    }

    public int size() {
        return mMap.size();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
