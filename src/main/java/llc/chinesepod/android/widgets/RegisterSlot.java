/*
 * Register button that builds its own bold, single-line label in code and shows itself only while
 * the app reports no logged-in user. Visibility is rechecked at construction and each time the
 * window becomes visible, by unwrapping the context down to an Activity whose Application is App.
 * onMeasure checks whether the label's natural width fits the available width. If it does not,
 * onMeasure and onLayout collapse the label to zero size instead of clipping the text.
 */
package llc.chinesepod.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.NavigationKt;

public class RegisterSlot extends FrameLayout {

    private final TextView label;
    private final boolean bigStyle;
    /**
     * Set on every onMeasure and read by onLayout, so the layout pass must follow a measure pass.
     */
    private boolean textFits = true;

    public RegisterSlot(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RegisterSlot);
        // Index 0 of the RegisterSlot styleable selects the big variant, which changes the text,
        // the text size, the height and the gravity.
        bigStyle = ta.getBoolean(0, false);
        ta.recycle();

        // Converts dp to pixels: 18 dp of horizontal padding and a height of 38 dp, or 52 dp for
        // the big variant; at density 2 that is 36 px padding and 76 or 104 px height.
        final float d = getResources().getDisplayMetrics().density;

        label = new TextView(context);
        label.setText(bigStyle ? R.string.register_button_big : R.string.register_button);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigStyle ? 18 : 16);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setBackgroundResource(R.drawable.bg_signup_button);
        label.setPadding(Math.round(18 * d), 0, Math.round(18 * d), 0);
        label.setClickable(true);
        label.setFocusable(true);
        label.setContentDescription(label.getText());
        label.setOnClickListener(v -> onButtonClick(v));

        addView(label, new LayoutParams(bigStyle ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                Math.round((bigStyle ? 52 : 38) * d),
                bigStyle ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL));

        updateVisibility();
    }

    private void onButtonClick(final View view) {
        NavigationKt.openAccount(getContext(), true);
    }

    public void updateVisibility() {
        Context c = getContext();
        // Context wrappers such as themed contexts are peeled off until an Activity is found or no
        // wrapper remains.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // Defaults to visible when no Activity or no App application can be reached.
        boolean visible = true;
        if (c instanceof Activity && ((Activity) c).getApplication() instanceof App) {
            final App app = (App) ((Activity) c).getApplication();
            visible = !app.appComponent.isLoggedIn();
        }
        final int v = visible ? View.VISIBLE : View.GONE;
        // Only calls setVisibility on a real change, which avoids extra layout requests.
        if (getVisibility() != v) {
            setVisibility(v);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        if (!textFits) {
            label.layout(0, 0, 0, 0);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Measures the label unconstrained to get its full single-line width, padding included.
        label.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int textW = label.getMeasuredWidth();
        // With an UNSPECIFIED width the text always fits; otherwise, with 300 px available after
        // padding and a label 320 px wide, textFits becomes false.
        textFits = (widthMode == MeasureSpec.UNSPECIFIED) || textW <= widthAvailable;
        if (!textFits) {
            // The label is measured at 0 by 0, and this view reports height 0 and a width of
            // either the exact spec size or 0.
            label.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            setMeasuredDimension(
                    widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : 0,
                    0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Rechecks the login state whenever the window is shown again.
        if (visibility == View.VISIBLE) {
            updateVisibility();
        }
    }
}
