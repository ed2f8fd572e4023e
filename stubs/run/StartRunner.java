// The device's stand-in: Robolectric is the host. Starts the API stand-in on 127.0.0.1, points ApiConfig at
// it, sets up the device's part (run/Device.java), launches the launcher activity with the app's own App class,
// lets the main looper run until the next screen is resumed, prints that screen's name and visible texts and
// saves a PNG of it.
// Run it with: mvn -B test -Dtest=StartRunner   (the picture goes to target/start.png)

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import api.ApiStandIn;
import llc.chinesepod.android.activities.SplashActivity;
import run.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    /** Sets up the device (run.Device), runs the launcher until it hands over to the next screen, takes the
     *  finished launcher through pause, stop and destroy, and returns the next screen, resumed. */
    public static Activity start(Intent launch) throws Exception {
        Device.prepare();
        ActivityController<SplashActivity> launcher = Device.show(Robolectric.buildActivity(SplashActivity.class, launch).setup());
        Activity splash = launcher.get();
        Intent next = null;
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        if (next == null) throw new IllegalStateException("the launcher opened no screen");
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Device.open(launcher, Robolectric.buildActivity(screen, next)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    @Test
    public void run() throws Exception {
        ApiStandIn server = ApiStandIn.start();
        server.pointApiConfigHere();
        try {
            Activity activity = start(new Intent());
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("resumed: " + activity.getClass().getName() + "\n" + texts);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
