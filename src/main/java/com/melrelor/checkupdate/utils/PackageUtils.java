/*
 * Reads package details through PackageManager, builds a tinted progress-bar drawable and launches
 * installation of a downloaded APK. getNormalColor supplies the tint used by
 * createProgressDrawable and by the dialogs' buttons, and toInt passes that tint on. Each lookup
 * catches NameNotFoundException and returns a fallback (a sentinel, an empty string, null or 0)
 * instead of throwing.
 */
package com.melrelor.checkupdate.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.melrelor.checkupdate.R;

import java.io.File;
import java.io.IOException;

public final class PackageUtils {

    /**
     * 获取版本号
     *
     * @param context     c
     * @param packageName packageName
     */
    public static int getVersionCode(final Context context, String packageName) {
        // Stays as the return value when the package isn't installed, so callers can tell that
        // case from a real version code.
        int versionCode = -999999999;

        PackageManager manager = context.getPackageManager();
        try {
            versionCode = manager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取渠道
     */
    public static String getInstallChannel(final Context context) {
        String installChannel = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null) return installChannel;
                installChannel = info.metaData.getString("InstallChannel");
                // Bundle.getString returns null when the value was stored as a number, so the int
                // is read instead: an int 1001 gives "1001" and a missing key gives "0". Only a
                // missing meta-data block returns null.
                if(installChannel == null){
                    installChannel = String.valueOf(info.metaData.getInt("InstallChannel"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return installChannel;
    }
    /**
     * 获取按钮颜色
     */
    public static int getNormalColor(final Context context) {
        int installChannel = 0;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Bundle.getInt returns 0 for a missing key, and 0 is then replaced by the
                // resource green, so a meta-data colour of exactly 0 is never used. The method
                // returns 0 only when context is null or the package lookup fails.
                installChannel = info.metaData != null ? info.metaData.getInt("NormalColor") : 0;
                if(installChannel == 0){
                    installChannel = context.getResources().getColor(R.color.gapp_norootbtn_bg_green);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return installChannel;
    }

    public PackageUtils() {
    }

    public static Drawable createProgressDrawable(Context context, LayerDrawable layerDrawable) {
        Drawable[] backgrounds = new Drawable[layerDrawable.getNumberOfLayers()];
        for(int i = 0; i < layerDrawable.getNumberOfLayers(); ++i) {
            switch(layerDrawable.getId(i)) {
                case android.R.id.background:
                    backgrounds[i] = new PaintDrawable(Color.rgb(216, 216, 216));
                    break;
                case android.R.id.secondaryProgress:
                    backgrounds[i] = new PaintDrawable(Color.parseColor("#d8d8d8"));
                    break;
                case android.R.id.progress:
                    // The progress layer is cast to ClipDrawable, and its current level (0 to
                    // 10000) is copied so the new fill starts at the same width as the one it
                    // replaces.
                    ClipDrawable progress = (ClipDrawable)layerDrawable.getDrawable(i);
                    PaintDrawable beta = new PaintDrawable(toInt(getNormalColor(context)));
                    // Gravity 3 is Gravity.LEFT and orientation 1 is ClipDrawable.HORIZONTAL, so
                    // the fill grows from the left edge as the level rises.
                    ClipDrawable progress1 = new ClipDrawable(beta, 3, 1);
                    progress1.setLevel(progress.getLevel());
                    backgrounds[i] = progress1;
            }
        }
        return new LayerDrawable(backgrounds);
    }

    /**
     * 获取版本号
     *
     * @param context     c
     * @param packageName packageName
     */
    public static String getVersionName(final Context context, String packageName) {
        String versionName = "";

        PackageManager manager = context.getPackageManager();
        try {
            versionName = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    // Converts a number or numeric string to int; returns 0 when conversion fails
    public static int toInt(Object obj) {
        int result = 0;

        try {
            if (obj != null) {
                if (obj instanceof Float) {
                    result = ((Float) obj).intValue();
                } else if (obj instanceof Double) {
                    result = ((Double) obj).intValue();
                } else {

                    // Anything other than Float or Double goes through its text form: Integer 42
                    // gives 42, the string "1.5" fails to parse and leaves 0, and a negative
                    // colour int survives the round trip unchanged.
                    result = Integer.parseInt(obj.toString());
                }
            }
        } catch (Exception e) {
        }

        return result;
    }


    public static void installApk(String path, Context context)
    {
        if(path == null) return;
        File file = new File(path);
        if(!file.exists()) return;
        // Files under /data are made readable by other processes with chmod 755 before the
        // installer opens them. waitFor blocks until chmod ends, so the intent is not sent first.
        // Failures are only printed, and installation still goes ahead.
        if(path.startsWith("/data")){
            String command = "chmod " + "755" + " " + path;
            Runtime runtime = Runtime.getRuntime();
            try {
                Process proc = runtime.exec(command);
                proc.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setAction replaces the ACTION_VIEW given to the constructor, so the intent goes out as
        // INSTALL_PACKAGE. FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
        install.setAction("android.intent.action.INSTALL_PACKAGE");
        Uri apkUri = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            apkUri = FileProvider.getUriForFile(context, "xyz.nordador.fileprovider", new File(path));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            apkUri = Uri.fromFile(new File(path));
        }
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(install);
    }
}
