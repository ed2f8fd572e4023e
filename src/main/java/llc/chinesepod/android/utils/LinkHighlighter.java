package llc.chinesepod.android.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import llc.chinesepod.android.widgets.TappableSpan;

/**
 * Applies TappableSpans to a TextView wherever a regex pattern matches.
 *
 * Each time {@link #linkify} is invoked, the caller supplies:
 *   - a Pattern to match in the TextView's text
 *   - the "spanClickCallbacks" object that is passed to each span and to the listener
 *   - a color highlight index for the spans
 *   - a SpanListener that is notified as spans are created and applied
 */
public class LinkHighlighter {
    /**
     * A filter that can selectively reject certain matches when adding
     * spans to a TextView.
     */
    public interface MatchFilter {
        public boolean matches(CharSequence s, int start, int end);
    }

    /**
     * A listener for the spans created by {@link LinkHighlighter#linkify}.
     */
    public interface SpanListener {
        public void onSpanClicked(Object spanClickCallbacks, TappableSpan span);

        /**
         * Fires every time a new span is created and immediately before it is added to the text.
         */
        public void onSpanCreated(Object spanClickCallbacks, TappableSpan span, Spannable view, int start, int end);
        public void onSpansApplied(Spannable text);
    }

    private static final void ensureLinkMovement(TextView textView, LinkHighlighter.SpanListener listener) {
        MovementMethod method = textView.getMovementMethod();
        // Spans receive taps only through LinkMovementMethod. The method is left alone when one is
        // already set or links are not clickable.
        if ((method == null || !(method instanceof android.text.method.LinkMovementMethod)) && textView.getLinksClickable()) {
            textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }
    }

    /**
     * The text is replaced only when at least one span was added. listener must be non-null, and
     * onSpansApplied fires even with no matches.
     */
    public static final void linkify(TextView view, Pattern pattern, Object spanClickCallbacks, int colorHightlightIdx, SpanListener listener) {
        final SpannableString spannable = SpannableString.valueOf(view.getText());
        if (applySpans(spannable, pattern, spanClickCallbacks,  colorHightlightIdx, null, listener)) {
            view.setText(spannable);
            ensureLinkMovement(view, listener);
        }
    }

    /**
     * A null filter accepts every match; linkify always passes null.
     */
    private static boolean applySpans(SpannableString spannable, Pattern pattern,
                                         Object spanClickCallbacks, int colorHightlightIdx,
                                      MatchFilter filter, SpanListener listener) {

        boolean hasMatches = false;
        final Matcher m = pattern.matcher(spannable);
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();
            if (filter == null || filter.matches(spannable, start, end)) {

                // Create a single span and apply it
                attachSpan(spanClickCallbacks, colorHightlightIdx, start, end, spannable, listener);
                hasMatches = true;
            }
        }
        listener.onSpansApplied(spannable);
        return hasMatches;
    }

    private static final void attachSpan(Object spanClickCallbacks, int colorHightlightIdx, int start, int end, Spannable spannable, SpanListener listener) {
        TappableSpan span = new TappableSpan(spanClickCallbacks, colorHightlightIdx, spannable, start, end, listener);
        // The listener runs before setSpan, so it sees the span before it is part of the text.
        listener.onSpanCreated(spanClickCallbacks, span, spannable, start, end);
        // Text inserted at either edge of the match is not covered by the span.
        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
