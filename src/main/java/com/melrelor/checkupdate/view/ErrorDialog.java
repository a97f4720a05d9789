/*
 * Retry prompt shown after a failed download. OK dismisses it and opens a new, non-cancelable
 * DownloadDialog for the same url, while Cancel only dismisses. The constructor shows the dialog
 * itself, and secondTitle is package-visible so DownloadDialog can change its text after creation.
 */
package com.melrelor.checkupdate.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melrelor.checkupdate.R;
import com.melrelor.checkupdate.utils.PackageUtils;

public class ErrorDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    TextView secondTitle;
    private String taskName = "";

    public ErrorDialog(Context context,String task){
        super(context);
        this.context = context;
        this.taskName = task;
        LayoutInflater inflate = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflate.inflate(R.layout.error_dialog, null);
        Button button = (Button) layout.findViewById(R.id.button_ok);
        ((Button) layout.findViewById(R.id.button_ok)).setBackgroundColor(PackageUtils.getNormalColor(this.context));
        button.setOnClickListener( this);
        ((Button) layout.findViewById(R.id.button_cancel))
                .setOnClickListener(this);
        secondTitle = (TextView)layout.findViewById(R.id.dialog_second_title);
        // show() comes before setContentView so the inflated layout replaces AlertDialog's default
        // one.
        show();
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);

        getWindow().setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses first. taskName is passed on unchanged as the url of the retry.
        dismiss();
        if (v.getId() == R.id.button_ok) {
            new DownloadDialog(context,taskName).setCancelable(false);
        }
        if (v.getId() == R.id.button_cancel) {
            dismiss();
        }
    }
}
