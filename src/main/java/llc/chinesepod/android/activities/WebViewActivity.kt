package llc.chinesepod.android.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import llc.chinesepod.android.R

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // Enable the back button in the title bar
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // Nothing here changes this title, so it stays as shown after the page loads.
            title = "Loading..." // Set an initial title
        }

        webView = findViewById(R.id.webView)

        // Enable JavaScript and other settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Pages see a desktop Chrome browser instead of the WebView's default agent.
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.82 Safari/537.36"
        }

        // Keep page navigation inside this WebView
        webView.webViewClient = WebViewClient()

        // Get the URL from the intent
        intent.getStringExtra(EXTRA_URL)?.let {
            webView.loadUrl(it)
        }
    }

    // Close the screen when the action bar's up button is pressed
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
    }
}
