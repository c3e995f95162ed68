/*
 * Null check for this package: returns the reference or throws NullPointerException.
 */
package app.inject;

final class Checks {

	private Checks() {
	}

	static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}
}
