/*
 * LinearLayout that can cap its measured width and height at pixel limits read from layout
 * attributes. onMeasure first estimates a wrap-content size from the widest and tallest child plus
 * margins. When that estimate exceeds a limit, it rewrites the incoming measure spec to the limit
 * before normal LinearLayout measuring runs. Sizes that are not wrap-content keep the parent's
 * spec size as their estimate.
 */
package llc.chinesepod.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import llc.chinesepod.android.R;

/**
 * LinearLayout whose measured size can be capped by a maximum width and height.
 */
public class LinearLayoutBounded extends LinearLayout {

    /**
     * A value of -1 means no limit; it stays -1 when the attribute is absent.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    public LinearLayoutBounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getLayoutParams() must be non-null here, so the view has to be inside a parent layout
        // before it is measured.
        final boolean widthWrapContent = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
        final boolean heightWrapContent = getLayoutParams().height == LayoutParams.WRAP_CONTENT;

        // Width starts at 0 only when both dimensions wrap content; if height is fixed, the spec
        // size is used even for a wrap-content width.
        int actualWidth = widthWrapContent ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        if (!heightWrapContent) {
            actualWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        int actualHeight = 0;

        if (widthWrapContent || heightWrapContent) {

            final int measuredChildCount = getChildCount();

            for (int i = 0; i < measuredChildCount; i++) {
                final View child = getChildAt(i);

                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                // The cast holds for LinearLayout children because LinearLayout.LayoutParams
                // extends MarginLayoutParams.
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                if (widthWrapContent) {
                    actualWidth = Math.max(actualWidth,
                            child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin);
                }

                if (heightWrapContent) {
                    actualHeight = Math.max(actualHeight,
                            child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
                }
            }
        }

        // Update width
        if ((maxWidth > -1) && (maxWidth < actualWidth)) {
            // Only the size is replaced and the parent's mode is kept; for example, maxWidth 200
            // with a child of 230 plus margins gives a spec of 200. Because actualHeight stays 0
            // unless height wraps content, the height cap only ever applies to wrap-content
            // heights.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        // Update height
        if ((maxHeight > -1) && (maxHeight < actualHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public LinearLayoutBounded(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the FrameLayoutBounded styleable: index 1 goes to the width limit and index 0 to
        // the height limit, both defaulting to -1.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutBounded, defStyleAttr,
                0);

        maxWidth = array.getDimensionPixelSize(1, -1);
        maxHeight = array.getDimensionPixelSize(0, -1);

        array.recycle();
    }
}
