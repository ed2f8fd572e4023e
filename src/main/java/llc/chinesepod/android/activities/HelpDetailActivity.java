package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.HelpItem;

/**
 * One help tip, opened from a row of the help list: its title, its text and, when it has one, its
 * screenshot. The tip arrives as a Parcelable HelpItem under {@link #helpItemKey}.
 */
public class HelpDetailActivity extends BaseActivity {

    /**
     * Intent extra holding the HelpItem to show.
     */
    public static final String helpItemKey = "helpItemKey";

    @BindView(R.id.coordinator)
    CoordinatorLayout coordinator;

    @BindView(R.id.appbar)
    AppBarLayout appbar;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;

    @BindView(R.id.helpTitle)
    AppCompatTextView helpTitle;

    @BindView(R.id.helpBody)
    AppCompatTextView helpBody;

    @BindView(R.id.helpScreenshot)
    AppCompatImageView helpScreenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HelpItem item = getIntent().getParcelableExtra(helpItemKey);
        // Without an item there is nothing to show.
        if (item == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_help_detail);
        setRootView(findViewById(R.id.coordinator));
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Help & Feedback");
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        // title and body are string resource ids.
        helpTitle.setText(item.getTitle());
        helpBody.setText(item.getBody());

        // 0 means the tip has no screenshot.
        if (item.getScreenshot() != 0) {
            helpScreenshot.setImageResource(item.getScreenshot());
            helpScreenshot.setVisibility(View.VISIBLE);
        } else {
            helpScreenshot.setVisibility(View.GONE);
        }
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }
}
