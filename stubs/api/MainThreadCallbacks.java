package api;

/**
 * Part of the device's stand-in, beside the web API's: on a phone, Retrofit hands the callbacks of
 * enqueue() to the main thread. It tells a phone by the VM's name, which under Robolectric is the
 * JVM's, so here it would call back on OkHttp's threads. This lets Retrofit take its phone platform
 * (OkHttp keeps its JVM one), as the app runs on a device.
 */
final class MainThreadCallbacks {
    private static boolean installed;

    static synchronized void install() {
        if (installed) return;
        installed = true;
        new okhttp3.OkHttpClient();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
