package melvotra.util;

import java.io.Serializable;

/**
 * Two values held together. Pairs are equal when both their values are equal,
 * so a pair can key a hash map.
 */
public class Pair<A, B> implements Serializable {
  static final long serialVersionUID = 1L;

  public final A v1;

  public final B v2;

  public Pair(A v1, B v2) {
    this.v1 = v1;
    this.v2 = v2;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof Pair))
      return false;
    Pair<?, ?> p = (Pair<?, ?>) o;
    return theUtil.equal(v1, p.v1) && theUtil.equal(v2, p.v2);
  }

  @Override
  public int hashCode() {
    return (v1 == null ? 0 : v1.hashCode()) * 31 + (v2 == null ? 0 : v2.hashCode());
  }
}
