package com.pg.helper.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory key/value store shared by the jobs of this process (for one, "404_" + user name marks
 * a user that the cloud does not know).
 */
public class MemoryStore {

  private static Map<Object, Object> store = new ConcurrentHashMap<>();

  private MemoryStore() {
  }

  public static Object get(Object key) {
    return store.get(key);
  }

  public static void put(Object key, Object value) {
    store.put(key, value);
  }

  /**
   * Returns a copy of the keys, so callers can iterate while other jobs add entries.
   */
  public static List<Object> keys() {
    return new ArrayList<>(store.keySet());
  }
}
