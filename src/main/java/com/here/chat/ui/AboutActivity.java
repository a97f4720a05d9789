/*
 * Shows the app version and opens the terms or privacy page in TermsActivity, passing the integer
 * extra "action" (1 for terms, 2 for privacy). Both pages slide in from the right, and finish
 * plays the matching slide-out.
 */
package com.here.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.here.chat.R;
import com.daltavia.utils.DeviceInfo;
import com.tencent.qalsdk.service.QalService;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity {

    @BindView(xyz.nordador.R.id.version_name)
    TextView mVesionName;
    @BindView(xyz.nordador.R.id.terms_text)
    TextView mTerms;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        setTransparentStatusBar();
        ButterKnife.bind(this);

        // about_version is a format pattern, and the version name fills its format specifier.
        String version = String.format(getString(R.string.about_version), DeviceInfo.getVersionName(QalService.context));

        mVesionName.setText(version);
    }

    /**
     * One handler serves all three views, and the view id picks the branch.
     */
    @OnClick({xyz.nordador.R.id.terms_text, xyz.nordador.R.id.privacy_text, xyz.nordador.R.id.btn_back})
    public void onViewClicked(View v) {
        Intent intent;
        switch (v.getId()) {
            case xyz.nordador.R.id.terms_text:// 使用协议
                intent = new Intent(this, TermsActivity.class);
                intent.putExtra("action", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null);
                break;

            case xyz.nordador.R.id.privacy_text:// 隐私协议
                intent = new Intent(this, TermsActivity.class);
                intent.putExtra("action", 2);
                startActivity(intent);
                overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null);
                break;

            case xyz.nordador.R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Every call to finish, including the one from btn_back, plays the slide-out in place of the
     * default transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out);
    }
}
