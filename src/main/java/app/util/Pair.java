/*
 * A mutable two-field holder whose toString joins both values with " , ".
 */
package app.util;

public final class Pair<A, B>
{
   public A first;
   public B second;

   public Pair( A first, B second )
   {
      this.first = first;
      this.second = second;
   }

   public String toString()
   {
      return first + " , " + second;
   }
}
