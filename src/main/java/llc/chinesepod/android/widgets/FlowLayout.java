/*
 * Lays out children in rows that wrap when the next child would overflow the width inside the
 * padding, and centres each row horizontally. onMeasure measures every child that is not GONE and
 * adds up the row heights; onLayout then breaks rows with the same test on the measured sizes and
 * places each row once it is full. Both passes cast child params to MarginLayoutParams, which the
 * generateLayoutParams overrides supply, and onLayout uses the sizes that onMeasure recorded.
 */
package llc.chinesepod.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that arranges children in horizontally centred rows, wrapping to a
 * new row when the current one is full.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get margin-capable params, so the MarginLayoutParams casts
        // in both passes succeed.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new MarginLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected void onLayout(boolean didChange, int left, int top, int right, int bottom) {

        int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
        int positionY = getPaddingTop();

        int rowWidth = 0;
        int rowHeight = 0;
        int rowStartIndex = 0;

        int childCount = getChildCount();

        // The extra pass with a null view flushes the last row.
        for (int i = 0; i <= childCount; i++) {
            View view = i < childCount ? getChildAt(i) : null;

            if (view == null || view.getVisibility() != GONE) {

                int childWidth;
                int childHeight;

                if (view != null) {
                    MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();

                    childWidth = view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                    childHeight = view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                } else {
                    childWidth = 0;
                    childHeight = 0;
                }

                // A child that does not fit closes the row, but only if the row already holds
                // something. A child wider than the row therefore sits alone on its own row
                // instead of leaving an empty row behind. Example: width 300 and children 120, 120
                // and 100; 240 + 100 > 300, so the third child starts row two.
                if (view == null || rowWidth + childWidth > availableWidth && rowWidth > 0) {
                    // Lay out the finished row, centred horizontally.
                    int positionX = getPaddingLeft() + Math.max(0, (availableWidth - rowWidth) / 2);

                    // This walks every index up to i, including GONE children, which are skipped
                    // without taking any space.
                    for (; rowStartIndex < i; rowStartIndex++) {
                        View child = getChildAt(rowStartIndex);

                        if (child.getVisibility() != GONE) {
                            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();

                            int childLeft = layoutParams.leftMargin + positionX;
                            int childTop = layoutParams.topMargin + positionY;

                            child.layout(childLeft, childTop,
                                    childLeft + child.getMeasuredWidth(),
                                    childTop + child.getMeasuredHeight());

                            positionX += child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                        }
                    }

                    positionY += rowHeight;

                    // For the null view the last row has just been placed, so layout ends here.
                    if (view == null) {
                        return;
                    }

                    // The child that overflowed becomes the first child of the new row, and its
                    // size is added below.
                    rowStartIndex = i;
                    rowWidth = 0;
                    rowHeight = 0;
                }

                rowWidth += childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthAtMost = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int totalRowHeight = 0;

        int rowWidth = 0;
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            if (view.getVisibility() == GONE) {
                continue;
            }

            // No width is counted as used, so each child can measure up to the full width
            // available.
            measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0);

            MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();

            int widthWithMargin = view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            int heightWithMargin = view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

            boolean fitsInRow = rowWidth + widthWithMargin <= widthAtMost;

            // This matches the row-break test in onLayout: an empty row always takes the child.
            if (!fitsInRow && rowWidth > 0) {
                totalRowHeight += rowHeight;
                rowWidth = rowHeight = 0;
            }

            rowWidth += widthWithMargin;
            rowHeight = Math.max(rowHeight, heightWithMargin);
        }

        // Adds the height of the last, still open row. With no visible children the height is only
        // the padding.
        totalRowHeight += rowHeight;
        totalRowHeight += getPaddingTop() + getPaddingBottom();

        // The width asks for the whole offered size, and resolveSize fits both values to the
        // parent's constraints.
        setMeasuredDimension(
                resolveSize(widthAtMost + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalRowHeight, heightMeasureSpec));
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return new MarginLayoutParams(layoutParams);
    }
}
