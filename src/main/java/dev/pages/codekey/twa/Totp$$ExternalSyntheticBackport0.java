/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package dev.pages.codekey.twa;

public final class Totp$$ExternalSyntheticBackport0 {}
