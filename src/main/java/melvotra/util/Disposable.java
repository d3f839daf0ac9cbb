package melvotra.util;

/**
 * A reference-counted resource: each holder acquires it and releases it when
 * done; the last release frees it.
 */
public interface Disposable
{
  void acquire();

  void release();
}
