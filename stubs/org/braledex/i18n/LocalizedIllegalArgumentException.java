// Stand-in for the maker's i18n library: an IllegalArgumentException with a localizable message.
package org.braledex.i18n;

/** An illegal argument with a localizable message. */
public class LocalizedIllegalArgumentException extends IllegalArgumentException {
}
