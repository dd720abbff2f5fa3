/*
 * Mutable holder of a string value, a pending flag and a version.
 */
package app.platform;

public final class PendingValue { public String value; public boolean pending; public long version; }
