package llc.chinesepod.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.ConnectionTest;

/**
 * Runs ConnectionTest against the hosts the app needs and shows each probe's result as it
 * arrives, then one verdict for the network. Opened by ConnectivityDialogs with the extras
 * "where", "mode" ("china"), "lesson", "url" and "error" describing the failure that led here.
 * The test can be run again, and the report sent on (e.g. to support).
 */
public class ConnectionTestActivity extends BaseActivity {

    private TextView verdictText;
    private ProgressBar progressBar;
    private LinearLayout resultsContainer;
    private Button againButton;
    private Button shareButton;

    private String contextText;
    private String deviceText;

    /** Results of the latest run, filled in by the probes while they run. */
    private List<ConnectionTest.ProbeResult> results = new ArrayList<>();
    /** One row per result, in the same order. */
    private final List<View> rows = new ArrayList<>();
    private ConnectionTest.Report report;
    /**
     * Counts runs; callbacks of an earlier run, or of any run after onDestroy, carry an older
     * number and are dropped.
     */
    private int runNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_test);
        setRootView(findViewById(R.id.conn_test_root));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.conn_test_title);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        verdictText = findViewById(R.id.tv_conn_verdict);
        progressBar = findViewById(R.id.pb_conn_test);
        resultsContainer = findViewById(R.id.ll_conn_results);
        againButton = findViewById(R.id.btn_conn_again);
        shareButton = findViewById(R.id.btn_conn_share);
        againButton.setOnClickListener(this::onAgainClick);
        shareButton.setOnClickListener(this::onShareClick);

        // In China the hint about blocked servers is shown above the results.
        findViewById(R.id.tv_conn_china).setVisibility(
                "china".equals(getIntent().getStringExtra("mode")) ? View.VISIBLE : View.GONE);

        contextText = buildContextText();
        TextView contextView = findViewById(R.id.tv_conn_context);
        contextView.setText(contextText);
        contextView.setVisibility(contextText.isEmpty() ? View.GONE : View.VISIBLE);

        deviceText = ConnectionTest.deviceInfoText(this);
        ((TextView) findViewById(R.id.tv_conn_device)).setText(deviceText);

        startTest();
    }

    @Override
    protected void onDestroy() {
        // Results still arriving after this are ignored.
        runNumber++;
        super.onDestroy();
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void onAgainClick(View v) {
        startTest();
    }

    private void onShareClick(View v) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.conn_test_title))
                .putExtra(Intent.EXTRA_TEXT, buildReportText());
        try {
            startActivity(Intent.createChooser(send, getString(R.string.conn_test_share)));
        } catch (Exception e) {
            // Nothing can send text: the report goes to the clipboard instead.
            copyToClipboard(buildReportText());
        }
    }

    /**
     * Starts a new run: one row per probe, the verdict replaced by the running text, and the
     * buttons off until it finishes.
     */
    private void startTest() {
        final int run = ++runNumber;
        report = null;
        verdictText.setText(R.string.conn_test_running);
        progressBar.setVisibility(View.VISIBLE);
        againButton.setEnabled(false);
        shareButton.setEnabled(false);

        results = ConnectionTest.start(new ConnectionTest.ResultListener() {
            @Override
            public void onProbeDone(ConnectionTest.ProbeResult result) {
                if (run == runNumber) {
                    showProbe(result);
                }
            }

            @Override
            public void onFinished(ConnectionTest.Report finished) {
                if (run == runNumber) {
                    showReport(finished);
                }
            }
        }, ConnectionTest.USER_ENDPOINTS);

        resultsContainer.removeAllViews();
        rows.clear();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (ConnectionTest.ProbeResult result : results) {
            View row = inflater.inflate(R.layout.item_connection_probe, resultsContainer, false);
            ((TextView) row.findViewById(R.id.tv_probe_title)).setText(result.endpoint.description);
            resultsContainer.addView(row);
            rows.add(row);
            bindRow(row, result);
        }
    }

    private void showProbe(ConnectionTest.ProbeResult result) {
        int index = results.indexOf(result);
        if (index >= 0 && index < rows.size()) {
            bindRow(rows.get(index), result);
        }
    }

    private void showReport(ConnectionTest.Report finished) {
        report = finished;
        progressBar.setVisibility(View.GONE);
        againButton.setEnabled(true);
        shareButton.setEnabled(true);
        // Every row is drawn once more: probes cut off by the deadline only got their timeout
        // here.
        for (int i = 0; i < rows.size() && i < finished.results.size(); i++) {
            bindRow(rows.get(i), finished.results.get(i));
        }
        verdictText.setText(verdictText(finished.verdict));
    }

    private void bindRow(View row, ConnectionTest.ProbeResult result) {
        TextView detail = row.findViewById(R.id.tv_probe_detail);
        boolean waiting = !result.testing && !result.ok && result.error == null;
        detail.setText(waiting ? getString(R.string.conn_test_waiting) : result.describe());
        int color = result.ok ? R.color.green
                : result.testing || waiting ? R.color.text_secondary
                : R.color.red;
        detail.setTextColor(ContextCompat.getColor(this, color));
    }

    private String verdictText(ConnectionTest.Verdict verdict) {
        switch (verdict) {
            case OFFLINE:
                return getString(R.string.conn_test_offline);
            case CONTENT_BLOCKED:
                return getString(R.string.conn_test_content_blocked);
            case API_DOWN:
                return getString(R.string.conn_test_api_down);
            case RESTRICTED:
                return getString(R.string.conn_test_restricted);
            case SLOW:
                return getString(R.string.conn_test_slow);
            default:
                return getString(R.string.conn_test_ok);
        }
    }

    /** The failure that opened this screen, as "key: value" lines; empty when none was given. */
    private String buildContextText() {
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"where", "lesson", "url", "error"}) {
            String value = getIntent().getStringExtra(key);
            if (value != null && !value.isEmpty()) {
                out.append(key).append(": ").append(value).append('\n');
            }
        }
        return out.toString().trim();
    }

    private String buildReportText() {
        StringBuilder out = new StringBuilder();
        if (report != null) {
            out.append(report.verdict).append(", ").append(report.totalMs).append(" ms\n");
            for (ConnectionTest.ProbeResult result : report.results) {
                out.append(result.describe()).append('\n');
            }
        }
        out.append('\n').append(deviceText);
        if (!contextText.isEmpty()) {
            out.append('\n').append(contextText).append('\n');
        }
        if (report != null) {
            out.append('\n').append(report.resultsJson());
        }
        return out.toString();
    }
}
