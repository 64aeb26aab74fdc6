package jp.co.sellerex.olytools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map keyed by a pair of keys, kept in insertion order. size() counts the values.
 */
public class TwoKeysMap<K1, K2, V> {

    private final Map<K1, Map<K2, V>> mMap = new LinkedHashMap<K1, Map<K2, V>>();

    public void put(K1 key1, K2 key2, V value) {
        Map<K2, V> inner = mMap.get(key1);
        if (inner == null) {
            inner = new LinkedHashMap<K2, V>();
            mMap.put(key1, inner);
        }
        inner.put(key2, value);
    }

    public V get(K1 key1, K2 key2) {
        Map<K2, V> inner = mMap.get(key1);
        return inner == null ? null : inner.get(key2);
    }

    public int size() {
        int size = 0;
        for (Map<K2, V> inner : mMap.values()) {
            size += inner.size();
        }
        return size;
    }

    public List<K1> getKey1List() {
        return new ArrayList<K1>(mMap.keySet());
    }

    /** Second keys stored under key1; an empty list when there are none. */
    public List<K2> getKey2List(K1 key1) {
        Map<K2, V> inner = mMap.get(key1);
        return inner == null ? new ArrayList<K2>() : new ArrayList<K2>(inner.keySet());
    }
}
