/*
 * Keeps a process-wide singleton set of appids: startApp adds an appid and onAppExit removes it.
 * All access to the set is synchronized on the manager. getRunningAppId hands out a copy, so
 * callers can iterate it while others update the set.
 */
package io.dcloud.multiprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

/**
 * 打开流应用的界面，并记录正在运行的应用的appid
 */
public class AppActivityMgr {
    private static AppActivityMgr sInstance;
    private final HashSet<String> mRunningAppIds = new HashSet<String>();

    private AppActivityMgr() {
    }

    public static synchronized AppActivityMgr getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppActivityMgr();
        }
        return sInstance;
    }

    /**
     * 正在运行的应用的appid（副本）
     */
    public synchronized HashSet<String> getRunningAppId() {
        return new HashSet<String>(mRunningAppIds);
    }

    /**
     * 打开intent所指的应用界面（extra "appid"为应用的appid），记为正在运行
     */
    public void startApp(Activity activity, Intent intent) {
        String appid = intent.getStringExtra("appid");
        // The appid is recorded after startActivity returns. An intent without the extra still
        // opens the screen but is not tracked.
        activity.startActivity(intent);
        if (appid != null) {
            synchronized (this) {
                mRunningAppIds.add(appid);
            }
        }
    }

    /**
     * 应用界面关闭时调用，不再记为正在运行
     */
    public synchronized void onAppExit(String appid) {
        mRunningAppIds.remove(appid);
    }
}
