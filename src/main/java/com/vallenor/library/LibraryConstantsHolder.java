/*
 * Declares an empty, non-extendable class with no fields or methods.
 */
package com.vallenor.library;

public final class LibraryConstantsHolder {
}
