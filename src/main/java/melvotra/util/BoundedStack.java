package melvotra.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A stack holding at most a given number of elements: pushing onto a full
 * stack drops the oldest element.
 */
public class BoundedStack<T> {
  private final int d_max;

  private final ArrayDeque<T> d_elems = new ArrayDeque<T>();

  public BoundedStack(int max) {
    d_max = max;
  }

  public void push(T elem) {
    if (d_max <= 0)
      return;
    if (d_elems.size() == d_max)
      d_elems.removeFirst();
    d_elems.addLast(elem);
  }

  public int size() {
    return d_elems.size();
  }

  /**
   * @return the elements, oldest first.
   */
  public List<T> toList() {
    return new ArrayList<T>(d_elems);
  }
}
