/*
 * Binds AboutActivity's views. It fills mVesionName and mTerms from the given root view and sends
 * clicks on the terms, back and privacy views to onViewClicked. Per ButterKnife's Utils, the
 * lookup throws at once if any of these ids is missing from the layout.
 */
package com.here.chat.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import xyz.nordador.R;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;

    private View viewTermsText;
    private View viewBtnBack;
    private View viewPrivacyText;

    @UiThread
    public AboutActivity_ViewBinding(final AboutActivity target, View source) {
        this.target = target;

        View view;
        target.mVesionName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.version_name, "field 'mVesionName'", TextView.class);
        // terms_text is looked up once and serves as both the mTerms field and a click source.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.terms_text, "field 'mTerms' and method 'onViewClicked'");
        target.mTerms = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.terms_text, "field 'mTerms'", TextView.class);
        viewTermsText = view;
        // The debounced listener ignores clicks that come in quick succession, so a double tap
        // does not open two pages.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_back, "method 'onViewClicked'");
        viewBtnBack = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.privacy_text, "method 'onViewClicked'");
        viewPrivacyText = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    public void unbind() {
    }
}
