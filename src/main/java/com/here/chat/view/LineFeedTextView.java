/*
 * AppCompatTextView subclass that only declares the two attribute-taking constructors and adds no
 * behavior of its own in the shown code.
 */
package com.here.chat.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LineFeedTextView extends AppCompatTextView {
    public LineFeedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LineFeedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
