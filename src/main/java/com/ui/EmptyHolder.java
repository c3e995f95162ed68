/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.ui;

class EmptyHolder {

}
