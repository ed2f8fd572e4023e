package llc.chinesepod.android.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import llc.chinesepod.android.widgets.CustomClickableSpan;

/**
 * Wraps each pattern match in a CustomClickableSpan and routes its events to a LinkifyCallback.
 */
public class Linkify
{
	
    /**
     * Filters out match candidates.
     */
    public interface MatchFilter
    {
        /**
         * Examines the character span matched by the pattern and determines if the match
         * should be turned into a link.
         *
         * @param s The body of text against which the pattern is being matched.
         * @param start The start position of the matched pattern, the first character of the
         * matching span.
         * @param end The end position of the matched pattern, the character
         * after the match.
         * @return Whether this match should be turned into a link.
         */
        boolean acceptMatch(CharSequence s, int start, int end);
    }
    
    /**
     * Scans the text of the provided TextView and turns all matches
     * of the pattern into clickable spans.
     */
    public static final void addLinks(TextView text, Pattern pattern, Object link, int match_group_id, LinkifyCallback callback)
    {
        // The text and movement method change only when at least one span was added.
        SpannableString spannable = SpannableString.valueOf(text.getText());

        boolean linksAdded = addLinksWithCallback(spannable, pattern, link, match_group_id, null, callback);
        if (linksAdded)
        {
            text.setText(spannable);
            addLinkMovementMethod(text, callback);
        }
    }
    
    /**
     * A null filter accepts every match, and addLinks always passes null. The span covers the
     * whole match, while matchGroupId is only handed to the span.
     */
    private static boolean addLinksWithCallback(SpannableString text, Pattern pattern, Object matchObject, int matchGroupId, MatchFilter videoFilter, LinkifyCallback listener)
    {
        boolean hasMatches = false;
        Matcher m = pattern.matcher(text);

        while (m.find())
        {
            int start = m.start();
            int end = m.end();
            boolean allowed = true;

            if (videoFilter != null)
                allowed = videoFilter.acceptMatch(text, start, end);

            if (allowed)
            {
                hasMatches = true;
                applyLink(matchObject, matchGroupId, start, end, text, listener);
            }
        }

        // Called even when nothing matched, so the listener must be non-null.
        listener.clickableSpansAdded(text);
        
        return hasMatches;
    }
    
    private static final void applyLink(Object matchObject, int matchGroupId, int start, int end, Spannable spannable, LinkifyCallback listener)
    {   
        CustomClickableSpan span = new CustomClickableSpan(matchObject, matchGroupId, spannable, start, end, listener);

        // The callback sees each span before it is attached to the text.
        listener.addedClickableSpan(matchObject, span, spannable, start, end);

        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    
    /**
     * Sets the text's movement method to LinkMovementMethod if it isn't one already
     * and its links are clickable.
     */
    private static final void addLinkMovementMethod(TextView text, LinkifyCallback callback)
    {
        MovementMethod mm = text.getMovementMethod();

        // Keeps an existing LinkMovementMethod and sets one only when the view's links are
        // clickable; otherwise the spans do not respond to taps.
        if ((mm == null || !(mm instanceof LinkMovementMethod)))
        {
            if (text.getLinksClickable())
            {
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
    public interface LinkifyCallback
    {
        public void addedClickableSpan(Object matchObject, CustomClickableSpan span, Spannable spannable, int start, int end);

        public void clickableSpansAdded(Spannable spannable);
        
        public void onClick(Object matchObject, CustomClickableSpan span);
    }
}
