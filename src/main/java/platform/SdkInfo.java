/*
 * Reads the Android API level once, when the class loads, and keeps it in a static field for the
 * rest of the process.
 */
package platform;

/**
 * The Android API level the app runs on.
 */
public final class SdkInfo {
    /** Null where Build.VERSION cannot be read, as outside Android. */
    public static final Integer sdkVersion;

    static {
        Integer version;
        try {
            // Catching Throwable also covers linkage errors, which are raised when the Android
            // classes are absent.
            version = android.os.Build.VERSION.SDK_INT;
        } catch (Throwable unused) {
            version = null;
        }
        sdkVersion = version;
    }

    private SdkInfo() {
    }
}
