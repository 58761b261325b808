/*
 * Declares an empty public final class in the app package, with no members.
 */
package org.calmenix.sgirm;

public final class MainActivity$$ExternalSyntheticBackport0 {}
