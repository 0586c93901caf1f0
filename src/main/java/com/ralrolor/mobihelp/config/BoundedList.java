package com.ralrolor.mobihelp.config;

import java.util.LinkedList;

/**
 * Keeps at most maxSize elements; adding past the bound drops the oldest.
 */
public class BoundedList<E> extends LinkedList<E> {

  private int maxSize;

  public BoundedList() {
    this(50);
  }

  public BoundedList(int maxSize) {
    this.maxSize = maxSize;
  }

  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  public boolean add(E element) {
    super.add(element);
    while (size() > maxSize) {
      removeFirst();
    }
    return true;
  }
}
