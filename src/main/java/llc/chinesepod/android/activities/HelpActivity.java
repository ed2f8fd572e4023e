/*
 * Shows the help screen: a toolbar with a back arrow, a call row, a feedback row and a vertical
 * list of help entries. onCreate inflates the layout, binds the views through ButterKnife, then
 * wires the toolbar, the two rows and the RecyclerView. The click handlers pass straight to
 * NavigationKt helpers.
 */
package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import app.ui.lessons.HelpAdapter;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.HelpKt;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.widgets.LinearLayoutBounded;

public class HelpActivity extends BaseActivity {

    @BindView(R.id.coordinator)
    CoordinatorLayout coordinator;

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;

    @BindView(R.id.scrollContainer)
    LinearLayoutBounded scrollContainer;

    @BindView(R.id.contactContainer)
    LinearLayout contactContainer;

    @BindView(R.id.call)
    LinearLayout call;

    @BindView(R.id.callImageView)
    AppCompatImageView callImageView;

    @BindView(R.id.callTitle)
    AppCompatTextView callTitle;

    @BindView(R.id.feedback)
    LinearLayout feedback;

    @BindView(R.id.feedbackImageView)
    AppCompatImageView feedbackImageView;

    @BindView(R.id.feedbackTitle)
    AppCompatTextView feedbackTitle;

    @BindView(R.id.helpContainer)
    LinearLayout helpContainer;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.appbar)
    AppBarLayout appbar;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // setRootView receives the coordinator found directly, because ButterKnife has not yet
        // filled the coordinator field at this point.
        setRootView(findViewById(R.id.coordinator));
        ButterKnife.bind(this);

        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order is
        // needed before the title is set.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Help & Feedback");

        // The toolbar's navigation icon takes the same path as the system back button.
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        call.setOnClickListener(this::onCallClick);
        feedback.setOnClickListener(this::onFeedbackClick);

        // Vertical and not reversed, so the help entries appear top to bottom in list order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL,
            false);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets this activity, app and the list from HelpKt.getHelpList once; the list
        // is not reloaded while the screen stays open.
        recyclerView.setAdapter(new HelpAdapter(this, app, HelpKt.getHelpList()));
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void onCallClick(View v) {
        NavigationKt.dialNumber(this, "+1-555-555-0100");
    }

    private void onFeedbackClick(View v) {
        NavigationKt.sendFeedback(this);
    }
}
