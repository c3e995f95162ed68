/*
 * A Provider subtype that adds no methods of its own.
 */
package app.inject;

import core.inject.Provider;

public abstract interface ScopedProvider<T>
  extends Provider<T>
{
}
