/*
 * Clickable text span that records its text, range and attached data, and forwards clicks to a
 * LinkHighlighter.SpanListener together with itself. It draws with no underline and, when
 * highlighted, with a translucent background.
 */
package llc.chinesepod.android.widgets;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import llc.chinesepod.android.utils.LinkHighlighter;

public class TappableSpan extends ClickableSpan {

    private final static String TAG = TappableSpan.class.getSimpleName();
    public Spannable text;
    public int start;
    public int end;
    public Object data;

    private LinkHighlighter.SpanListener listener;
    private boolean highlighted;
    private int position;


    public TappableSpan(Object data, int pos, Spannable text, int start, int end, LinkHighlighter.SpanListener listener) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.listener = listener;
        this.data = data;
        this.position = pos;
    }

    /**
     * Only changes the flag; the new background appears the next time the text redraws and
     * updateDrawState runs.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            // Passes this span so the listener can read its text, start and end.
            listener.onSpanClicked(data, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // A bgColor of 0 gives no background when the span is not highlighted.
        ds.bgColor = highlighted ? 0x60EFBAB5 : 0;
        ds.setUnderlineText(false);
    }

}
