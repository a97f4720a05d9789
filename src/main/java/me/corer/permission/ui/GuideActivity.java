package me.corer.permission.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.daltavia.utils.DaltaviaLog;
import com.statusbar.util.StatusBarUtil;

import java.util.ArrayList;

import me.corer.permission.PageNextCallbackHolder;
import me.corer.permission.R;
import me.corer.permission.model.GuideConfig;
import me.corer.permission.model.Style;
import me.corer.permission.view2.StyleViewFactory;

public class GuideActivity extends AppCompatActivity {

    /**
     * The text and image lists are cast to ArrayList, so the config must hold ArrayList instances
     * or the cast throws ClassCastException. FLAG_ACTIVITY_NEW_TASK lets a non-activity context,
     * such as an application context, start this screen.
     */
    public static void start(Context context, GuideConfig guideConfig) {
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra("style", guideConfig.style);
        intent.putExtra("guideStr", guideConfig.guideText);
        intent.putStringArrayListExtra("guideStrList", (ArrayList<String>) guideConfig.guideTexts);
        intent.putStringArrayListExtra("guideImageList", (ArrayList<String>) guideConfig.guideImages);
        intent.putExtra("permissions", guideConfig.permissions);
        intent.putExtra("animType", guideConfig.animType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        DaltaviaLog.debug("GuideActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permissions_guide);
        Window window = getWindow();
        // From API 23 the status bar is made translucent and the layout extends under it. On API
        // 19 to 22 both the status and navigation bars become translucent, and the transparent
        // status colour is only set from 21, where setStatusBarColor exists. Below 19 no window
        // styling is applied.
        if (Build.VERSION.SDK_INT >= 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

            StatusBarUtil.setColor(this, Color.parseColor("#00ffffff"));
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            StatusBarUtil.setColor(this, Color.parseColor("#32000000"));
        }
        Intent intent = getIntent();
        Style style = (Style) intent.getSerializableExtra("style");
        String guideStr = intent.getStringExtra("guideStr");
        ArrayList<String> guideStrList = intent.getStringArrayListExtra("guideStrList");
        ArrayList<String> guideImageList = intent.getStringArrayListExtra("guideImageList");
        int[] permissions = intent.getIntArrayExtra("permissions");
        // A missing animType extra reads as -1, and that value still goes into the builder.
        int animType = intent.getIntExtra("animType", -1);

        // The config is rebuilt from the extras so that StyleViewFactory receives the same kind of
        // object that GuideWindowManager passes it.
        GuideConfig.Builder builder = new GuideConfig.Builder(style);
        builder.animType = animType;
        builder.guideText = guideStr;
        builder.guideTexts = guideStrList;
        builder.guideImages = guideImageList;
        builder.permissions = permissions;
        GuideConfig config = builder.build();

        View styleView = StyleViewFactory.createStyleView(this, config);

        ViewGroup layoutGuideContent = findViewById(R.id.layout_guide_content);
        layoutGuideContent.addView(styleView);

        findViewById(R.id.btn_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared callback is read at click time and runs before finish, so the next
                // step starts while this screen closes.
                PageNextCallbackHolder.pageNextCallback.onCallback();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back closes the screen without running the callback and drops the shared reference, so
        // later readers of the holder see null.
        PageNextCallbackHolder.pageNextCallback = null;
    }
}
