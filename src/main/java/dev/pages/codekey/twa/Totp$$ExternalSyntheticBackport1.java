/*
 * Holds only an empty final class declaration with no members.
 */
package dev.pages.codekey.twa;

public final class Totp$$ExternalSyntheticBackport1 {}
