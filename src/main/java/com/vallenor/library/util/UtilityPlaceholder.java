/*
 * Declares an empty final class in the utility package, with no members.
 */
package com.vallenor.library.util;

public final class UtilityPlaceholder {
}
