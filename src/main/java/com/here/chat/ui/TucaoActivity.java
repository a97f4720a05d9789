/*
 * Shows a feedback web page in an embedded WebView. The page address is built from the logged-in
 * user's account name, nickname and uid, plus an optional battery or auto-boot page chosen by
 * intent extras. If a WebView cannot be created, the same address opens in an external viewer and
 * the screen closes. A chrome client opens an image chooser for file inputs, and onActivityResult
 * hands the picked image back to the page. Back first steps through web history.
 */
package com.here.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.here.chat.R;
import com.here.chat.logic.feedback.UrlBuilder;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.ui.dialog.LoadingDialog;

public class TucaoActivity extends BaseActivity {

    private WebView webView;
    private Button backButton;
    /**
     * Created on the first page start and reused, so each later page load shows and dismisses the
     * same dialog.
     */
    Dialog loadingDialog;

    private boolean howToAutoBoot = false;

    @Override
    public final void initContent(Bundle savedInstanceState) {
        try {
            // A throwaway WebView is built only to test whether WebView works on this device; any
            // exception switches to the external viewer fallback.
            new WebView(this);
        } catch (Exception e) {
            // The flag must be loaded before buildUrl, which reads howToAutoBoot; otherwise the
            // auto-boot page would be dropped.
            loadHowToAutoBootFlag();
            Uri feedback_uri = Uri.parse(buildUrl());
            Intent it = new Intent(Intent.ACTION_VIEW, feedback_uri);
            startActivity(it);
            finish();
            return;
        }

        setContentView(R.layout.activity_tucao);
        setTransparentStatusBar();

        loadHowToAutoBootFlag();

        webView = (WebView) this.findViewById(R.id.webview1);
        // The feedback page relies on JavaScript and DOM storage, so both are enabled before
        // loading.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Without this client, file input elements on the page would not open any chooser.
        webView.setWebChromeClient(new FileChooserClient());

        String feedBackUrl = buildUrl();

        webView.loadUrl(feedBackUrl);

        backButton = (Button) findViewById(xyz.nordador.R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Routing through onBackPressed lets the button walk back through web history
                // before closing.
                onBackPressed();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(TucaoActivity.this, getString(R.string.dlg_txt_loading), true);
                }
                loadingDialog.show();
            }
        });
    }

    /**
     * 构建资源url
     */
    @NonNull
    private String buildUrl() {
        String accountName = LoginManager.INSTANCE.getAccountName();
        String nickname = LoginManager.INSTANCE.getNickName();
        String uid = LoginManager.INSTANCE.getUid();
        // The battery extra takes priority. With both extras true, the battery URL is used; with
        // only the auto-boot extra true, the auto-boot URL is used; with neither, an empty string
        // is used.
        String autoBootUrl = howToAutoBoot ? UrlBuilder.getAutoBootUrl() : "";

        return UrlBuilder.build("YOUR_PRODUCT_ID", getIntent().getBooleanExtra("IS_SHOW_ABOUT_BATTERY", false) ? UrlBuilder.getBatteryUrl() : autoBootUrl, "YOUR_SECRET", accountName, nickname, uid);
    }

    private void loadHowToAutoBootFlag() {
        howToAutoBoot = getIntent().getBooleanExtra("IS_SHOW_HOW_TO_AUTO_BOOT", false);
    }

    /**
     * fileCallback answers request code 2 with a single Uri; filesCallback answers code 1 with an
     * array. Each is cleared after it is answered.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filesCallback;
    private String photoPath = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A canceled pick, or a missing intent, still answers with null so the page is not left
        // waiting.
        if (requestCode == 2) {
            if (fileCallback == null) {
                return;
            }
            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            fileCallback.onReceiveValue(result);
            // Clearing the callback lets a later result with code 2 return early instead of
            // answering twice.
            fileCallback = null;
            return;
        }

        if (requestCode == 1) {
            if (filesCallback == null) {
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // An OK result without an intent falls back to photoPath. A null photoPath, or an
                // intent with no data string, yields null results, just as a cancel does.
                if (intent == null) {
                    if (photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            filesCallback.onReceiveValue(results);
            // Clearing after answering lets the next chooser request start clean.
            filesCallback = null;
            return;
        }
    }

    public final class FileChooserClient extends WebChromeClient {

        @Override
        public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uriProgram, FileChooserParams fileChooserParams) {
            Intent cameraIntent = null;
            if (filesCallback != null) {
                // A chooser still open from before is answered with null first, so the WebView is
                // not left with an unanswered callback.
                filesCallback.onReceiveValue(null);
            }
            filesCallback = uriProgram;

            //Define the image capture activity
            Intent chooseFileIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (chooseFileIntent.resolveActivity(getPackageManager()) == null) {
                cameraIntent = chooseFileIntent;
            }
            //Define the file content select activity
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            //Define initial Intent Array
            Intent[] initialIntents = cameraIntent != null ? new Intent[]{cameraIntent} : new Intent[]{};
            //Create chooser Intent
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

            //Call Chooser Activity
            startActivityForResult(chooserIntent, 1);
            // Returning true tells the WebView this activity will answer uriProgram later, through
            // onActivityResult with code 1.
            return true;
        }

    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the screen only when no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, the external viewer fallback included, plays the slide-right exit
        // animation.
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out);
    }
}
