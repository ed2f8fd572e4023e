/*
 * Plays a view animation loaded from a resource. The animation uses an accelerate-decelerate curve
 * and keeps the view in its end state. An optional callback is told when it starts, with the
 * animation's duration, and when it ends. A new call cancels the view's current animation first,
 * so calls made one after another on the same view replace the running one.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {
    public interface AnimationCallback {
        void onAnimationStarted(long duration);
        void onAnimationEnd();
    }

    public static void startAnimation(Context context, View view, int animationRes, AnimationCallback callback) {
        if (view.getAnimation() != null) view.getAnimation().cancel();
        Animation anim = AnimationUtils.loadAnimation(context, animationRes);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setFillAfter(true); // Keeps the view at the animation end state
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The callback may be null; both listener methods check it, so callers can start
                // an animation without listening.
                if (callback != null) callback.onAnimationEnd();
            }
            @Override
            public void onAnimationStart(Animation animation) {
                // The duration reported is taken from the loaded animation object.
                if (callback != null) callback.onAnimationStarted(animation.getDuration());
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }
}
