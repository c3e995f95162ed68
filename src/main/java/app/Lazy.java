package app;

/** A value computed on the first get() and returned by every later call. */
public interface Lazy<T> {
	T get();
}
