/*
 * An empty final utility class with no members.
 */
package app.resources;

public final class AppUtils {
}
