/*
 * Declares an empty interface with no methods or constants to implement.
 */
package com.database;

public interface DatabaseMarker {
}
