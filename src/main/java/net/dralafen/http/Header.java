/*
 * Holds one response header's name and value; one name may appear in several instances.
 */
package net.dralafen.http;

/** One HTTP header line. */
public final class Header {

	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
