/*
 * Wraps a provider so that its first result is computed once under a lock, cached in a volatile
 * field and returned by every later get(). After that first result the wrapped provider is
 * dropped. of() builds the wrapper.
 */
package app.inject;

import app.Lazy;
import core.inject.Provider;

public final class MemoizedProvider<T> implements Provider<T>, Lazy<T>
{
  private static final Object UNINITIALIZED = new Object();
  private volatile Provider<T> delegate;
  private volatile Object instance = UNINITIALIZED;

  private MemoizedProvider(Provider<T> delegate)
  {
    this.delegate = delegate;
  }

  public static Object checkSameInstance(Object first, Object second) {
    if ((first != UNINITIALIZED) && (first != second)) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + first + " & " + second + ". This is likely due to a " + "circular dependency.");
    }

    return second;
  }

  // Double-checked locking: the delegate is asked once, then released
  @Override
  public T get() {
    Object value = this.instance;
    if (value == UNINITIALIZED) {
      synchronized (this) {
        value = this.instance;
        if (value == UNINITIALIZED) {
          value = this.delegate.get();
          // A reentrant call from inside delegate.get() on the same thread may already have stored
          // a value; a different second result throws instead of overwriting it.
          checkSameInstance(this.instance, value);
          this.instance = value;
          this.delegate = null;
        }
      }
    }

    return (T) value;
  }

  public static <P extends Provider<T>, T> Provider<T> of(P delegate)
  {
    Checks.checkNotNull(delegate);
    // An already memoized provider is returned as is, so wrappers are not stacked.
    return (Provider)((delegate instanceof MemoizedProvider) ? delegate : new MemoizedProvider(delegate));
  }
}
