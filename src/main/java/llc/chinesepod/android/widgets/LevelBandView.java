package llc.chinesepod.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

/**
 * Horizontally scrollable, colour-banded language-level selector.
 *
 * The levels are drawn as one band of colour cells that can be dragged,
 * flung or tapped; the band always snaps so that a level sits under the
 * arrow in the centre.
 */
public class LevelBandView extends View {

    /**
     * This fires once a snap settles, with the final level.
     */
    public interface OnLevelChosenListener {
        /**
         * @param userInitiated Whether the user triggered the change.
         */
        void onLevelChosen(int level, boolean userInitiated);
    }

    /**
     * This fires each time the level under the arrow changes, including during drags and flings.
     */
    public interface OnLevelShownListener {
        /** Callback when the level has changed. */
        void onLevelShown(int level);
    }

    /**
     * The colours that are associated with each level in the band.
     */
    private static final int[] LEVEL_COLORS =
            new int[]{0xFF2487C1, 0xFF35C567, 0xFFF7B500, 0xFFFF4D0F, 0xFFE1001E, 0xFF89006B};

    /**
     * Levels whose band colour is light enough to need dark, unshadowed text.
     */
    private static final boolean[] LIGHT_TEXT_FLAGS =
            new boolean[]{false, false, true, false, false, false};

    /**
     * The names of the individual levels mapped to each one of the colored bands.
     */
    private String[] levelNames =
            new String[]{"Newbie", "Elementary", "Pre-Intermediate", "Intermediate", "Upper-Intermediate", "Advanced"};

    /**
     * Field initialisers run after the super constructor, so getResources is already available
     * here.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /** Fills the band with the level colours. */
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Darkens the bottom edge of the band. */
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Draws the level names. */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Fills the arrow pointing down to the selected level. */
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Fades the left and right ends of the band into the fade colour. */
    private final Paint fadePaint = new Paint();

    /** Outline of the arrow pointing down to the selected level. */
    private final Path indicatorPath = new Path();

    /** Sizes of the band and the arrow, in pixels. */
    private final float bandHeight = 52f * density;
    private final float indicatorWidth = 22f * density;
    private final float indicatorHeight = 14f * density;

    /** Top edge of the band, below the arrow. */
    private final float bandTop = 8f * density + indicatorHeight + 6f * density + 6f * density;
    private final RectF bandRect = new RectF();
    private final int touchSlop;
    private int fadeColor = Color.WHITE;

    /** Width of one level cell. */
    private float cellWidth;

    /** Width of the colour transition at each side of a cell boundary. */
    private float gapWidth;

    /**
     * The position of the band offset governs the position where we are along
     * the spectrum.
     */
    private float bandOffset;
    /**
     * -1 means no level has been shown yet. getLevel then falls back to defaultLevel, and the next
     * updateLevel always reports a change.
     */
    private int currentLevel = -1;
    private int defaultLevel = 0;

    /**
     * cellWidth stays 0 until the first onSizeChanged. Drawing and touch are skipped until then,
     * because the offset and level maths divide by it.
     */
    private boolean sized;

    /** These are movement animation constants. */
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_SNAP = 1;
    private static final int ANIM_FLING = 2;
    private int animState = ANIM_IDLE;
    private float velocity;
    private float targetOffset;
    private int targetLevel;
    private boolean userInitiated;
    private long lastFrameNanos;

    /** Drag state. */
    private boolean touching;
    private boolean dragging;
    private float downX;
    private float startOffset;

    /** Tracks the drag velocity for flings. */
    private VelocityTracker velocityTracker;

    /** Listeners. */
    private OnLevelChosenListener chosenListener;
    private OnLevelShownListener shownListener;

    /** Advances the snap or fling animation by one frame. */
    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            if (animState == ANIM_IDLE) {
                return;
            }

            long now = System.nanoTime();
            // dt is capped at 32ms so that a stalled frame cannot make a single large integration
            // step that overshoots wildly.
            float dt = Math.min(0.032f, (now - lastFrameNanos) / 1e9f);
            lastFrameNanos = now;

            if (animState == ANIM_SNAP) {

                float springK = 200f;
                float damping = 10.5f;

                // This is a damped spring integrated with semi-implicit Euler: velocity first,
                // then position. The damping ratio is 10.5 / (2 * sqrt(200)), about 0.37, so the
                // band overshoots slightly before it settles.
                float acceleration = -springK * (bandOffset - targetOffset) - damping * velocity;
                velocity += acceleration * dt;
                bandOffset += velocity * dt;

                // The band settles once it is slower than 4dp/s and within 0.4dp of the target. It
                // is then placed exactly on the target.
                if (Math.abs(velocity) < 4f * density &&
                        Math.abs(bandOffset - targetOffset) < 0.4f * density) {

                    bandOffset = targetOffset;
                    animState = ANIM_IDLE;
                    // The level is updated before the listener is called, so getLevel already
                    // returns the chosen level inside the callback.
                    updateLevel(true);
                    invalidate();

                    if (chosenListener != null) {
                        chosenListener.onLevelChosen(targetLevel, userInitiated);
                    }
                    return;
                }
            }

            else {
                // Exponential friction: the speed drops by a factor of e^-4.2, about 0.015, per
                // second, or roughly 0.935 per 16ms frame.
                velocity *= Math.exp(-4.2f * dt);
                bandOffset += velocity * dt;

                // A fling may run 0.6 of a cell past either end. The last level gives the smallest
                // offset, because the offset decreases as the level grows.
                float minimum = levelToOffset(LEVEL_COLORS.length - 1) - cellWidth * 0.6f;
                float maximum = levelToOffset(0) + cellWidth * 0.6f;

                if (Math.abs(velocity) < 420f * density ||
                        bandOffset > maximum || bandOffset < minimum) {

                    // The fling hands over to a snap at the nearest level and keeps 40% of its
                    // speed, so there is no visible stop between the two.
                    startAnimation(offsetToLevel(bandOffset), velocity * 0.4f, true);
                    updateLevel(true);
                    invalidate();
                    return;
                }
            }

            updateLevel(true);
            invalidate();
            // The callback reposts itself each frame until the state is idle. stopAnimation only
            // changes the state, and the next run then returns early.
            postOnAnimation(this);
        }
    };

    /**
     * Default constructor takes a Context and AttributeSet. Initializes the
     * paints a bit.
     *
     * @param context The context
     * @param attrs The collection of attributes.
     */
    public LevelBandView(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        highlightPaint.setColor(0x14000000);

        // Focus is needed to receive the D-pad keys handled in onKeyDown.
        setFocusable(true);
        setClickable(true);
    }

    /**
     * Damps a scroll offset that lies beyond the first or last level.
     *
     * @param offset The value to clamp.
     *
     * @return The clamped value.
     */
    private float clampOffset(float offset) {
        // Past either end only 35% of the overshoot is applied, which gives a rubber-band feel.
        // For example, 100px past the first level shows as 35px.
        float minimum = levelToOffset(LEVEL_COLORS.length - 1);
        float maximum = levelToOffset(0);

        if (offset > maximum) {
            return maximum + (offset - maximum) * 0.35f;
        }

        if (offset < minimum) {
            return minimum + (offset - minimum) * 0.35f;
        }

        return offset;
    }

    /**
     * Convert a scalable pixel value (sp) to pixels.
     *
     * @param value The sp value to convert to pixels.
     *
     * @return The sp value converted to pixels.
     */
    private float spToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * Starts a spring animation that snaps the band to a level.
     *
     * @param level The level to snap to.
     * @param initialVelocity The velocity when the animation starts.
     * @param userInitiated Whether the user triggered the animation.
     */
    private void startAnimation(int level, float initialVelocity, boolean userInitiated) {
        animState = ANIM_SNAP;
        targetLevel = clampLevel(level);
        this.userInitiated = userInitiated;
        targetOffset = levelToOffset(targetLevel);
        velocity = initialVelocity;
        lastFrameNanos = System.nanoTime();

        postOnAnimation(frameCallback);
    }

    /** Stop the animation and mark the frame as idle. */
    private void stopAnimation() {
        animState = ANIM_IDLE;
    }

    /**
     * Updates the shown level from the band offset.
     *
     * @param fireSendAccessibility Whether to fire required accessibility events.
     */
    private void updateLevel(boolean fireSendAccessibility) {
        // Listeners and accessibility are notified only when the level actually changes.
        int level = offsetToLevel(bandOffset);

        if (level != currentLevel) {
            currentLevel = level;

            setContentDescription(levelNames[level]);

            if (shownListener != null) {
                shownListener.onLevelShown(level);
            }

            if (fireSendAccessibility) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            }
        }
    }

    /**
     * Converts a level into a scroll offset.
     *
     * @param level The level to convert.
     *
     * @return The cell offset.
     */
    private float levelToOffset(int level) {
        // The offset is the x position of the band's left edge. A level is centred when the middle
        // of its cell sits on centerX. At width 400px with a 168px cell, level 0 gives 116 and
        // level 5 gives -724.
        return centerX() - (level + 0.5f) * cellWidth;
    }

    /**
     * Calculates the center across the X axis.
     *
     * @return center X coordinate.
     */
    private float centerX() {
        return getWidth() / 2f;
    }

    /**
     * Converts an out of bounds level into an in-bounds level, if required.
     *
     * @param raw  The raw level.
     *
     * @return An in-bounds clamped level.
     */
    private int clampLevel(int raw) {
        return Math.max(0, Math.min(LEVEL_COLORS.length - 1, raw));
    }

    /**
     * Returns the color associated with a given level.
     *
     * @param level The level as an integer.
     *
     * @return The color code associated with the color.
     */
    public static int getLevelColor(int level) {
        // The index is clamped, so any int is accepted.
        return LEVEL_COLORS[Math.max(0, Math.min(LEVEL_COLORS.length - 1, level))];
    }

    /**
     * Starts a fling event, with a given velocity.
     *
     * @param velocityPx The current velocity in pixels-per-second.
     */
    private void startFling(float velocityPx) {
        animState = ANIM_FLING;
        velocity = velocityPx;
        lastFrameNanos = System.nanoTime();

        postOnAnimation(frameCallback);
    }

    /**
     * The level under the centre for a band offset.
     *
     * @param offset The current offset
     *
     * @return The current level of the scroll band.
     */
    private int offsetToLevel(float offset) {
        // Math.round(x - 0.5) equals floor(x), so this returns the cell whose span contains the
        // centre line, clamped to a valid level.
        return clampLevel(Math.round((centerX() - offset) / cellWidth - 0.5f));
    }

    /**
     * Returns the currently selected level or the default level.
     *
     * @return A non-negative integer representing the level of scrolling within the band.
     */
    public int getLevel() {
        return currentLevel < 0 ? defaultLevel : currentLevel;
    }

    /** Stops the animation and releases the velocity tracker. */
    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!sized) return;

        // This is the arrow at the selected level.
        int[] colors = LEVEL_COLORS;
        // The arrow colour follows the live offset, so it changes during a drag before any snap.
        int level = offsetToLevel(bandOffset);
        float centerX = centerX();
        float lineWidth = 8f * density;

        // These points cover the arrow pointing down.
        indicatorPath.reset();
        indicatorPath.moveTo(centerX - indicatorWidth / 2, lineWidth);
        indicatorPath.lineTo(centerX + indicatorWidth / 2, lineWidth);
        indicatorPath.lineTo(centerX, lineWidth + indicatorHeight);
        indicatorPath.close();

        indicatorPaint.setColor(colors[level]);
        canvas.drawPath(indicatorPath, indicatorPaint);

        // The band with all levels, shifted by the current offset.
        float cornerRadius = bandHeight / 2;
        bandRect.set(bandOffset, bandTop, bandOffset + cellWidth * colors.length, bandTop + bandHeight);

        canvas.save();
        // Translating the canvas and shifting the rect back to x = 0 keeps the band gradient,
        // which spans 0 to gradientWidth in local coordinates, moving with the band.
        canvas.translate(bandOffset, 0);
        bandRect.offset(-bandOffset, 0);

        canvas.drawRoundRect(bandRect, cornerRadius, cornerRadius, bandPaint);

        // Darken a thin strip along the bottom of the band.
        canvas.save();
        // The clip limits the darker pass to the bottom 3dp, following the rounded ends.
        canvas.clipRect(bandRect.left, bandRect.bottom - 3f * density, bandRect.right, bandRect.bottom);
        canvas.drawRoundRect(bandRect, cornerRadius, cornerRadius, highlightPaint);
        canvas.restore();

        // Display the level names, one band color at a time.
        for (int i = 0; i < colors.length; i++) {
            boolean selected = (i == level);
            textPaint.setTextSize(spToPx(selected ? 17f : 15f));

            if (LIGHT_TEXT_FLAGS[i]) {
                textPaint.setColor(0xFF3A2A00);
                textPaint.clearShadowLayer();
            }

            else {
                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(2f * density, 0, density, 0x2E000000);
            }

            // setColor also sets the alpha, so the alpha must be applied after it.
            textPaint.setAlpha(selected ? 255 : 199);

            // This position is in the translated space, so the names move with the band.
            float textX = (i + 0.5f) * cellWidth;
            float textY = bandRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;

            canvas.drawText(levelNames[i], textX, textY, textPaint);
        }

        canvas.restore();

        // Fade the left and right ends.
        canvas.drawRect(0, bandTop - 6f * density, getWidth(), getHeight(), fadePaint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int level = getLevel();

        // At the first or last level, the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && level < LEVEL_COLORS.length - 1) {
            startAnimation(level + 1, 0, true);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && level > 0) {
            startAnimation(level - 1, 0, true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 this is 68 + 104 + 12, which is 184px.
        int height = (int) (bandTop + bandHeight + 6f * density);

        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The cell is at most 168dp wide or 43% of the view width. For example, 360px at density 2
        // gives min(336, 154.8), which is 154.8px.
        cellWidth = Math.min(168f * density, width * 0.43f);
        // The gap scales with the cell. In the same example it is 52 * 154.8 / 336, about 24px.
        gapWidth = 26f * density * (cellWidth / (168f * density));

        textPaint.setTextSize(spToPx(15f));

        // This draws the banding gradient - only the gap pixels fade
        // between cells; the rest of the band reads as flat colour blocks.
        int cellCount = LEVEL_COLORS.length;
        int[] gradientColors = new int[cellCount * 2];
        float[] gradientStops = new float[cellCount * 2];
        float gradientWidth = cellWidth * cellCount;

        for (int i = 0; i < cellCount; i++) {
            gradientColors[i * 2] = LEVEL_COLORS[i];
            gradientColors[i * 2 + 1] = LEVEL_COLORS[i];

            // Each colour is held flat between its two stops, so neighbouring cells blend across
            // two gap widths around their shared border. The outer ends are not inset, so the
            // first and last colours reach the band edges.
            float start = (i * cellWidth + (i > 0 ? gapWidth : 0)) / gradientWidth;
            float end = ((i + 1) * cellWidth - (i < cellCount - 1 ? gapWidth : 0)) / gradientWidth;

            gradientStops[i * 2] = start;
            gradientStops[i * 2 + 1] = end;
        }

        Shader shader = new LinearGradient(
                0, 0, gradientWidth, 0, gradientColors, gradientStops, Shader.TileMode.CLAMP);
        bandPaint.setShader(shader);

        // This is the fading paint for the left and right band ends.
        int opaqueColor = fadeColor & 0x00FFFFFF;

        fadePaint.setShader(new LinearGradient(
                0, 0, width, 0,
                new int[]{fadeColor, opaqueColor, opaqueColor, fadeColor},
                new float[]{0f, 0.16f, 0.84f, 1f},
                Shader.TileMode.CLAMP));

        boolean firstSize = !sized;
        sized = true;

        stopAnimation();

        // The first sizing shows defaultLevel. Later resizes keep the level that was showing.
        bandOffset = levelToOffset(firstSize ? defaultLevel : getLevel());
        // Resetting the level forces the next update to report it. Passing false sends no
        // accessibility event.
        currentLevel = -1;
        updateLevel(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!sized) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any animation, so the finger catches a moving band.
                stopAnimation();
                touching = true;
                dragging = false;
                downX = event.getX();
                startOffset = bandOffset;

                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }

                velocityTracker.clear();
                velocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    return false;
                }

                velocityTracker.addMovement(event);
                float dx = event.getX() - downX;

                // Start dragging once the finger has moved past the touch slop.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;

                    if (getParent() != null) {
                        // This stops a scrolling parent from taking over the gesture once a
                        // horizontal drag starts.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }

                // When the user drags the band, move it along the offset.
                if (dragging) {
                    // The offset follows the total distance from the down point, not incremental
                    // moves.
                    bandOffset = clampOffset(startOffset + dx);
                    updateLevel(true);
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!touching) {
                    return false;
                }
                touching = false;
                velocityTracker.addMovement(event);

                // Perform a fling along the x-axis.
                if (dragging) {
                    // Units of 1000 give pixels per second, which is the unit used for velocity in
                    // frameCallback.
                    velocityTracker.computeCurrentVelocity(1000);

                    float xVelocity = velocityTracker.getXVelocity();
                    float maxVelocity = 4000f * density;
                    startFling(Math.max(-maxVelocity, Math.min(maxVelocity, xVelocity)));
                }

                // A tap on the band moves to the tapped level.
                else if (event.getY() >= bandTop - 6f * density) {
                    // Flooring the position within the band gives the tapped cell. Taps beyond
                    // either end clamp to the first or last level.
                    int level = clampLevel((int) Math.floor((event.getX() - bandOffset) / cellWidth));

                    startAnimation(level, 0, true);
                    performClick();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag snaps to the nearest level. A cancel without a drag leaves the
                // band as it is.
                if (touching && dragging) {
                    startAnimation(offsetToLevel(bandOffset), 0, true);
                }
                touching = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sets the colour the band ends fade into. Default is white.
     *
     * @param color The fade color.
     */
    public void setFadeColor(int color) {
        fadeColor = color;
        // Before sizing, the colour is only stored and is applied at the first onSizeChanged.
        if (sized) {
            int opaqueColor = fadeColor & 0x00FFFFFF;

            fadePaint.setShader(new LinearGradient(
                    0, 0, getWidth(), 0,
                    new int[]{fadeColor, opaqueColor, opaqueColor, fadeColor},
                    new float[]{0f, 0.16f, 0.84f, 1f},
                    Shader.TileMode.CLAMP));
            invalidate();
        }
    }

    /**
     * Moves the band to a level without animation.
     *
     * @param level The level to show; clamped to the valid range.
     */
    public void setLevel(int level) {
        int clamped = clampLevel(level);

        stopAnimation();

        // Before sizing, the level is only stored and is applied at the first onSizeChanged. No
        // chosen callback fires either way.
        if (!sized) {
            defaultLevel = clamped;
            return;
        }

        bandOffset = levelToOffset(clamped);
        updateLevel(false);
        invalidate();
    }

    /**
     * Replaces the level names; ignored unless there is one name per level.
     *
     * @param names The new level names.
     */
    public void setLevelNames(String[] names) {
        if (names != null && names.length == LEVEL_COLORS.length) {
            // The copy keeps later changes to the caller's array out of the view. An array of the
            // wrong length is ignored.
            levelNames = names.clone();
        }
        invalidate();
    }

    /**
     * Sets the listener for when a level has been chosen.
     *
     * @param listener The chosen listener
     */
    public void setOnLevelChosenListener(OnLevelChosenListener listener) {
        chosenListener = listener;
    }

    /**
     * Sets the listener callback for when the level has changed.
     *
     * @param listener The listener to use.
     */
    public void setOnLevelShownListener(OnLevelShownListener listener) {
        shownListener = listener;
    }
}
