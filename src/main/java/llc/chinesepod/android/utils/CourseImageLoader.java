package llc.chinesepod.android.utils;

import android.annotation.SuppressLint;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a course image in a WebView through a small HTML wrapper with an {@code <img>} tag.
 * Course image URLs on the site host are pointed at the S3 asset bucket. The WebView never
 * navigates anywhere and runs no JavaScript.
 */
public final class CourseImageLoader {

    // Stateless (shouldOverrideUrlLoading reads no per-instance state), so one shared instance is
    // reused across every WebView.
    private static final NavigationBlockingClient navBlocker = new NavigationBlockingClient();

    /**
     * Returning true cancels every navigation. Both overloads are overridden so the old and new
     * API callbacks are both blocked.
     */
    private static final class NavigationBlockingClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        @Override @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadCourseImage(WebView webView, String imgSrc) {
        // Never navigate away and never run JavaScript.
        webView.setWebViewClient(navBlocker);
        webView.getSettings().setJavaScriptEnabled(false);
        // 0 is fully transparent, which matches the transparent HTML body.
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        String CDN_ORIGIN = "https://sample.example";
        String CDN_BASE = ApiConfig.courseImagesUrl;
        String ASSETS_BASE = ApiConfig.courseAssetsUrl;
        // Serve course images from the S3 asset bucket instead of the site host.
        String src = imgSrc == null ? "" : imgSrc.replace("\"", "%22");
        // Only the path after the prefix is kept. For example, CDN_BASE + "x/y.jpg" becomes
        // ASSETS_BASE + "x/y.jpg".
        if (src.startsWith(CDN_BASE)) {
            src = ASSETS_BASE + src.substring(CDN_BASE.length());
        }
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
                + "<body style=\"margin:0;padding:0;background:transparent;overflow:hidden\">"
                + "<img src=\"" + src + "\" style=\"width:100%;height:100%;object-fit:cover\"></body></html>";
        // The asset base resolves relative srcs under the bucket path.
        webView.loadDataWithBaseURL(ASSETS_BASE, html, "text/html", "utf-8", null);
    }

}
