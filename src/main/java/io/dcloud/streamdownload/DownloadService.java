/*
 * Owns one WgtFileTaskManager, created in onCreate, and feeds it download tasks keyed by a URL
 * built from the appid. Bound clients schedule user-opened apps at priority 100 and resumed
 * downloads at priority 0. A start intent in silent mode schedules a preload at priority 0 under
 * the preload flag. Removal goes through DownloadTaskListManager with the same URL, so getAppUrl
 * must remain the one place task keys are built.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * 流应用下载服务：从流应用服务器下载应用包（apps/APPID.wgt），经WgtFileTaskManager解压到应用的www。
 * 绑定后通过IDownloadService下载（标识"appstream"）；以mode=silent和appid启动时静默预加载该应用。
 */
public class DownloadService extends Service {
    public static final String FLAG_APPSTREAM = "appstream";
    public static final String FLAG_PRELOAD = "StreamAppUpdataPreload";
    /** 用户打开的应用先下载，静默预加载的放在最后 */
    private static final int PRIORITY_APP = 100;
    private static final int PRIORITY_PRELOAD = 0;

    private WgtFileTaskManager mWgtFileTaskManager;

    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
        /**
         * 下载应用包；launchType和sfd是启动统计用的参数，下载不需要
         */
        @Override
        public void scheduleAppTask(String appid, String launchType, String sfd) {
            // Clears the shared error code and stage before each user-opened download, so
            // getErrorInfoString reflects only this attempt.
            TestUtil.PointTime.mEc = TestUtil.PointTime.mEt = 0; // 错误只说当前这次下载
            mWgtFileTaskManager.scheduleTask(appid, getAppUrl(appid), PRIORITY_APP, FLAG_APPSTREAM);
        }

        /**
         * 不再等待下载该应用（已下载的进度保留）
         */
        @Override
        public void removeAppTask(String appid) {
            DownloadTaskListManager.getInstance().removeTask(getAppUrl(appid));
        }

        /**
         * 应用未下载完整时在后台从已下载处继续下载
         */
        @Override
        public void resumeDownload(String appid) {
            // Nothing is scheduled when the app folder already holds complete resources.
            if (!StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
                mWgtFileTaskManager.scheduleTask(appid, getAppUrl(appid), PRIORITY_PRELOAD, FLAG_APPSTREAM);
            }
        }
    };

    public static String getAppUrl(String appid) {
        // Appid A1 under root R gives R + "apps/A1.wgt".
        return AppStreamUtils.URL_ROOT() + "apps/" + appid + ".wgt";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Storage paths are initialized before the task manager is created.
        DeviceInfo.initPath(getApplicationContext());
        StorageUtils.initImageLoader(this); // 预加载时要下载应用图标
        mWgtFileTaskManager = new WgtFileTaskManager(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "silent".equals(intent.getStringExtra("mode"))) {
            String appid = intent.getStringExtra("appid");
            if (!TextUtils.isEmpty(appid)) {
                LogUtils.debugDownloadMsg("DownloadService silent preload " + appid);
                mWgtFileTaskManager.scheduleTask(appid, getAppUrl(appid), PRIORITY_PRELOAD, FLAG_PRELOAD);
            }
        }
        // If the process is killed, the service is not recreated with a null intent, so a pending
        // silent preload is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
