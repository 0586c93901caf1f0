package com.ralrolor.mobihelp.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps insertion order and at most capacity entries; the eldest entry goes first.
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {

  private final int capacity;

  public OrderedMap(int capacity) {
    super(capacity);
    this.capacity = capacity;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > capacity;
  }
}
