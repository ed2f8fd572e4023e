package llc.chinesepod.android.utils;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Shapes a main-screen tab's root view once its views are bound.
 */
public class LayoutHelper {

    /**
     * Keeps the tab clear of the system bars when the window draws behind them: their insets are
     * added to the padding the layout gave. A window that fits the system bars itself passes no
     * insets, and the padding stays as it is.
     */
    public static void applyLayout(View view) {
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
