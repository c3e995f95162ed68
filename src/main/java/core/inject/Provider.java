package core.inject;

/** Hands out an instance of T each time get() is called. */
public interface Provider<T> {
	T get();
}
