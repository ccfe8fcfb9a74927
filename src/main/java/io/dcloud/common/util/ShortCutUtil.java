/*
 * Checks for and creates home-screen shortcuts that reopen an app. On Android O and later, both
 * operations use ShortcutManager pinned shortcuts. Earlier versions query the launcher's favorites
 * provider and send the launcher install-shortcut broadcast. A create request that goes through
 * records a flag in the "pdr" bundle, keyed by appid.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import io.dcloud.common.adapter.util.SP;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 桌面快捷方式
 */
public class ShortCutUtil {

    /**
     * 桌面上是否已有名为name的快捷方式
     */
    public static boolean hasShortcut(Context context, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            // The match is by short label only, not by the appid that createShortcutToDeskTop uses
            // as the shortcut id.
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                if (name.equals(String.valueOf(info.getShortLabel()))) {
                    return true;
                }
            }
            return false;
        }
        // 旧系统：查询桌面的快捷方式表
        Cursor c = null;
        try {
            String authority = LauncherUtil.getLauncherPackageName(context) + ".settings";
            c = context.getContentResolver().query(Uri.parse("content://" + authority + "/favorites?notify=true"),
                    new String[]{"title"}, "title=?", new String[]{name}, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 创建打开流应用的桌面快捷方式
     * @param className 快捷方式打开的界面，收到extra "appid"、"__name__"、"from_short_cut_start"
     * @param extras 另加到intent的extra（字符串），可为null
     * @param isStreamApp 写入extra "is_stream_app"
     * @return 是否已请求桌面创建
     */
    public static boolean createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon,
                                                  String className, JSONObject extras, boolean isStreamApp) {
        Intent target = new Intent(Intent.ACTION_MAIN);
        target.setClassName(context, className);
        target.putExtra("appid", appid);
        target.putExtra("__name__", name);
        target.putExtra("from_short_cut_start", true);
        target.putExtra("is_stream_app", isStreamApp);
        // JSON extras are added after the fixed ones, so a key such as "appid" in the JSON
        // replaces the fixed value. Non-string JSON values are stored as their optString text.
        if (extras != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.putExtra(key, extras.optString(key));
            }
        }
        boolean requested;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            // The appid becomes the shortcut id, so a second request for the same appid uses the
            // same id.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appid).setShortLabel(name).setIntent(target);
            if (icon != null) {
                builder.setIcon(Icon.createWithBitmap(icon));
            }
            // requestPinShortcut only asks the launcher. True means the request was accepted, not
            // that the user confirmed it.
            requested = manager.isRequestPinShortcutSupported() && manager.requestPinShortcut(builder.build(), null);
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
            // Asks the launcher not to add a second shortcut with the same name.
            add.putExtra("duplicate", false);
            context.sendBroadcast(add);
            // The broadcast returns no result, so on this path the request is counted as made.
            requested = true;
        }
        if (requested) {
            // AppidUtils.clearData 删除此记录
            SP.setBundleData("pdr", appid + "_created_shortcut", "true");
        }
        return requested;
    }
}
