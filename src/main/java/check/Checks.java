/*
 * Static helpers with no instances: a null-safe equality test and a thrower for fields read before
 * they were set.
 */
package check;

/**
 * Null checks shared by the app's classes.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Called where a late-initialized field, such as ShellActivity's WebView, is read before it
     * was set.
     */
    public static void throwUninitialized() {
        // Throws unconditionally, so a call to this method never returns normally.
        throw new IllegalStateException("lateinit property has not been initialized");
    }
}
