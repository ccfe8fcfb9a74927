/*
 * Drives stream-app downloads through a bound download service and turns its broadcasts into
 * callbacks. downloadAppByID records the app in the static pending list and starts and binds the
 * service if no binder is held yet. It registers the broadcast receiver when a callback is given,
 * then asks the service to schedule the app. If the binder is not connected yet, that request is
 * dropped and onServiceConnected replays the first pending entry instead. The receiver reports
 * results through the latest DownloadCallback and removes finished or failed entries.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.DownloadTaskListManager;
import io.dcloud.streamdownload.IDownloadService;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.util.ArrayList;

public class StreamAppDownloadManager {

    /**
     * Singleton; getInstance creates it together with the static connection and pending list,
     * which every caller shares.
     */
    static StreamAppDownloadManager manager;
    Activity mActivity;
    BroadcastReceiver mReceiver;

    /**
     * Values passed to DownloadCallback: code is DOWNLOAD_SUCCESS or the current error code. Type
     * is TYPE_HOME for appstream and appstreamjson broadcasts and TYPE_FULL for type-5 ones.
     */
    public static int DOWNLOAD_SUCCESS = 0;
    public static int TYPE_HOME = 1;
    public static int TYPE_FULL = 2;

    DownloadCallback mCallback;
    /**
     * Pending request whose launch type and stream source are read from the activity's intent when
     * queued, so onServiceConnected can replay it later.
     */
    public class AppDownloadInfo{
        AppDownloadInfo(String appid, String launchType, String streamFrom) {
            this.appid = appid;
            this.launchType = launchType;
            this.streamFrom = streamFrom;
        }
        String appid = null;
        String launchType = null;
        String streamFrom = null;
    }

    static serviceCn mCn;
    /**
     * Pending requests; downloadAppByID removes one entry before adding at most one, so the list
     * never holds more than a single app.
     */
    static ArrayList<AppDownloadInfo> mDownloadDc;

    private StreamAppDownloadManager() {
    }

    public static StreamAppDownloadManager getInstance() {
        if (manager == null) {
            manager = new StreamAppDownloadManager();
            mCn = new serviceCn();
            mDownloadDc = new ArrayList<>();
        }
        return manager;
    }

    public  void downloadAppByID(String appid, Activity activity, DownloadCallback callback) {
        if (mCn != null) {

            // The previous pending app, if any, has its task removed from the service before the
            // new one is queued.
            if (mDownloadDc.size() > 0) {
                mCn.removeDownloadAppTaskByID(mDownloadDc.get(0).appid);
                mDownloadDc.remove(0);
            }

            DeviceInfo.initPath(activity.getApplicationContext());
            mActivity = activity;
            // The callback and activity are replaced on every call, and the already registered
            // receiver reports through whichever callback is current.
            mCallback = callback;
            // Binding with flags 0 does not create the service, so startService runs first. Until
            // onServiceConnected fires, isDownloadService stays false and the direct request below
            // does nothing.
            if (!mCn.isDownloadService()) {
                Intent intent = new Intent(activity, DCloudAdapterUtil.getDownloadServiceClass());
                activity.getApplicationContext().startService(intent);
                activity.getApplicationContext().bindService(intent, mCn, 0);
            }
            if (mCallback != null)
                regServiceOperator(mActivity);

            // Skips adding when the app is already pending, so a repeat call does not queue it
            // twice.
            if (mDownloadDc != null && findDownloadInfo(appid) == null) {
                Intent i = mActivity.getIntent();
                String sfd = DataInterface.getStreamappFrom(i);
                mDownloadDc.add(new AppDownloadInfo(appid, BaseInfo.getLaunchType(i), sfd));
            }

            Intent i = mActivity.getIntent();
            String sfd = DataInterface.getStreamappFrom(i);
            // Sent directly as well for the case where the binder is already connected; with no
            // binder, serviceCn ignores it and onServiceConnected sends the queued entry.
            mCn.downloadAppTaskByID(appid, BaseInfo.getLaunchType(i) , sfd);
        }
    }

    /**
     * Starts the web app activity through AppActivityMgr, marking it as a stream app and passing
     * just_download. overridePendingTransition(0, 0) turns off the switch animation.
     */
    public static void startWebAppActivity(Activity act, String mSAppid, boolean justDownload, String appName){
        String className = "io.dcloud.WebAppActivity";

        Intent action = createWebAppIntent(act, className, mSAppid, appName);
        if (!TextUtils.isEmpty(appName)) {
            action.putExtra("__name__", appName);
        }
        String short_cut_class_name = act.getClass().getName();
        action.putExtra("short_cut_class_name", short_cut_class_name);
        action.putExtra("just_download", justDownload);
        action.putExtra("has_stream_splash", false);
        action.putExtra("is_stream_app", true);

        AppActivityMgr.getInstance(act).startApp(act, action);
        act.overridePendingTransition(0, 0);
    }

    // 创建目标Activity的intent
    private static Intent createWebAppIntent(Activity act, String activityName, String appid, String appName) {
        // Copies the caller's intent, so its extras and data carry over; a default URI built from
        // the app id is set only when there is no data.
        Intent action = new Intent(act.getIntent());
        action.setClassName(act, activityName);
        if (action.getData() == null) {
            Uri content_url = Uri.parse("http://update.example/apps/" + appid);
            action.setData(content_url);
        }
        action.putExtra("appid", appid);
        if (!TextUtils.isEmpty(appName)) {
            action.putExtra("__name__", appName);
        }
        // setFlags replaces any flags copied from the caller's intent with NEW_TASK alone.
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The splash path is null when no splash file exists for the app. The icon path points
        // into the image disk cache and needs initImageLoader to have run.
        action.putExtra("app_splash_path", StorageUtils.getAppSplashByAppid(appid));
        action.putExtra("app_icon", StorageUtils.getAppIconPath(act, appid));

        return action;
    }


    /**
     * Holds the download service binder; each request is skipped while disconnected, and a
     * RemoteException is only printed.
     */
    static class serviceCn implements ServiceConnection {
        private IDownloadService mDownloadService = null;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = IDownloadService.Stub.asInterface(service);
            if (mDownloadDc != null) {
                // Replays the first pending request, which is the one downloadAppByID queued just
                // before binding.
                AppDownloadInfo appInfo = mDownloadDc.get(0);
                String appid = appInfo.appid;
                String launchType = appInfo.launchType;
                String sfd = appInfo.streamFrom;
                downloadAppTaskByID(appid, launchType, sfd);
            }
        }
        public boolean isDownloadService() {
            return mDownloadService != null;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }
        public void downloadAppTaskByID(String sappid, String launchType, String sfd) {
            try {
                if (mDownloadService != null) {
                    mDownloadService.scheduleAppTask(sappid, launchType, sfd);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        public void removeDownloadAppTaskByID(String sappid) {
            try {
                if (mDownloadService != null) {
                    mDownloadService.removeAppTask(sappid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        public void resumeDownloadByID(String sappid) {
            try {
                if (mDownloadService != null) {
                    mDownloadService.resumeDownload(sappid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    private void regServiceOperator(Activity activity) {
        if (mReceiver == null) {
            // Registered once, on the application context, for the package name plus the contract
            // action; mReceiver stays set until unregManager clears it.
            IntentFilter filter = new IntentFilter(activity.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String flag = intent.getStringExtra("flag");
                    // A missing status counts as failed and a missing type as -1, so only
                    // broadcasts carrying type 5 reach the last branch.
                    int status = intent.getIntExtra("status", DownloadTaskListManager.STATUS_FAILED);
                    int type = intent.getIntExtra("type", -1);
                    String appid = intent.getStringExtra("appid");

                    // appstreamjson broadcasts for a pending app only report failures, with the
                    // current error code and message, then drop the entry; success is not reported
                    // here.
                    if (flag.compareTo("appstreamjson") == 0) {
                        if (findDownloadInfo(appid) != null) {
                            if (status == DownloadTaskListManager.STATUS_FAILED) {
                                setCallback(appid, TestUtil.PointTime.mEc, TYPE_HOME, getErrorTipMsg());
                                mDownloadDc.remove(findDownloadInfo(appid));
                            }
                        }
                    } else if (flag.compareTo("appstream") == 0) {
                        // appstream success reports DOWNLOAD_SUCCESS with the app root directory
                        // under TYPE_HOME, asks the service to resume that app's download and
                        // drops the entry. Failure is handled as for appstreamjson.
                        if (findDownloadInfo(appid) != null) {
                            if (status == DownloadTaskListManager.STATUS_FAILED) {
                                setCallback(appid, TestUtil.PointTime.mEc, TYPE_HOME, getErrorTipMsg());
                                mDownloadDc.remove(findDownloadInfo(appid));
                            } else {
                                setCallback(appid, DOWNLOAD_SUCCESS, TYPE_HOME, StorageUtils.getAppRootDirectory(appid));
                                mCn.resumeDownloadByID(appid);
                                mDownloadDc.remove(findDownloadInfo(appid));
                            }
                        }
                    } else if (type == 5) {
                        if (status == DownloadTaskListManager.STATUS_FAILED) {
                            setCallback(appid, TestUtil.PointTime.mEc, TYPE_FULL, getErrorTipMsg());
                            mDownloadDc.remove(findDownloadInfo(appid));
                        } else {
                            setCallback(appid, DOWNLOAD_SUCCESS, TYPE_FULL, StorageUtils.getAppRootDirectory(appid));
                        }
                    }
                }
            };
            mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }
    private void setCallback(String appid, int code, int type, String msg) {
        // Results are dropped when no callback is set.
        if (mCallback != null) {
            mCallback.callback(appid, code, type, msg);
        }
    }
    public void unregManager() {
        // Unregisters only when a callback, activity and receiver are all set; clearing mReceiver
        // lets the next downloadAppByID register again.
        if (mCallback != null && mActivity != null && mReceiver != null) {
            mActivity.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    public interface DownloadCallback {
        void callback(String appid, int code, int type, String path);
    }

    // mDownloadDc 中按 appid 查找下载信息
    private static AppDownloadInfo findDownloadInfo(String appid) {
        // Linear scan returning the first entry with an equal appid, or null.
        for (AppDownloadInfo info : mDownloadDc) {
            if (info.appid.equals(appid)) {
                return info;
            }
        }
        return null;
    }

    public static String getErrorTipMsg() {
        String msg = "";
        // Checks error code mEc first (20, 4, 9), then error type mEt (1, then 2 or 3), and the
        // first match wins. So mEc 20 with mEt 1 yields only the mEc 20 text, and no match gives
        // an empty string.
        if (TestUtil.PointTime.mEc == 20) {
            msg = msg + "网络错误！";
        } else if (TestUtil.PointTime.mEc == 4) {
            msg = msg + "无SD卡！";
        } else if (TestUtil.PointTime.mEc == 9) {
            msg = msg + "SD卡空间不足！";
        } else if (TestUtil.PointTime.mEt == 1) {
            msg = msg + "配置文件下载失败！";
        } else if (TestUtil.PointTime.mEt == 3 || TestUtil.PointTime.mEt == 2) {
            msg = msg + "应用资源下载失败！";
        }
        return msg;
    }
}
