package llc.chinesepod.android.utils;

import android.content.Context;
import android.view.View;

/**
 * Shows or hides a view with an animation resource, through AnimationHelper. The callback may be
 * null.
 */
public class AnimUtils {

    /**
     * The view is made visible first, so the animation plays on it.
     */
    public static void animateIn(Context context, View view, int animationRes, AnimationHelper.AnimationCallback callback) {
        view.setVisibility(View.VISIBLE);
        AnimationHelper.startAnimation(context, view, animationRes, callback);
    }

    /**
     * The view is gone once the animation ends, before the callback's onAnimationEnd.
     */
    public static void animateOut(Context context, View view, int animationRes, AnimationHelper.AnimationCallback callback) {
        AnimationHelper.startAnimation(context, view, animationRes, new AnimationHelper.AnimationCallback() {
            @Override
            public void onAnimationStarted(long duration) {
                if (callback != null) callback.onAnimationStarted(duration);
            }

            @Override
            public void onAnimationEnd() {
                view.clearAnimation();
                view.setVisibility(View.GONE);
                if (callback != null) callback.onAnimationEnd();
            }
        });
    }
}
