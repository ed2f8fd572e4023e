/*
 * Clickable text span that remembers the Spannable and range it was applied to plus an arbitrary
 * payload, forwards clicks to a Linkify callback, and paints a background only while flagged as
 * pressed.
 */
package llc.chinesepod.android.widgets;

import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import llc.chinesepod.android.utils.Linkify;

public class CustomClickableSpan extends ClickableSpan {

    private static final String TAG = CustomClickableSpan.class.getSimpleName();

    public Spannable spannable;
    public int start;
    public int end;
    public Object object;
    private Linkify.LinkifyCallback callback;
    private boolean isPressed;
    private int pressedBackgroundColor;

    public CustomClickableSpan(Object object,
                               int pressedBackgroundColor,
                               Spannable spannable,
                               int start,
                               int end,
                               Linkify.LinkifyCallback linkifyCallback) {
        this.spannable = spannable;
        this.start = start;
        this.end = end;
        this.callback = linkifyCallback;
        this.object = object;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    /**
     * Only changes the flag that updateDrawState reads; the new background shows the next time the
     * text is drawn.
     */
    public void setPressed(boolean isSelected) {
        this.isPressed = isSelected;
    }

    @Override
    public void onClick(View widget) {
        // With no callback a click does nothing; the span passes itself so the callback can read
        // its spannable, start and end.
        if (callback != null) {
            callback.onClick(object, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // fixed translucent highlight while pressed
        ds.bgColor = isPressed ? 1626323637 : Color.TRANSPARENT;
        // Underline is turned off, so the pressed background is the only visual marking of the
        // link.
        ds.setUnderlineText(false);
    }
}
