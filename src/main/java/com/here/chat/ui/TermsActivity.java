/*
 * Shows the bundled terms or privacy HTML page in a WebView, chosen by the "action" extra, with a
 * back button and a slide-out transition on finish.
 */
package com.here.chat.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.here.chat.R;
import com.here.chat.util.ToastUtil;

/**
 * 使用条款
 */
public class TermsActivity extends BaseActivity {

    WebView webView;
    Button backButton;

    @Override
    public void initContent(Bundle savedInstanceState) {

        try {
            // A throwaway WebView is built first so that a failure to create one is caught here,
            // before the layout holding the WebView is inflated. The screen then closes and shows
            // a toast.
            new WebView(this);
        } catch (Exception e) {
            finish();
            ToastUtil.showStringRes(R.string.toast_open_failed);
            return;
        }
        setContentView(R.layout.layout_terms);
        //设置状态栏透明
        setTransparentStatusBar();
        webView = findViewById(R.id.terms_web_view);
        backButton = findViewById(xyz.nordador.R.id.btn_back);

        // A missing extra defaults to 1, the terms page; any other value shows the privacy page.
        int action = getIntent().getIntExtra("action", 1);
        if (action == 1) {
            webView.loadUrl("file:///android_asset/protocol.html");
        } else {
            webView.loadUrl("file:///android_asset/privacy.html");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsActivity.this.finish();
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press blocks the WebView's default long-press handling.
                return true;
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out);
    }
}
