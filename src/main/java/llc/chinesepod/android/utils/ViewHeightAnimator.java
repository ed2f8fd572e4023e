/*
 * Expands and collapses a content view under a header by animating its layout height, keyed by an
 * int the caller chooses. Two maps carry the state between calls: heights caches each content's
 * measured natural height, and views holds the header of every key currently expanded, which is
 * what toggle reads to choose the direction. A content with no cached height is first shown once,
 * measured in a pre-draw pass and hidden again, then expanded. Each animation's duration follows
 * its pixel height, and the header can optionally be raised while expanded.
 */
package llc.chinesepod.android.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;

public class ViewHeightAnimator {
    //when enabled, the header is activated and raised (translationZ) while its content is expanded

    private boolean useElevation = false;
    /**
     * Z translation applied to an expanded header when useElevation is set; collapse resets it to
     * 0.
     */
    private float elevation = 0;


    //a map of the view's key id to the view itself
    private HashMap<Integer, View> views = new HashMap<>();
    //a map of the key to its drawn height
    private HashMap<Integer, Integer> heights = new HashMap<>();


    public interface MeasureCallback{
        void onMeasured(int key, View view);
    }

    public void measureThen(final View v, final int key, final MeasureCallback callback){
        // A zero layout height becomes WRAP_CONTENT so the measurement gives the content's natural
        // height rather than a 0, such as the one a finished collapse leaves.
        if (v.getLayoutParams() != null && v.getLayoutParams().height == 0) {
            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        v.setVisibility(View.VISIBLE);

        //show the view once so its height can be measured for the animation

        //call after the view is done measuring
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = v.getHeight();
                //remember the measured height
                heights.put(key, height);
                // The content is hidden again right after measuring, so the expand animation
                // starts from nothing.
                v.setVisibility(View.GONE);
                callback.onMeasured(key, v);
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning false cancels this frame's draw, so the content never flashes at full
                // height before the animation.
                return false;
            }
        });
    }

    public void removeView(int key){
        views.remove(key);
    }

    /**
     * The direction comes only from whether the key is in views; the header is registered when an
     * expansion starts and removed when a collapse ends.
     */
    public void toggle(final View header, final View content, final int key){
        //key is the identifier for anything really

        if (hasView(key)) {
            collapse(key, header, content, getHeight(key));
        } else {
            // A stored height of 0 does not count, so a content that measured empty is measured
            // again on every toggle.
            if (hasHeight(key)) {
                expand(key, header, content, getHeight(key));
            } else {
                measureThen(content, key, new MeasureCallback() {
                    @Override
                    public void onMeasured(int key, View v) {
                        expand(key, header, content, getHeight(key));
                    }
                });
            }
        }
    }


    @SuppressLint("NewApi")
    private void expand(final int key, final View header, final View content, int height) {
        // Heights step from 0 to the cached value, and the layout param stays at that fixed pixel
        // value, not WRAP_CONTENT, once the animation finishes.
        ValueAnimator animator = ValueAnimator.ofInt(0, height);
        animator.setDuration(clampDuration(height));
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                content.getLayoutParams().height = value;
                content.requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Registering at the start rather than the end means a toggle during the expansion
                // already collapses it.
                content.setVisibility(View.VISIBLE);
                putView(key, header);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();


        // translationZ and the activated state need API 21, hence the version check.
        if (useElevation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header.setActivated(true);
                header.setTranslationZ(elevation);
            }
        }
    }

    @SuppressLint("NewApi")
    private void collapse(final int key, final View header, final View content, int height) {
        ValueAnimator animator = ValueAnimator.ofInt(height, 0);
        animator.setDuration(clampDuration(height));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                Integer v = (Integer) a.getAnimatedValue();
                content.getLayoutParams().height = v;
                content.requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The content is hidden and the key dropped only at the end, so until then toggle
                // still treats it as expanded.
                content.setVisibility(View.GONE);
                removeView(key);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        //fade the content out while it collapses
        Animation alphaOut = new AlphaAnimation(1f, 0f);
        alphaOut.setDuration(clampDuration(height));
        content.startAnimation(alphaOut);
        animator.start();


        if (useElevation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header.setActivated(false);
                header.setTranslationZ(0);
            }
        }
    }


    // duration in ms follows the height in px, capped at 350
    private int clampDuration(int viewHeight) {
        // For example, a 200 px content animates in 200 ms and an 800 px one in 350 ms.
        return Math.min(viewHeight, 350);
    }


    public void putView(int key, View v){
        views.put(key, v);
    }

    /**
     * Forgets expanded keys and cached heights, so the next toggle of any key measures again.
     */
    public void clear(){
        views.clear();
        heights.clear();
    }

    public int getHeight(int key){
        return heights.get(key);
    }

    public boolean hasHeight(int key){
        return heights.get(key)!=null && heights.get(key) > 0;
    }

    public boolean hasView(int key){
        return views.get(key) != null;
    }

    public ViewHeightAnimator(boolean elevate, float elevation){
        useElevation = elevate;
        this.elevation = elevation;
    }
}
