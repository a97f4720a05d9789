// Stand-in for the QR scanner screen com.zxing.activity.CaptureActivity (a camera screen no registry serves).
// With no camera scanner, the scanned text is typed in: "Use" returns RESULT_SCANNED with the text under
// EXTRA_SCAN_RESULT, "My QR code" returns RESULT_SHOW_MY_QR; Back cancels.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.here.chat.R;

public class CaptureActivity extends Activity {
    public static final int RESULT_SCANNED = 100;
    public static final int RESULT_SHOW_MY_QR = 101;
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT_LEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint(R.string.capture_scan_hint);
        Button use = new Button(this);
        use.setText(R.string.capture_scan_ok);
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_SCANNED, new Intent().putExtra(EXTRA_SCAN_RESULT, text.getText().toString()));
                finish();
            }
        });
        Button myQr = new Button(this);
        myQr.setText(R.string.capture_my_qr);
        myQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_SHOW_MY_QR, new Intent());
                finish();
            }
        });
        root.addView(text);
        root.addView(use);
        root.addView(myQr);
        setContentView(root);
    }
}
