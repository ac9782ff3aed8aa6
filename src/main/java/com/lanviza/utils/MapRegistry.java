/*
 * Hands out integer ids for maps so callers can pass an id around and later look up or remove the
 * map. The ids come from a counter guarded by the instance lock, while storage is a synchronized
 * map. Ids start at 0 and increase by one each call, and the registry does not reuse the id of a
 * removed entry.
 */
package com.lanviza.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton registry that stores maps under sequentially assigned integer ids.
 */
public class MapRegistry {

    private static MapRegistry instance;

    private int nextId = 0;
    private final Map<Integer, Map<String, Object>> entries = Collections.synchronizedMap(new HashMap<Integer, Map<String,Object>>());

    public static MapRegistry getInstance() {
        if (instance == null) {
            synchronized (MapRegistry.class) {
                if (instance == null) {
                    instance = new MapRegistry();
                }
            }
        }

        return instance;
    }

    public int register(Map<String, Object> entry) {
        int id;
        // Id allocation takes this lock; the synchronized map guards its own writes.
        synchronized (this) {
            id = nextId;
            // The counter step holds the instance lock, so two callers never receive the same id.
            // The put then happens outside that lock.
            ++nextId;
        }
        entries.put(id, entry);
        return id;
    }

    public void unregister(Integer id) {
        // Removing an unknown id does nothing. After removal, getEntry returns null for that id.
        entries.remove(id);
    }

    public int size() {
        return entries.size();
    }

    public Map<String, Object> getEntry(Integer id) {
        return entries.get(id);
    }

}
