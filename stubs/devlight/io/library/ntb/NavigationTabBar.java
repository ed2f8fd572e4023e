// Plain stand-in for devlight.io.library.ntb.NavigationTabBar (NavigationTabBar library): a
// horizontal LinearLayout with one tab view (icon, title, badge) per Model. setViewPager makes
// the bar follow the pager's page and a tab click move the pager; page changes are passed on to
// the listener given to setOnPageChangeListener.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's bar is a single View that draws its tabs on a canvas and animates between them.
 * Here each tab is a child view that switches state at once.
 */
public class NavigationTabBar extends LinearLayout {
  private static final int TITLE_COLOR = 0xFF757575;
  private static final int ACTIVE_TITLE_COLOR = 0xFF212121;

  private final List<Model> models = new ArrayList<>();
  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener onPageChangeListener;
  private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      if (onPageChangeListener != null) {
        onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageSelected(int position) {
      select(position);
      if (onPageChangeListener != null) {
        onPageChangeListener.onPageSelected(position);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      if (onPageChangeListener != null) {
        onPageChangeListener.onPageScrollStateChanged(state);
      }
    }
  };
  private int modelIndex = -1;
  private boolean behaviorEnabled = true;

  public NavigationTabBar(Context context) {
    this(context, null);
  }

  public NavigationTabBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  public void setModels(List<Model> newModels) {
    models.clear();
    models.addAll(newModels);
    removeAllViews();
    for (int i = 0; i < models.size(); i++) {
      final int index = i;
      Model model = models.get(i);
      View tab = model.createView(getContext());
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          setModelIndex(index);
        }
      });
      addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
    if (modelIndex >= models.size()) {
      modelIndex = -1;
    }
    refresh();
  }

  public List<Model> getModels() {
    return models;
  }

  public void setViewPager(ViewPager viewPager, int index) {
    if (this.viewPager != null) {
      this.viewPager.removeOnPageChangeListener(pagerListener);
    }
    this.viewPager = viewPager;
    if (viewPager != null) {
      viewPager.addOnPageChangeListener(pagerListener);
    }
    setModelIndex(index);
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    onPageChangeListener = listener;
  }

  /** Kept for callers; this bar does not hide on scroll. */
  public void setBehaviorEnabled(boolean enabled) {
    behaviorEnabled = enabled;
  }

  public int getModelIndex() {
    return modelIndex;
  }

  /** Selects a tab; with a ViewPager set, the pager moves and the bar follows it. */
  public void setModelIndex(int index) {
    if (models.isEmpty()) {
      return;
    }
    index = Math.max(0, Math.min(models.size() - 1, index));
    if (viewPager != null && viewPager.getCurrentItem() != index) {
      viewPager.setCurrentItem(index, true);
    }
    select(index);
  }

  private void select(int index) {
    if (index == modelIndex) {
      return;
    }
    modelIndex = index;
    refresh();
  }

  private void refresh() {
    for (int i = 0; i < models.size(); i++) {
      models.get(i).bind(i == modelIndex);
    }
  }

  /** One tab: an icon (selectedIcon while selected), a title and an optional badge. */
  public static class Model {
    private final Drawable icon;
    private final Drawable selectedIcon;
    private final int color;
    private final String title;
    private String badgeTitle;
    private boolean badgeShowed;
    private boolean selected;
    private ImageView iconView;
    private TextView titleView;
    private TextView badgeView;

    Model(Builder builder) {
      icon = builder.icon;
      selectedIcon = builder.selectedIcon;
      color = builder.color;
      title = builder.title;
      badgeTitle = builder.badgeTitle;
    }

    public String getTitle() {
      return title;
    }

    public int getColor() {
      return color;
    }

    public String getBadgeTitle() {
      return badgeTitle;
    }

    public boolean isBadgeShowed() {
      return badgeShowed;
    }

    /**
     * Only shows or hides the badge view, while the library animates the badge in and out.
     */
    public void showBadge() {
      badgeShowed = true;
      bind(selected);
    }

    public void hideBadge() {
      badgeShowed = false;
      bind(selected);
    }

    View createView(Context context) {
      float density = context.getResources().getDisplayMetrics().density;
      LinearLayout tab = new LinearLayout(context);
      tab.setOrientation(VERTICAL);
      tab.setGravity(Gravity.CENTER);
      tab.setBackgroundColor(color);

      FrameLayout iconFrame = new FrameLayout(context);
      iconView = new ImageView(context);
      int iconSize = Math.round(24 * density);
      iconFrame.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
      badgeView = new TextView(context);
      badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
      badgeView.setTextColor(Color.WHITE);
      badgeView.setBackgroundColor(Color.RED);
      int pad = Math.round(2 * density);
      badgeView.setPadding(pad, 0, pad, 0);
      iconFrame.addView(badgeView, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
          Gravity.TOP | Gravity.END));
      tab.addView(iconFrame, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      titleView = new TextView(context);
      titleView.setText(title);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
      titleView.setGravity(Gravity.CENTER);
      tab.addView(titleView, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      return tab;
    }

    void bind(boolean selected) {
      this.selected = selected;
      if (iconView == null) {
        return;
      }
      iconView.setImageDrawable(selected && selectedIcon != null ? selectedIcon : icon);
      titleView.setTextColor(selected ? ACTIVE_TITLE_COLOR : TITLE_COLOR);
      titleView.setVisibility(title == null ? GONE : VISIBLE);
      badgeView.setText(badgeTitle);
      boolean badgeVisible = badgeShowed && badgeTitle != null && !badgeTitle.isEmpty();
      badgeView.setVisibility(badgeVisible ? VISIBLE : GONE);
    }

    public static class Builder {
      private final Drawable icon;
      private final int color;
      private Drawable selectedIcon;
      private String title;
      private String badgeTitle;

      public Builder(Drawable icon, int color) {
        this.icon = icon;
        this.color = color;
      }

      public Builder selectedIcon(Drawable selectedIcon) {
        this.selectedIcon = selectedIcon;
        return this;
      }

      public Builder title(String title) {
        this.title = title;
        return this;
      }

      public Builder badgeTitle(String badgeTitle) {
        this.badgeTitle = badgeTitle;
        return this;
      }

      public Model build() {
        return new Model(this);
      }
    }
  }
}
