package llc.chinesepod.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import llc.chinesepod.android.R;

/**
 * FrameLayout whose measured size can be capped by a maximum width and height, from the
 * bounded_maxWidth and bounded_maxHeight attributes or setMaxHeight.
 */
public class FrameLayoutBounded extends FrameLayout {

    private int maxWidth = -1;
    private int maxHeight = -1;

    public FrameLayoutBounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayoutBounded(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutBounded, defStyleAttr, 0);

        // The -1 default leaves that side uncapped.
        maxWidth = array.getDimensionPixelSize(R.styleable.FrameLayoutBounded_bounded_maxWidth, -1);
        maxHeight = array.getDimensionPixelSize(R.styleable.FrameLayoutBounded_bounded_maxHeight, -1);

        array.recycle();
    }

    /**
     * A value of -1 removes the cap.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap only lowers the size offered; a smaller offer is kept, and an unspecified one
        // becomes at most the cap.
        if (maxWidth > -1 && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(widthMeasureSpec) > maxWidth)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        if (maxHeight > -1 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > maxHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
