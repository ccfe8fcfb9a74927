/*
 * Schedules the download of an app's full install.wgt package through DownloadTaskListManager and
 * unpacks it into the app's www directory when the download finishes. Each outcome is reported
 * with sendDownloadFinishBroadcast as success or failure: already complete, download failed, unzip
 * failed, or unzipped. A marker file written after a successful unzip lets later scheduleTask
 * calls skip the download. For the "StreamAppUpdataPreload" flag, success also stores a silent
 * launch type and fetches the app icon, which may lead to a desktop shortcut named from the app's
 * manifest.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.json.JSONObject;

/**
 * 下载wgt wgtu中间类
 */
public class WgtFileTaskManager {
	/**
	 * Each app has a single package path, <app dir>/install.wgt.
	 */
	private static final String WGT_FILE_NAME = "install.wgt";
	private Context mContext;
	
	public WgtFileTaskManager(Context cx) {
		mContext = cx;
	}
	
    /**
     * 该接口执行了异步任务，
     * 调用者需要在完成回调中处理具体的逻辑
     * @param appid 应用的appid
     * @param url 需要下载的包url
     * @param priority 下载的优先级
     * @param flag 下载结束之后回调的标识
     */
	public void scheduleTask(final String appid, String url, int priority, String flag) {
		// Priority orders the task inside the download manager; the flag goes both into the task
		// and into the callback.
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
        info.url = url;
        info.filePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + WGT_FILE_NAME;
        info.priority = priority;
  	    info.flag = flag;
        info.callback = generateWgtCallback(appid, flag);
        String targetDir = AppidUtils.getWWWFilePathByAppid(appid);

        //资源已完整时不再下载，直接通知下载完成
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
            LogUtils.debugDownloadMsg("ZipFileTaskManager find zip dir complete flag. Don't schedule the task : " + url);
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, targetDir, appid, flag, NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, DownloadTaskListManager.STATUS_SUCCESS);
            return;
        }
        
        // Returns at once; the result arrives later through the callback from generateWgtCallback.
        DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
	}
	
	/**
	 * 重置项目的优先级
	 * @param url
	 * @param priority
	 */
	public void resetTaskPriority(String url, int priority) {
	    // Only url and priority are set on this info; its other fields keep their defaults.
	    DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
	    info.url = url;
	    info.priority = priority;
	    DownloadTaskListManager.getInstance().resetTaskPriority(info);
	}

    /**
     * wgt文件下载完成之后的回调
     * @param appid
     * @return
     */
	private DownloadTaskCallback generateWgtCallback(final String appid, final String flag) {
	    // The flag parameter of onDownloadFinish hides the one captured here, so broadcasts and
	    // the preload check use the flag the download manager reports.
	    return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(final String url, final String filePath, //filePath 是zip文件
                    final String flag, final int status, final int code) {
                LogUtils.debugDownloadMsg("ZipFileTaskManager#zip download finish callback");
                String targetDir = AppidUtils.getWWWFilePathByAppid(appid);

                //下载失败
                if (status == DownloadTaskListManager.STATUS_FAILED) {
                    AppStreamUtils.sendDownloadFinishBroadcast(WgtFileTaskManager.this.mContext, url, targetDir, appid, flag, NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, status);
                    return;
                }

                File zipfile = new File(filePath);
                File zipDir = new File(targetDir);
                try {
                    // Unpacks straight into www without clearing it first.
                    ZipUtils.upZipFile(new File(filePath), targetDir + "/");
                    // Only preload downloads store the silent launch type and fetch the icon, and
                    // only after the unzip has succeeded.
                    if ("StreamAppUpdataPreload".equals(flag)) {
                        SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent"); // 静默启动
                        // 下载图片
                        WgtFileTaskManager.this.downloadWebAppIcon(appid, WgtFileTaskManager.this.getAppName(appid));
                    }
                } catch (ZipException e) {
                    // 删除目录
                    StorageUtils.delete(zipDir);
                    // 删除文件
                    zipfile.delete();
                    // A ZipException always records the unzip error code, while the IOException
                    // branch below records it only for a success status.
                    TestUtil.PointTime.mEc = TestUtil.PointTime.EC_UNZIP;
                    TestUtil.PointTime.mEt = 3;
                    AppStreamUtils.sendDownloadFinishBroadcast(WgtFileTaskManager.this.mContext, url, targetDir, appid, flag, NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, DownloadTaskListManager.STATUS_FAILED);
                    LogUtils.debugDownloadMsg("upzip error : ZipException");
                    return; 
                } catch (IOException e) {
                    // 删除目录
                    StorageUtils.delete(zipDir);
                    // 删除文件
                    zipfile.delete();
                    // For any other status the error fields stay as the download left them, and
                    // failure is still broadcast.
                    if (status == DownloadTaskListManager.STATUS_SUCCESS) { // 服务器上没有(3)时下载已记下错误
                        TestUtil.PointTime.mEc = TestUtil.PointTime.EC_UNZIP;
                        TestUtil.PointTime.mEt = 3;
                    }
                    AppStreamUtils.sendDownloadFinishBroadcast(WgtFileTaskManager.this.mContext, url, targetDir, appid, flag, NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, DownloadTaskListManager.STATUS_FAILED);
                    LogUtils.debugDownloadMsg("upzip error : IOException");
                    return;
                }
                LogUtils.debugDownloadMsg("ZipFileTaskManager#callback unzip succeed and put a complete flag");
                // The marker goes into the app folder, where checkDirResourceComplete in
                // scheduleTask looks for it.
                StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
                AppStreamUtils.sendDownloadFinishBroadcast(WgtFileTaskManager.this.mContext, url, targetDir, appid, flag, NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, DownloadTaskListManager.STATUS_SUCCESS);
            }
        };
	}
    
    // 静默下载应用图标
    public void downloadWebAppIcon(final String appid, final String name) {
        // 下载图片
        String url = DataInterface.getIconImageUrl(appid, mContext.getResources().getDisplayMetrics().widthPixels + "");
        // The icon URL is built from the app id and the screen width in pixels as text; the load
        // is posted through MessageHandler instead of being started directly.
        MessageHandler.sendMessage(new MessageHandler.IMessages() {
            @Override
            public void execute(Object args) {
                ImageLoader.getInstance().loadImage(url,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }
                            
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // The listener passes itself to the retry, so loading keeps moving
                                // to another host for as long as canChangeHost accepts the failing
                                // URL.
                                if(StringConst.canChangeHost(imageUri)){
                                    String tmpImgUrl = StringConst.changeHost(imageUri);
                                    // 从另一个源获取图标
                                    ImageLoader.getInstance().loadImage(tmpImgUrl, this);
                                }
                            }
                            
                            // A shortcut is made only when BaseInfo.isForQihooHelper returns true;
                            // the activity class name goes in as the flag, with an empty type and
                            // no JSON.
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // 360助手环境下创建桌面快捷方式
                                if (BaseInfo.isForQihooHelper(mContext)) {
                                    // 自定义跳转类
                                    createShortCut(mContext, appid, name, loadedImage, "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
                                }
                            }
                            
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
            }
        }, null);        
    }
    
   /**
    * The check is by display name, so any existing shortcut with that name blocks creation; the
    * type argument is not used.
    */
   private void createShortCut(Context mContext, String appid, String appName, 
       Bitmap bitmap, String flag, String type, JSONObject json)
   {
       if (ShortCutUtil.hasShortcut(mContext, appName)) {
           Logger.i("alread has shortcut.");
       } else {
           ShortCutUtil.createShortcutToDeskTop(
                   mContext,
                   appid,
                   appName,
                   bitmap,
                   flag,
                   json,
                   true);
       }
   }
    
   /**
    * Falls back to the app id when the manifest cannot be read; a JSON parse error is swallowed
    * and also leaves the app id.
    */
   private String getAppName(String appid){
       String appName = appid;
       try {
           String confPath = StorageUtils.getAppManifestPath(appid);
           InputStream is = new FileInputStream(confPath);
           if (is != null) {
               is = new UnicodeInputStream(is, Charset.defaultCharset().name());
               // The bytes are kept raw so they can be tried for decryption as well as decoded
               // with the default charset.
               byte[] rb = IOUtil.getBytes(is);
               IOUtil.close(is);
               String config = new String(rb);
               String encryptConfing = handleEncryption(rb);
               // A non-null result from handleEncryption replaces the plain decoding; null keeps
               // it.
               if (encryptConfing != null) {
                   config = encryptConfing;
               }
               try {
                   JSONObject manifest = new JSONObject(config);
                   appName = JSONUtil.getString(manifest, "name");
               } catch (Exception e) {
               }
           }
       } catch (IOException e) {
           e.printStackTrace();
           Logger.e("parseConfig error="+e.getMessage());
       }
       return appName;
   }
   
   /**
    * Delegates to BaseInfo.handleEncryption with this manager's context.
    */
   private String handleEncryption(byte[] rb) {
       return BaseInfo.handleEncryption(mContext, rb);
   } 

 
}
