/*
 * Plays a one-shot entrance animation on the start screen. startIntro hides the screen's widgets
 * and logo and waits for the next pre-draw, when sizes and window positions are known.
 * playAnimation then measures a start pose for the logo parts and runs one of several
 * choreographies picked by the static variant. Each pose is a Placement: an offset and scale
 * applied at progress 0 that fade to no offset and scale 1 at progress 1. All parts run in one
 * AnimatorSet; its end or cancel restores every view, removes any overlay views and clears the
 * static running flag that isIdle reports.
 */
package llc.chinesepod.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;

/**
 * 启动页进场动画。
 * 变体由 variant 选择（1..7，其余值为默认变体）。
 */
public final class StartIntroAnimator {

    /**
     * Read once per playAnimation call; values 1 to 7 pick a case in its switch and any other
     * value runs the default case.
     */
    public static int variant = 2;

    /**
     * Start pose of one view: translation in pixels relative to its laid-out position, and the
     * scale it has at progress 0.
     */
    private static final class Placement {
        float transX;
        float transY;
        float scale;

        Placement(float transX, float transY, float scale) {
            this.transX = transX;
            this.transY = transY;
            this.scale = scale;
        }
    }

    /**
     * Measurements taken once per run in computeLayout: the container's size and window center, a
     * unit length from the mark's size, and the start poses of the mark, word, head and each
     * letter.
     */
    private static final class Layout {
        float centerX;
        float centerY;
        float width;
        float height;
        float unit;
        Placement markPlacement;
        Placement wordPlacement;
        Placement headPlacement;
        /**
         * Filled in the same order as IntroViews.logoLetters, so index i in both lists refers to
         * the same letter.
         */
        final List<Placement> letterPlacements = new ArrayList<>();
    }

    /**
     * Views looked up by id from the activity, plus otherViews: the root's direct children that
     * are not the logo, one of the four buttons or a tile.
     */
    private static final class IntroViews {
        ViewGroup root;
        View container;
        View logo;
        View mark;
        View head;
        View body;
        View foot;
        View word;
        final List<View> logoLetters = new ArrayList<>();
        View feedbackButton;
        View loginText;
        View settingsButton;
        View guestSettingsButton;
        final List<View> tiles = new ArrayList<>();
        final List<View> otherViews = new ArrayList<>();
    }

    /**
     * Set by startIntro; cleared when the animation set ends or is cancelled, or when
     * playAnimation throws.
     */
    private static boolean running = false;

    /**
     * Reads the current width and height, so it must run after layout; a view of size 0 gets pivot
     * 0,0.
     */
    private static void setPivotToCenter(View view) {
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
    }

    /**
     * fraction drives translation and is not clamped, so overshooting interpolators carry the view
     * past its layout position. scaleFraction is clamped to 0..1 and blends the scale from
     * placement.scale to 1. Example: placement.scale 0.5 with scaleFraction 0.5 gives (0.5 - 1) *
     * 0.5 + 1 = 0.75, and fraction 1.2 leaves a translation of -0.2 times the start offset.
     */
    private static void applyLayoutScaled(View view, Placement placement,
                                          float fraction, float scaleFraction) {
        float alpha = Math.max(0f, Math.min(1f, scaleFraction));
        view.setTranslationX(placement.transX * (1f - fraction));
        view.setTranslationY(placement.transY * (1f - fraction));
        float scale = (placement.scale - 1f) * (1f - alpha) + 1f;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Uses one progress value for both position and scale.
     */
    private static void applyLayout(View view, Placement placement, float fraction) {
        applyLayoutScaled(view, placement, fraction, fraction);
    }

    /**
     * Every custom effect is a 0-to-1 float animator whose listener reads getAnimatedValue as
     * progress. A null interpolator becomes linear rather than the platform's default easing.
     */
    private static ValueAnimator createValueAnimator(long startDelay, long duration,
                                                     TimeInterpolator interpolator,
                                                     ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator != null ? interpolator : new LinearInterpolator());
        animator.addUpdateListener(listener);
        return animator;
    }

    /**
     * True before the first startIntro call, and again after the animation set ends or the start
     * fails.
     */
    public static boolean isIdle() {
        return !running;
    }

    /**
     * The view's top-left in window coordinates plus half its width and height.
     */
    private static float[] getCenterInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{
                location[0] + view.getWidth() / 2f,
                location[1] + view.getHeight() / 2f
        };
    }

    /**
     * start_root must exist and have a parent, since root.getParent() is used without a check;
     * other lookups are stored as returned.
     */
    private static IntroViews collectViews(Activity activity) {
        IntroViews views = new IntroViews();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.start_root);
        views.root = root;
        // computeLayout measures this parent, not the root itself.
        views.container = (View) root.getParent();
        views.logo = activity.findViewById(R.id.img_start_logo);
        views.mark = activity.findViewById(R.id.iv_logo_mark);
        views.head = activity.findViewById(R.id.iv_logo_head);
        views.body = activity.findViewById(R.id.iv_logo_body);
        views.foot = activity.findViewById(R.id.iv_logo_foot);
        views.word = activity.findViewById(R.id.iv_logo_word);

        int[] letterIds = {
                R.id.iv_logo_l0, R.id.iv_logo_l1, R.id.iv_logo_l2,
                R.id.iv_logo_l3, R.id.iv_logo_l4, R.id.iv_logo_l5,
                R.id.iv_logo_l6, R.id.iv_logo_l7, R.id.iv_logo_l8,
                R.id.iv_logo_l9
        };
        // Letter order here sets the index used by letterPlacements and by the staggered delays of
        // variant 4.
        for (int id : letterIds) {
            views.logoLetters.add(activity.findViewById(id));
        }

        views.feedbackButton = activity.findViewById(R.id.btn_start_feedback);
        views.loginText = activity.findViewById(R.id.tv_start_login);
        views.settingsButton = activity.findViewById(R.id.btn_start_settings);
        views.guestSettingsButton = activity.findViewById(R.id.btn_start_settings_guest);

        int[] tileIds = {R.id.tile_study, R.id.tile_repeat, R.id.tile_write, R.id.tile_listen};
        for (int id : tileIds) {
            views.tiles.add(activity.findViewById(id));
        }

        // Only direct children of root are scanned, so deeper views are not faded on their own.
        for (int i = 0; i < views.root.getChildCount(); i++) {
            View child = views.root.getChildAt(i);
            if (child != views.logo && child != views.feedbackButton &&
                    child != views.loginText && child != views.settingsButton &&
                    child != views.guestSettingsButton && !views.tiles.contains(child)) {
                views.otherViews.add(child);
            }
        }
        return views;
    }

    /**
     * Must run after layout, since every value comes from current sizes and window positions. It
     * also sets the head's pivot as a side effect that variants 3 and 6 rely on.
     */
    private static Layout computeLayout(IntroViews views) {
        Layout layout = new Layout();
        int[] containerLoc = new int[2];
        views.container.getLocationInWindow(containerLoc);
        layout.width = views.container.getWidth();
        layout.height = views.container.getHeight();
        layout.centerX = containerLoc[0] + layout.width / 2f;
        layout.centerY = containerLoc[1] + layout.height / 2f;

        // The fixed reference lengths below are multiplied by scale, which maps a reference width
        // onto 80% of the container width. For a 1080 px wide container, scale is 864 / 1500 =
        // 0.576.
        float scale = layout.width * 0.8f / 1500f;
        float logoTop = layout.centerY - 1082f * scale / 2f;
        float[] markCenter = getCenterInWindow(views.mark);
        float[] wordCenter = getCenterInWindow(views.word);
        // Start scale that makes the mark's height match a scaled reference length.
        float markScale = 518f * scale / (views.mark.getHeight() * 0.91f);
        float markTargetX = layout.centerX - (layout.width * 0.8f) / 2f + 749f * scale;
        float markTargetY = logoTop + 421f * scale;
        // Offset from the mark's measured window center to the target point, so applying it at
        // progress 0 puts the center exactly there.
        layout.markPlacement = new Placement(
                markTargetX - markCenter[0],
                markTargetY - markCenter[1],
                markScale
        );
        // The word is centered on the same x as the mark and scaled so its width matches a scaled
        // reference length.
        float wordScale = 1198f * scale / views.word.getWidth();
        float wordTargetY = logoTop + 838f * scale;
        layout.wordPlacement = new Placement(
                markTargetX - wordCenter[0],
                wordTargetY - wordCenter[1],
                wordScale
        );

        // Fits an 800 by 900 reference box into the mark view, keeping its aspect ratio, and
        // centers it. For a 400 by 600 px mark the factor is min(0.5, 0.667) = 0.5, so markTop =
        // 300 - 225 = 75.
        float markBaseScale = Math.min(
                views.mark.getWidth() / 800f,
                views.mark.getHeight() / 900f
        );
        float markLeft = views.mark.getWidth() / 2f - 400f * markBaseScale;
        float markTop = views.mark.getHeight() / 2f - 450f * markBaseScale;
        float headPivotX = markLeft + 393f * markBaseScale;
        float headPivotY = markTop + 140f * markBaseScale;
        // Variant 6 divides by this length to size its final head scale.
        layout.unit = 100f * markBaseScale;
        views.head.setPivotX(headPivotX);
        views.head.setPivotY(headPivotY);
        // The head scales about its own pivot, not the mark's center, so a point at offset d from
        // the center drifts by d * (scale - 1). Adding that to the mark's translation keeps the
        // head where it would sit if it scaled with the mark. Example: offset -10 px and markScale
        // 0.5 add +5 px.
        float headOffsetX = headPivotX - views.mark.getWidth() / 2f;
        float headOffsetY = headPivotY - views.mark.getHeight() / 2f;
        layout.headPlacement = new Placement(
                layout.markPlacement.transX + headOffsetX * (markScale - 1f),
                layout.markPlacement.transY + headOffsetY * (markScale - 1f),
                markScale
        );

        // Same correction for each letter, measured from the word's center, so at progress 0 the
        // letters line up with the whole word's start pose.
        for (View letter : views.logoLetters) {
            float[] letterCenter = getCenterInWindow(letter);
            layout.letterPlacements.add(new Placement(
                    layout.wordPlacement.transX + (letterCenter[0] - wordCenter[0]) * (wordScale - 1f),
                    layout.wordPlacement.transY + (letterCenter[1] - wordCenter[1]) * (wordScale - 1f),
                    wordScale
            ));
        }
        return layout;
    }

    /**
     * Builds a new list on each call holding the widgets the variants fade in; no logo part is in
     * it.
     */
    private static List<View> collectAllViews(IntroViews views) {
        List<View> all = new ArrayList<>(views.otherViews);
        all.addAll(views.tiles);
        all.add(views.feedbackButton);
        all.add(views.loginText);
        all.add(views.settingsButton);
        all.add(views.guestSettingsButton);
        return all;
    }

    /**
     * Looks views up by id, so the start layout must already be set on the activity.
     */
    public static void startIntro(Activity activity) {
        running = true;
        IntroViews views = collectViews(activity);
        // Hidden at once so nothing shows in its laid-out place before the first animated frame.
        for (View child : collectAllViews(views)) {
            child.setAlpha(0f);
        }
        views.logo.setAlpha(0f);
        // A pre-draw callback runs after measure and layout, so computeLayout sees real sizes and
        // positions.
        views.root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first, so the animation is built only on the first pre-draw.
                views.root.getViewTreeObserver().removeOnPreDrawListener(this);
                try {
                    playAnimation(activity, views);
                } catch (Exception e) {
                    resetViews(views);
                    running = false;
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    /**
     * Restores alpha, translation, scale and rotation of every widget and logo part to defaults,
     * skipping null views. Pivots and overlay views are left as they are. Only each view's
     * ViewPropertyAnimator is cancelled here.
     */
    private static void resetViews(IntroViews views) {
        List<View> all = new ArrayList<>(collectAllViews(views));
        all.add(views.logo);
        all.add(views.mark);
        all.add(views.head);
        all.add(views.body);
        all.add(views.foot);
        all.add(views.word);
        all.addAll(views.logoLetters);
        for (View child : all) {
            if (child == null) continue;
            child.animate().cancel();
            child.setAlpha(1f);
            child.setTranslationX(0f);
            child.setTranslationY(0f);
            child.setScaleX(1f);
            child.setScaleY(1f);
            child.setRotation(0f);
        }
    }

    private static ObjectAnimator createFadeInAnimator(View view, long startDelay, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Adds one alpha 0-to-1 animator per widget from collectAllViews, all sharing the same delay
     * and length.
     */
    private static void addFadeIns(List<Animator> animators, IntroViews views,
                                   long startDelay, long duration) {
        for (View view : collectAllViews(views)) {
            animators.add(createFadeInAnimator(view, startDelay, duration));
        }
    }

    /**
     * Called from the pre-draw callback. Delays given to child animators count from the end of the
     * set's own 400 ms start delay.
     */
    private static void playAnimation(Activity activity, IntroViews views) {
        Layout layout = computeLayout(views);

        setPivotToCenter(views.mark);
        setPivotToCenter(views.word);
        for (View letter : views.logoLetters) {
            setPivotToCenter(letter);
        }
        // Mark and word are put in their start pose before the logo is made visible, so its first
        // drawn frame already shows them there.
        applyLayout(views.mark, layout.markPlacement, 0f);
        applyLayout(views.word, layout.wordPlacement, 0f);
        views.logo.setAlpha(1f);

        // Converts the dp amounts of variants 2 and 5 to pixels.
        float density = activity.getResources().getDisplayMetrics().density;
        List<Animator> valueAnimators = new ArrayList<>();
        List<View> overlayViews = new ArrayList<>();
        DecelerateInterpolator decelerate = new DecelerateInterpolator(2f);
        OvershootInterpolator overshoot = new OvershootInterpolator(1.2f);

        switch (variant) {
            case 1:
                // Mark and word move to place together while bowing out in opposite directions;
                // the widgets fade in from 500 ms.
                valueAnimators.add(createValueAnimator(0, 800, overshoot,
                        animation -> animateMarkSway(views, layout, animation)));
                valueAnimators.add(createValueAnimator(0, 800, overshoot,
                        animation -> animateWordSway(views, layout, animation)));
                addFadeIns(valueAnimators, views, 500, 350);
                break;

            // Delays chain the mark's phases back to back, each writing the mark's properties:
            // squash 0 to 180 ms, spin 180 to 820 ms, springy pulse 820 to 1000 ms. The word moves
            // from 340 to 900 ms.
            case 2: {
                // Peak height of the hop during the spin; at density 2 it is 110 px.
                float markDropY = 55f * density;
                ValueAnimator drop = createValueAnimator(0, 180, new DecelerateInterpolator(),
                        animation -> animateMarkDrop(views, layout, density, animation));
                ValueAnimator spin = createValueAnimator(180, 640, null,
                        animation -> animateMarkSpin(views, layout, markDropY, animation));
                ValueAnimator pulse = createValueAnimator(820, 180, new OvershootInterpolator(2f),
                        animation -> animateMarkPulse(views, layout, animation));
                ValueAnimator word = createValueAnimator(340, 560, new OvershootInterpolator(1.1f),
                        animation -> animateWordPlace(views, layout, animation));
                valueAnimators.add(drop);
                valueAnimators.add(spin);
                valueAnimators.add(pulse);
                valueAnimators.add(word);
                addFadeIns(valueAnimators, views, 700, 300);
                break;
            }

            case 3:
                // Here the mark stays in its layout place and the head, body and foot carry the
                // start pose. Body and foot fade out there and the head drops in. Body and foot
                // then grow back in place and the word is revealed.
                applyLayout(views.mark, layout.markPlacement, 1f);
                applyLayout(views.head, layout.headPlacement, 0f);
                setPivotToCenter(views.body);
                setPivotToCenter(views.foot);
                applyLayout(views.body, layout.markPlacement, 0f);
                applyLayout(views.foot, layout.markPlacement, 0f);
                ObjectAnimator hideMark = ObjectAnimator.ofFloat(views.body, View.ALPHA, 1f, 0f);
                hideMark.setDuration(160);
                ObjectAnimator hideMark2 = ObjectAnimator.ofFloat(views.foot, View.ALPHA, 1f, 0f);
                hideMark2.setDuration(160);
                valueAnimators.add(hideMark);
                valueAnimators.add(hideMark2);
                valueAnimators.add(createValueAnimator(120, 700, null,
                        animation -> animateHeadDrop(layout, views, animation)));
                valueAnimators.add(createValueAnimator(760, 200, overshoot,
                        animation -> animateFootAndBody(views, animation)));
                // A pivot at the left edge makes the reveal's horizontal scale grow from left to
                // right.
                views.word.setPivotX(0f);
                valueAnimators.add(createValueAnimator(780, 260, overshoot,
                        animation -> animateWordReveal(views, animation)));
                // Starts at once, hiding the word from 0 to 200 ms until the reveal brings it back
                // at 780 ms.
                ObjectAnimator hideWord = ObjectAnimator.ofFloat(views.word, View.ALPHA, 1f, 0f);
                hideWord.setDuration(200);
                valueAnimators.add(hideWord);
                addFadeIns(valueAnimators, views, 700, 350);
                break;

            case 4:
                // The word itself is shown in its layout place; each letter starts from its own
                // start pose instead.
                applyLayout(views.word, layout.wordPlacement, 1f);
                for (int i = 0; i < views.logoLetters.size(); i++) {
                    View letter = views.logoLetters.get(i);
                    Placement placement = layout.letterPlacements.get(i);
                    // The alternating sign sends even letters out to the left and odd ones to the
                    // right, by 9% of the container width, during their flight.
                    float amplitudeX = (i % 2 == 0 ? -1f : 1f) * 0.09f * layout.width;
                    applyLayout(letter, placement, 0f);
                    // Letter i starts after i * 40 ms, so the last of ten letters runs from 360 to
                    // 980 ms.
                    valueAnimators.add(createValueAnimator(i * 40L, 620,
                            new OvershootInterpolator(1.1f),
                            animation -> animateLogoLetter(letter, placement, amplitudeX, animation)));
                }
                // The mark moves to place alongside the letters, from 100 to 900 ms.
                valueAnimators.add(createValueAnimator(100, 800, decelerate,
                        animation -> updateMarkPosition(views, layout, animation)));
                addFadeIns(valueAnimators, views, 550, 350);
                break;

            // The logo fades and shrinks at its start pose while a soft vertical bar grows up from
            // below it. The bar then retracts upward, and the logo reappears in its layout place,
            // growing from half size.
            case 5: {
                // Added to the activity's content frame rather than the start root, and removed
                // when the set ends.
                View trail = new View(activity);
                GradientDrawable shape = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0x00E1001E, 0xE6E1001E, 0x00E1001E}
                );
                shape.setCornerRadius(60f * density);
                trail.setBackground(shape);
                ViewGroup androidContent = (ViewGroup) activity.findViewById(android.R.id.content);
                float barWidth = layout.width * 0.16f;
                // The bar's top sits 40 dp above the mark's current center; its bottom sits a
                // quarter of the container height below the container's center.
                float barTop = getCenterInWindow(views.mark)[1] - 40f * density;
                float barBottom = layout.centerY + layout.height * 0.25f;
                float barHeight = barBottom - barTop;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(barWidth), Math.round(barHeight));
                // 边距扣除 content 自身的 padding
                params.leftMargin = Math.round(layout.centerX - barWidth / 2f) - androidContent.getPaddingLeft();
                params.topMargin = Math.round(barTop) - androidContent.getPaddingTop();
                androidContent.addView(trail, params);
                overlayViews.add(trail);
                // A pivot at the bar's bottom makes scaling grow it upward; it starts fully
                // collapsed.
                trail.setPivotY(barHeight);
                trail.setScaleY(0f);
                trail.setAlpha(0.9f);
                valueAnimators.add(createValueAnimator(0, 260, new AccelerateInterpolator(),
                        animation -> animateLogoFadeOut(views, layout, trail, animation)));
                valueAnimators.add(createValueAnimator(200, 320, new DecelerateInterpolator(1.5f),
                        animation -> animateBarGrow(trail, barBottom, barTop, animation)));
                valueAnimators.add(createValueAnimator(520, 300, new AccelerateInterpolator(1.5f),
                        animation -> animateBarShrink(trail, animation)));
                valueAnimators.add(createValueAnimator(560, 340, overshoot,
                        animation -> animateLogoFadeIn(views, layout, animation)));
                addFadeIns(valueAnimators, views, 600, 350);
                break;
            }

            // The head swells to cover the screen while the other logo parts fade. A solid overlay
            // fades in to hide the switch to the plain layout, then fades out. No separate widget
            // fade-ins are used.
            case 6: {
                View dimmer = new View(activity);
                dimmer.setBackgroundColor(0xFFE1001E);
                dimmer.setAlpha(0f);
                ((ViewGroup) activity.findViewById(android.R.id.content))
                        .addView(dimmer, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                overlayViews.add(dimmer);
                // Final head scale derived from the screen diagonal. A 1080 by 1920 container has
                // a diagonal near 2203 px; times 0.75 is about 1652, and with a unit of 50 px this
                // gives about 33.
                float bigScale = (float) Math.hypot(layout.width, layout.height) * 0.75f / layout.unit;
                valueAnimators.add(createValueAnimator(0, 420, new AccelerateInterpolator(1.8f),
                        animation -> animateHeadScale(views, layout, bigScale, dimmer, animation)));
                // One-millisecond step at 420 ms, when the overlay is opaque: it resets every view
                // and shows the widgets under the cover.
                valueAnimators.add(createValueAnimator(420, 1, null,
                        animation -> finishAnimation(dimmer, views, animation)));
                // Fades the overlay out from 470 to 900 ms, uncovering the plain layout.
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(dimmer, View.ALPHA, 1f, 0f);
                fadeOut.setStartDelay(470);
                fadeOut.setDuration(430);
                fadeOut.setInterpolator(decelerate);
                valueAnimators.add(fadeOut);
                break;
            }

            case 7:
                // One linear track drives both position and scale of the mark and word through
                // animateBounce.
                valueAnimators.add(createValueAnimator(0, 900, null,
                        animation -> animateBounce(views, layout, animation)));
                addFadeIns(valueAnimators, views, 500, 400);
                break;

            default:
                // The logo runs to place while tiles rise from below one after another, other
                // children fade in, and the four buttons slide in from the sides. This case sets
                // its own alphas instead of calling addFadeIns.
                valueAnimators.add(createValueAnimator(0, 900, decelerate,
                        animation -> animateMarkAndWord(views, layout, animation)));
                // One delay per tile, matching the four tile ids collected.
                long[] tileDelays = {150, 250, 350, 450};
                for (int i = 0; i < views.tiles.size(); i++) {
                    View tile = views.tiles.get(i);
                    // The start offset is set now, so each tile waits below until its delay
                    // elapses.
                    tile.setTranslationY(layout.height * 0.35f);
                    valueAnimators.add(createValueAnimator(tileDelays[i], 450, decelerate,
                            animation -> animateTileRise(tile, layout, animation)));
                }
                for (View other : views.otherViews) {
                    valueAnimators.add(createFadeInAnimator(other, 350, 550));
                }
                View[] buttons = {
                        views.feedbackButton,
                        views.guestSettingsButton,
                        views.loginText,
                        views.settingsButton
                };
                // Same order as buttons: feedback and guest settings enter from the left, login
                // text and settings from the right, each starting 60% of the container width away.
                float[] buttonOffsets = {
                        -layout.width * 0.6f,
                        -layout.width * 0.6f,
                        layout.width * 0.6f,
                        layout.width * 0.6f
                };
                for (int i = 0; i < buttons.length; i++) {
                    View button = buttons[i];
                    float offset = buttonOffsets[i];
                    button.setTranslationX(offset);
                    valueAnimators.add(createValueAnimator(450, 450, new OvershootInterpolator(1.5f),
                            animation -> animateButtonSlide(button, offset, animation)));
                }
                break;
        }

        AnimatorSet set = new AnimatorSet();
        // All children start together; their own start delays set the order.
        set.playTogether(valueAnimators);
        set.setStartDelay(400);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After this every widget and logo part is opaque and untransformed, whichever
                // variant ran.
                resetViews(views);
                running = false;
                for (View overlay : overlayViews) {
                    if (overlay.getParent() instanceof ViewGroup) {
                        ((ViewGroup) overlay.getParent()).removeView(overlay);
                    }
                }
            }
        });
        set.start();
    }

    /**
     * Holds the mark at its start pose while scaling the head from the mark's start scale toward
     * bigScale. The head's own scale is that value divided by the mark's start scale, so it starts
     * at 1.
     */
    private static void animateHeadScale(IntroViews views, Layout layout, float bigScale,
                                         View dimmer, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayoutScaled(views.mark, layout.markPlacement, 0f, 0f);
        float markFinalScale = layout.markPlacement.scale;
        float headScale = markFinalScale + (bigScale - markFinalScale) * fraction;
        views.head.setScaleX(headScale / markFinalScale);
        views.head.setScaleY(headScale / layout.markPlacement.scale);
        // Body, foot and word are gone by progress 0.4; at 0.2 their alpha is 1 - 0.5 = 0.5.
        float bodyFade = 1f - Math.min(1f, fraction * 2.5f);
        views.body.setAlpha(bodyFade);
        views.foot.setAlpha(bodyFade);
        views.word.setAlpha(bodyFade);
        // The overlay ramps from 0 to 1 over the last 15% of progress; at 0.925 its alpha is 0.5.
        if (fraction > 0.85f) {
            dimmer.setAlpha((fraction - 0.85f) / 0.15f);
        }
    }

    /**
     * Runs on each update of a 1 ms animator; it only sets fixed values, so repeating it changes
     * nothing further.
     */
    private static void finishAnimation(View dimmer, IntroViews views, ValueAnimator animation) {
        dimmer.setAlpha(1f);
        resetViews(views);
        for (View child : collectAllViews(views)) {
            child.setAlpha(1f);
        }
    }

    /**
     * Moves the mark only, with position and scale on the same progress.
     */
    private static void updateMarkPosition(IntroViews views, Layout layout, ValueAnimator animation) {
        applyLayout(views.mark, layout.markPlacement, (float) animation.getAnimatedValue());
    }

    /**
     * Runs from 0 to 260 ms. The mark is held at its start pose while it shrinks, and the bar
     * reaches 35% of its height.
     */
    private static void animateLogoFadeOut(IntroViews views, Layout layout,
                                           View trail, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        views.logo.setAlpha(1f - fraction);
        applyLayoutScaled(views.mark, layout.markPlacement, 0f, 0f);
        applyLayoutScaled(views.word, layout.wordPlacement, 0f, 0f);
        // At progress 1 the mark's scale is markScale * 0.7.
        float shrink = layout.markPlacement.scale * (1f - 0.3f * fraction);
        views.mark.setScaleX(shrink);
        views.mark.setScaleY(shrink);
        trail.setScaleY(fraction * 0.35f);
    }

    /**
     * The pivot returns to the bottom, since this phase continues growing the bar upward from 35%
     * to full height.
     */
    private static void animateBarGrow(View trail, float barBottom, float barTop,
                                       ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        trail.setPivotY(barBottom - barTop);
        trail.setScaleY(0.35f + 0.65f * fraction);
    }

    /**
     * Moving the pivot to the top makes the bar shrink toward its top edge while it fades from 0.9
     * to 0.
     */
    private static void animateBarShrink(View trail, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        trail.setPivotY(0);
        trail.setScaleY(1f - fraction);
        trail.setAlpha(0.9f * (1f - fraction));
    }

    /**
     * Mark and word stand at their layout translation while both grow from half size. The
     * overshoot interpolator can push the grow factor above 1 before it settles at 1.
     */
    private static void animateLogoFadeIn(IntroViews views, Layout layout,
                                          ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        views.logo.setAlpha(Math.min(1f, Math.max(0f, fraction)));
        applyLayoutScaled(views.mark, layout.markPlacement, 1f, 1f);
        applyLayoutScaled(views.word, layout.wordPlacement, 1f, 1f);
        float grow = 0.5f + fraction * 0.5f;
        views.mark.setScaleX(grow);
        views.mark.setScaleY(grow);
        views.word.setScaleX(grow);
        views.word.setScaleY(grow);
    }

    /**
     * Carries the letter from its start pose to place and adds a sideways bulge: zero at both
     * ends, full amplitude at progress 0.5. Progress is clamped for the bulge, so it does not
     * reverse during overshoot. At 0.5, with amplitude -97 px, the letter sits 97 px left of its
     * interpolated path.
     */
    private static void animateLogoLetter(View letterView, Placement placement,
                                          float amplitudeX, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayout(letterView, placement, fraction);
        float clamped = Math.min(1f, Math.max(0f, fraction));
        letterView.setTranslationX(letterView.getTranslationX()
                + amplitudeX * (float) Math.sin(clamped * Math.PI));
    }

    /**
     * Clears the start pose left by earlier phases, then stretches the word horizontally from its
     * left-edge pivot; it is fully opaque by progress 0.5.
     */
    private static void animateWordReveal(IntroViews views, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        views.word.setTranslationX(0f);
        views.word.setTranslationY(0f);
        views.word.setScaleY(1f);
        views.word.setScaleX(Math.max(0f, fraction));
        views.word.setAlpha(Math.min(1f, Math.max(0f, fraction * 2f)));
    }

    /**
     * Body and foot reappear in their layout place, scaling from 40% to full size while their
     * alpha follows progress.
     */
    private static void animateFootAndBody(IntroViews views, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        float scale = 0.4f + 0.6f * fraction;
        for (View part : new View[]{views.body, views.foot}) {
            part.setTranslationX(0f);
            part.setTranslationY(0f);
            part.setScaleX(scale);
            part.setScaleY(scale);
            part.setAlpha(Math.min(1f, Math.max(0f, fraction)));
        }
    }

    /**
     * Position eases in faster than scale (exponents 2.2 and 1.5 on the remaining progress). The
     * lift from the absolute sine is 1 * 0.75 * 0.12 = 9% of the container height at progress
     * 0.25, but only 3% at 0.75.
     */
    private static void animateHeadDrop(Layout layout, IntroViews views, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        float invFraction = 1f - fraction;
        float liftX = (float) (1.0 - Math.pow(invFraction, 2.2));
        // 两次反弹，幅度随进度衰减
        float bounceY = (float) Math.abs(Math.sin(fraction * Math.PI * 2.0))
                * invFraction * 0.12f * layout.height;
        float scale = (float) (1.0 - Math.pow(invFraction, 1.5));
        applyLayoutScaled(views.head, layout.headPlacement, liftX, scale);
        views.head.setTranslationY(views.head.getTranslationY() - bounceY);
    }

    /**
     * Moves the word with one progress value for both position and scale.
     */
    private static void animateWordPlace(IntroViews views, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayout(views.word, layout.wordPlacement, fraction);
    }

    /**
     * The mark sits in its layout place while a squash of 118% wide by 84% tall springs back to 1
     * by 1. The overshoot interpolator carries it briefly past 1.
     */
    private static void animateMarkPulse(IntroViews views, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayout(views.mark, layout.markPlacement, 1f);
        views.mark.setScaleX(1.18f - 0.18f * fraction);
        views.mark.setScaleY(0.84f + 0.16f * fraction);
    }

    /**
     * Translation follows liftX on both axes while scale follows liftY. A hop then raises the mark
     * by up to dropY; its sine argument is capped, so the hop peaks near progress 0.43 and stays
     * at zero from about 0.87. The rotation ends at a full turn, which looks the same as none.
     */
    private static void animateMarkSpin(IntroViews views, Layout layout,
                                        float dropY, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        float liftX = (float) (1.0 - Math.pow(1f - fraction, 2.6));
        float liftY = (float) (1.0 - Math.pow(1f - fraction, 2.0));
        float spinProgress = (float) (1.0 - Math.pow(1f - fraction, 1.8));
        applyLayoutScaled(views.mark, layout.markPlacement, liftX, liftY);
        views.mark.setTranslationY(views.mark.getTranslationY()
                - dropY * (float) Math.sin(Math.min(1f, fraction * 1.15f) * Math.PI));
        views.mark.setRotation(360f * spinProgress);
    }

    /**
     * Holds the mark at its start pose, then sinks it by up to 26 dp while squashing it to 86%
     * height and widening it to 108%, relative to the start scale.
     */
    private static void animateMarkDrop(IntroViews views, Layout layout,
                                        float density, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayout(views.mark, layout.markPlacement, 0f);
        views.mark.setTranslationY(layout.markPlacement.transY + 26f * density * fraction);
        views.mark.setScaleY(layout.markPlacement.scale * (1f - 0.14f * fraction));
        views.mark.setScaleX(layout.markPlacement.scale * (1f + 0.08f * fraction));
    }

    /**
     * The result is used as travel progress, so values above 1 carry the logo past its place. The
     * first 45% eases out to 1.28, then a decaying cosine settles back toward 1. Scale follows a
     * separate ease that reaches full size at progress 0.5.
     */
    private static void animateBounce(IntroViews views, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        double scale;
        // At 0.225 this gives (1 - 0.5^2.5) * 1.28, about 1.05, so the logo is already slightly
        // beyond its place.
        if (fraction < 0.45f) {
            scale = (1.0 - Math.pow(1f - fraction / 0.45f, 2.5)) * 1.28;
        } else {
            // 超过目标后做衰减振荡回到 1
            double settle = (fraction - 0.45f) / 0.55f;
            // At settle 0 this equals 1.28, the first branch's end value, so the curve has no
            // jump. At settle 1 the envelope e^-3.6 is below 0.03, leaving under 1% of travel.
            scale = Math.exp(-3.6 * settle) * 0.28 * Math.cos(settle * 7.5398223686155035) + 1.0;
        }
        float alpha = (float) (1.0 - Math.pow(1f - Math.min(1f, fraction / 0.5f), 2.2));
        applyLayoutScaled(views.mark, layout.markPlacement, (float) scale, alpha);
        applyLayoutScaled(views.word, layout.wordPlacement, (float) scale, alpha);
    }

    /**
     * Mark and word share one progress for both position and scale.
     */
    private static void animateMarkAndWord(IntroViews views, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayout(views.mark, layout.markPlacement, fraction);
        applyLayout(views.word, layout.wordPlacement, fraction);
    }

    /**
     * The sideways bulge is zero at both ends and peaks at 8% of the container width to the left
     * at progress 0.5.
     */
    private static void animateMarkSway(IntroViews views, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        applyLayout(views.mark, layout.markPlacement, fraction);
        views.mark.setTranslationX(views.mark.getTranslationX()
                - layout.width * 0.08f * (float) Math.sin(Math.min(1f, Math.max(0f, fraction)) * Math.PI));
    }

    /**
     * The word's y and scale follow progress. Its x holds the full start offset until 0.4, then
     * closes linearly to zero at 1, plus a bulge to the right opposite the mark's. At 0.7 the hold
     * factor is 0.5, so x is half the start offset plus about 0.81 times 8% of the width.
     */
    private static void animateWordSway(IntroViews views, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        float holdFraction = Math.max(0f, (fraction - 0.4f) / 0.6f);
        applyLayout(views.word, layout.wordPlacement, fraction);
        float curveX = layout.wordPlacement.transX * (1f - holdFraction);
        views.word.setTranslationX(curveX
                + layout.width * 0.08f * (float) Math.sin(Math.min(1f, Math.max(0f, fraction)) * Math.PI));
    }

    /**
     * Alpha reaches 1 at two thirds of the progress; the rise distance matches the 35% start
     * offset set in the default case.
     */
    private static void animateTileRise(View tile, Layout layout, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        tile.setTranslationY(layout.height * 0.35f * (1f - fraction));
        tile.setAlpha(Math.min(1f, fraction * 1.5f));
    }

    /**
     * Slides from the start offset to 0, fully opaque by progress 0.5.
     */
    private static void animateButtonSlide(View button, float offset, ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        button.setTranslationX(offset * (1f - fraction));
        button.setAlpha(Math.min(1f, Math.max(0f, fraction * 2f)));
    }

}
