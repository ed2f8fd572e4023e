// The device's part that Robolectric leaves out, done as a phone does it: Play services' sign-in provider in
// place of the framework credential service (which never answers here), the manifest's OkDownloadProvider,
// free space on the app's folders, and the screens' lifecycle up to leaving the app. StartRunner.start() and the
// tests use it.
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import signin.SignInStandIn;

public final class Device {

    /** The screens the device shows (started, not stopped), in the order they opened. */
    static final List<ActivityController<?>> shown = new ArrayList<>();

    /** Sets up the device's part before the app's screens run. */
    public static void prepare() {
        Application app = ApplicationProvider.getApplicationContext();
        shown.clear();
        // credentials: no framework service, so androidx.credentials takes the provider Play services' manifest names
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.name = SignInStandIn.class.getName();
        service.packageName = app.getPackageName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", SignInStandIn.class.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        // the manifest's content provider, which Robolectric does not create by itself
        Robolectric.setupContentProvider(com.liulishuo.okdownload.OkDownloadProvider.class,
                "llc.chinesepod.android.com.liulishuo.okdownload");
        // free space (400 MB) on the app's files and external files folders
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
    }

    /** Opens the next screen over the shown one, as Android orders it: the old one pauses, the new one resumes,
     *  then the old one stops (and is destroyed if it finished). */
    public static <T extends android.app.Activity> ActivityController<T> open(ActivityController<?> from, ActivityController<T> next) {
        from.pause();
        next.setup();
        from.stop();
        shown.remove(from);
        if (from.get().isFinishing()) from.destroy();
        shown.add(next);
        return next;
    }

    /** Marks a screen as shown, to be stopped when the app is left. */
    public static <T extends android.app.Activity> ActivityController<T> show(ActivityController<T> screen) {
        shown.add(screen);
        return screen;
    }

    /** Leaves the app (the Home button): every shown screen pauses and stops, newest first. */
    public static void leave() {
        for (int i = shown.size() - 1; i >= 0; i--) shown.get(i).pause().stop();
        shown.clear();
    }
}
