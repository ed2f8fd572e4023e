package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Looks up which package installed this app.
 */
public final class InstallSource {

    private static final String PLAY_INSTALLER = "com.android.vending";

    /** Package that installed this app, or null if it can't be read. */
    public static String getInstallerPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        try {
            // Android 11 (R) and later use getInstallSourceInfo; older versions use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            }
            @SuppressWarnings("deprecation")
            String installer = pm.getInstallerPackageName(pkg);
            return installer;
        } catch (Exception e) {
            return null;
        }
    }

    /** True only when the installed copy came from the Google Play Store. */
    public static boolean isInstalledFromPlay(Context context) {
        // The constant comes first, so a null installer (sideloaded or unreadable) gives false.
        return PLAY_INSTALLER.equals(getInstallerPackage(context));
    }

    /** User-facing label for the install source. */
    public static String getInstallSourceLabel(Context context) {
        return isInstalledFromPlay(context) ? "Google Play" : "learning-app.example (APK)";
    }
}
