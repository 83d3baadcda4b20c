/*
 * Shows one web page inside the app. setViews must run before setListeners and loadUrl, because
 * both use the fields it fills.
 */
package com.elritix.plugin.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elritix.plugin.R;

/**
 * In-app web page: loads the url_info extra; the cancel button closes it.
 */
public class WebViewActivity extends Activity {

    private WebView _webView = null;
    private Button _btnCancel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setViews();
        setListeners();
        // With a WebViewClient set, links the page opens load in this WebView instead of being
        // handed to a browser app.
        _webView.setWebViewClient(new WebViewClient());
        _webView.loadUrl(getIntent().getStringExtra("url_info"));
    }

    private void setViews() {
        _webView = findViewById(R.id.web_view);
        _btnCancel = findViewById(R.id.btn_cancel);
    }

    private void setListeners() {
        _btnCancel.setOnClickListener(view -> finish());
    }
}
