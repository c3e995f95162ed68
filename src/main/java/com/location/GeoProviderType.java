package com.location;

/**
 * Which places service GeoHelper asks.
 */
public enum GeoProviderType {
	GOOGLE
}
