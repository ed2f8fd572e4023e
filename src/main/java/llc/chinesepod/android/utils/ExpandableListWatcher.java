/*
 * Animates a list item's hidden child view open and closed by tweening its layout height, keeping
 * per-position state between clicks. onExpandableItemClicked picks the path: a position in
 * expandedItems collapses, a position with a stored height expands at once, and otherwise the view
 * is first measured through a one-shot pre-draw listener that stores the height and then expands.
 * Expand registers the container when its animation starts, and collapse removes it when its
 * animation ends. When elevation is enabled, on API 21 and later the container is raised while
 * expanded.
 */
package llc.chinesepod.android.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;

// Animates expanding and collapsing of list items
public class ExpandableListWatcher {
	 
	private static final String TAG = ExpandableListWatcher.class.getSimpleName();
	
	
	/**
	 * When true, expand activates the container and lifts it by translationZ; collapse resets
	 * both.
	 */
	private boolean elevateOnExpand = false;
	private float translationZ = 0.0f;

	// Container views of expanded items, by position
	private HashMap<Integer, View> expandedItems;
	// Holds the height items to be expanded
	private HashMap<Integer, Integer> itemHeights;

	/**
	 * Called once the measured height has been stored, from inside the pre-draw pass.
	 */
	public interface onExpandedHeightStoredCallback {
		void onExpandedHeightStored(int position, View view);
	}

	public ExpandableListWatcher() {
		this(false, 0.0f);
	}

	public ExpandableListWatcher(boolean elevateOnExpand, float translationZ) {
		expandedItems = new HashMap<>();
		itemHeights = new HashMap<>();
		this.elevateOnExpand = elevateOnExpand;
		this.translationZ = translationZ;
	}

	public boolean isExpanded(int position) {
		// A position counts as expanded from the start of its expand animation until the end of
		// its collapse animation.
		return expandedItems.get(position) != null;
	}

	public boolean hasStoredExpandedHeight(int position) {
		// A stored height of 0 counts as missing, so that position is measured again on its next
		// click.
		return itemHeights.get(position) != null && itemHeights.get(position) > 0;
	}

	public void addExpandedView(int position, View view) {
		expandedItems.put(position, view);
	}

	public void removeExpandedView(int position) {
		expandedItems.remove(position);
	}

	public void clear() {
		expandedItems.clear();
		itemHeights.clear();
	}

	public int getExpandedHeight(int position) {
		// Unboxes the cached height, so a position with no stored height throws
		// NullPointerException; the click handler reaches it only after isExpanded or
		// hasStoredExpandedHeight succeeds.
		return itemHeights.get(position);
	}

	public void storeViewExpandedHeight(
			final View view, 
			final int position,
			final onExpandedHeightStoredCallback callback 
	) {
		// A height of 0 left by a collapse is reset to wrap content, and the view is made visible,
		// so the next layout pass gives the view its full height.
		if (view.getLayoutParams().height == 0) {
			view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		view.setVisibility(View.VISIBLE);
		// Runs before the next frame, after layout has sized the view: it records the height,
		// hides the view again, notifies the callback and removes itself. Returning false cancels
		// that frame, so the briefly visible view is not drawn.
		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						int height = view.getHeight();
					    itemHeights.put(position, height);
					    view.setVisibility(View.GONE);
					    callback.onExpandedHeightStored(position, view);
					    view.getViewTreeObserver().removeOnPreDrawListener(this);
					    return false;
					}
				}
		);
	}

	// Should be called in the view item's onclick listener
	public void onExpandableItemClicked(
			final View container, 
			final View expandingView, 
			final int position
	) {
		if (isExpanded(position)) {
			collapseView(position, container, expandingView, getExpandedHeight(position));
		} else if (hasStoredExpandedHeight(position)) { 
			expandView(position, container, expandingView, getExpandedHeight(position));
		} else {
		    // Calculate possible height then expand it
			storeViewExpandedHeight(expandingView, position, new onExpandedHeightStoredCallback() {
				@Override
				public void onExpandedHeightStored(int position, View view) {
					expandView(position, container, expandingView, getExpandedHeight(position));
				}
			});
		}
	}

	private void collapseView(final int position, final View container, final View expandingView, int expandedHeight) {
		// The height tween and the fade-out share one duration, so the view shrinks and fades
		// together.
		ValueAnimator va = ValueAnimator.ofInt(expandedHeight, 0);
		int mDuration = getDuration(expandedHeight);
		va.setDuration(mDuration);
		va.setInterpolator(new DecelerateInterpolator());
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {

				Integer value = (Integer) animation.getAnimatedValue();
				expandingView.getLayoutParams().height = value.intValue();
				expandingView.requestLayout();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The expanded state is cleared only when the animation ends, so a click during a
				// collapse still sees the item as expanded.
				expandingView.setVisibility(View.GONE);
				removeExpandedView(position);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		final Animation a = new AlphaAnimation(1.00f, 0.00f); // Fade out
		a.setDuration(getDuration(expandedHeight));
		expandingView.startAnimation(a);
		va.start();
		// setTranslationZ exists only from API 21, hence the version check.
		if(elevateOnExpand && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			container.setActivated(false);
			container.setTranslationZ(0.0f);
		}
	}

	private void expandView(final int position, final View container, final View expandingView, int expandedHeight) {
		// Grows from 0 to the stored height; the view becomes visible and is recorded as expanded
		// when the animation starts.
		ValueAnimator va = ValueAnimator.ofInt(0, expandedHeight);
		int mDuration = getDuration(expandedHeight);
		va.setDuration(mDuration);
		va.setInterpolator(new DecelerateInterpolator());
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				expandingView.getLayoutParams().height = value.intValue();
				expandingView.requestLayout();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				expandingView.setVisibility(View.VISIBLE);
				addExpandedView(position, container);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

		});
		va.start();
		if(elevateOnExpand && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			container.setActivated(true);
			container.setTranslationZ(translationZ);
		}
	}

	/**
	 * Duration in milliseconds is the height capped at 350: a 120-pixel view animates for 120 ms,
	 * a 600-pixel view for 350 ms.
	 */
	private int getDuration(int height) {
		return Math.min(height, 350);
	}

}
