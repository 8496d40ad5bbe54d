/*
 * Hosts a single X5 WebView below a custom title bar that has a back button. JavaScript is
 * enabled, and a page loads only when the intent asks for it, so otherwise the view stays blank.
 * The back button sets BACK_MODE before finishing, and onPause uses that to pick the right-slide
 * exit.
 */
package com.dalverix.kob.wifi.mainactivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalverix.kob.wifi.R;
import com.jalnorix.sdk.activty.ActivityCollector;
import com.jalnorix.sdk.activty.JYYLUserModuleBaseActivity;
import com.jalnorix.sdk.config.SDKConstants;
import com.kob.smartlock.config.Constants;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Web page in the X5 WebView: the "URL" extra, when the "Action" extra is SDKConstants.DerictUrl.
 */
public class BrowserActivity extends JYYLUserModuleBaseActivity {
    private int FINISH_VIEW_MODE = 0;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before
        // setContentView. The custom title layout is then applied with setFeatureInt.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ActivityCollector.addActivity(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_style1);
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FINISH_VIEW_MODE = Constants.BACK_MODE;
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in another browser.
        webView.setWebViewClient(new WebViewClient());
        // The comparison starts from the constant, so a missing Action extra is null and loading
        // is simply skipped.
        if (SDKConstants.DerictUrl.equals(getIntent().getStringExtra("Action"))) {
            webView.loadUrl(getIntent().getStringExtra("URL"));
        }
    }

    @Override
    protected void onPause() {
        if (FINISH_VIEW_MODE == Constants.BACK_MODE) {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else if (FINISH_VIEW_MODE == Constants.FORWARD_MODE) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        // Releases the WebView as the activity ends; the view is not reused afterwards.
        webView.destroy();
        super.onDestroy();
    }
}
