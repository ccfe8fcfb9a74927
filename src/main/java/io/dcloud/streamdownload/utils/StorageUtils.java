/*
 * Path and storage helpers for stream-downloaded apps. They build the cache, manifest, splash and
 * icon paths for an app id. An app directory counts as ready when a flag_complete.flag file exists
 * in it, and a waiting source zip is unpacked when that flag is missing. They also report whether
 * external storage is mounted with at least 10 MiB free. Icon lookups go through the ImageLoader
 * disk cache, so initImageLoader has to run before getAppIconPath or removeIconFile.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class StorageUtils implements IReflectAble {
    /**
     * Cache root without its last character, e.g. "/data/cache/" becomes "/data/cache", or empty
     * when the cache path is not set. It is computed at class load, so it stays empty if
     * DeviceInfo's path is set later.
     */
    public static String FILE_ROOT = DeviceInfo.sBaseFsCachePath != null ? DeviceInfo.sBaseFsCachePath
            .substring(0, DeviceInfo.sBaseFsCachePath.length() - 1) : "";

    /**
     * Recomputes FILE_ROOT the same way; call it after DeviceInfo.sBaseFsCachePath has been set.
     */
    public static void initFILE_ROOT() {
        FILE_ROOT = DeviceInfo.sBaseFsCachePath != null ? DeviceInfo.sBaseFsCachePath
                .substring(0, DeviceInfo.sBaseFsCachePath.length() - 1) : "";
    }

    public static final String FLAG_RESOURCES_COMPLETE_FLAG = "flag_complete.flag";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; checkAvailableStorage fails below this.
     */
    private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024;

    public static boolean checkFileExist(String str) {
        File hFile = new File(str);
        return hFile.exists();
    }

    /**
     * Only tests for the flag file directly inside str; a directory without it counts as
     * incomplete whatever else it holds.
     */
    public static boolean checkDirResourceComplete(String str) {
        String strFlagFilePath = str + "/" + FLAG_RESOURCES_COMPLETE_FLAG;
        File hFile = new File(strFlagFilePath);
        return hFile.exists();
    }
    /**
     * Same flag test, but when the flag is missing it unpacks a wap2app__rest.zip package into the
     * app's cached www directory and then reports whether the flag now exists.
     */
    public static boolean checkDirResourceComplete(String appPath, String appid) {
        String strFlagFilePath = appPath + "/" + FLAG_RESOURCES_COMPLETE_FLAG;
        File hFile = new File(strFlagFilePath);
        if (hFile.exists()) {
            return true;
        } else {
            // 未检测到首页标记文件, 可能为 wap2app, 查找源码包
            File srcFile = new File(BaseInfo.sBaseFsAppsPath + "/" + appid + "/wap2app__rest.zip");
            try {
                if (srcFile.exists()) {
                    // Unzips from the base apps path into the cache apps path; an IOException here
                    // skips createCompletedFile and ends in false.
                    ZipUtils.upZipFile(srcFile, BaseInfo.sCacheFsAppsPath + "/" + appid + "/www");
                    // 创建完成标志
                    AppStreamUtils.createCompletedFile(appid);
                    // The result comes from the flag file, not from the unzip, so true means the
                    // completed marker is really present at appPath.
                    return hFile.exists();
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 解压完成才删除源码包，失败时留待下次
                if (hFile.exists()) {
                    // Runs from finally after the return value is already fixed, on both the
                    // normal and the IOException path, and only when the flag file now exists; if
                    // srcFile never existed nothing is deleted.
                    srcFile.delete();
                }
            }
            return false;
        }
    }

    /**
     * Creates an empty flag file that marks str as complete for checkDirResourceComplete;
     * createNewFile leaves an existing flag untouched, and an IOException such as a missing
     * directory is only printed.
     */
    public static void putDirResourceCompleteFile(String str) {
        String strFlagFilePath = str + "/" + FLAG_RESOURCES_COMPLETE_FLAG;
        File hFile = new File(strFlagFilePath);
        try {
            hFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount reports a different
     * state and gives false.
     */
    public static boolean isSdCardWrittenable() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Free bytes on external storage, or 0 when it is not mounted or StatFs throws.
     */
    public static long getAvailableStorage() {
        long lAvailableSizeSize = 0;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            // External storage is available and ready for use
            String strPath = Environment.getExternalStorageDirectory().toString();
            try {
                StatFs hFs = new StatFs(strPath);
                // The cast to long comes before the multiply so large cards do not overflow int:
                // 3,000,000 blocks * 4096 bytes = 12,288,000,000, beyond the int range.
                lAvailableSizeSize = (long) hFs.getAvailableBlocks() * hFs.getBlockSize();
            } catch (RuntimeException ex) {
                // 可能sd卡 挂载错误
            }
        }
        return lAvailableSizeSize;
    }

    public static boolean checkAvailableStorage() {
        // An unmounted card yields 0 from getAvailableStorage and so also fails here.
        if (getAvailableStorage() < LOW_STORAGE_THRESHOLD) {
            return false;
        }
        return true;
    }

    /**
     * Same MEDIA_MOUNTED test as isSdCardWrittenable.
     */
    public static boolean isSDCardPresent() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /*
     * 删除文件或目录
     */
    public static boolean delete(File file) {
        // Starts true and is ANDed with every delete result, so one failure makes the whole call
        // false while the remaining entries are still deleted.
        boolean result = true;
        if (file.exists()) {
            // Children go first because File.delete removes only empty directories; once the
            // directory itself is gone, the isFile check below is false, so nothing is deleted
            // twice.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File innerFile : files) {
                    result &= delete(innerFile);
                }
                result &= file.delete();
            }
            if (file.isFile()) {
                result &= file.delete();
            }
            if (!result) {
                Log.e(null, "Delete failed;");
            }
        } else {
            Log.e(null, "File does not exist.");
            // A missing path counts as a failure, not as already deleted.
            result = false;
        }
        return result;
    }

    public static String getAppSplashByAppid(String sAppid) {
        return CheckSplashFilePath(sAppid);
    }

    /**
     * For appid "abc" the candidate is STREAMAPP_KEY_ROOTPATH + "splash/abc.png"; null is returned
     * when that file is absent, and callers pass that null on as the splash path.
     */
    private static String CheckSplashFilePath(String sAppid) {
        String sIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid
                + ".png";
        File hFileHandle = new File(sIconPath);
        if (!hFileHandle.exists()) {
            sIconPath = null;
        }
        return sIconPath;
    }

    /**
     * Uses the same splash path as CheckSplashFilePath; a missing file is ignored and the delete
     * result is not checked.
     */
    public static void removeAppSplash(String sAppid) {
        String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid
                + ".png";
        File hSplashFile = new File(sDestIconPath);
        if (hSplashFile.exists()) {
            hSplashFile.delete();
        }
    }

    /** 启动图片加载器：图片存入磁盘缓存，getAppIconPath、removeIconFile 从那里取应用图标 */
    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options).build());
        }
    }

    /**
     * Builds the icon URL from the app id and the screen width in pixels, e.g. a width of 1080
     * passes "1080". It returns the disk-cache file the ImageLoader keys to that URL, whether or
     * not the image has been downloaded yet.
     */
    public static String getAppIconPath(Context act, String sAppid) {
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        String url = DataInterface.getIconImageUrl(sAppid, dm.widthPixels + "");
        return ImageLoader.getInstance().getDiscCache().get(url).getPath();
    }

    /**
     * Same URL as getAppIconPath, so both name the same cache entry; removeIconFile relies on
     * that.
     */
    public static String getAppIconUri(Activity act, String sAppid) {
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        return DataInterface.getIconImageUrl(sAppid, dm.widthPixels + "");
    }

    public static String getAppManifestPath(String appid) {
        // sCacheFsAppsPath is joined straight to appid, so it must already end in a separator.
        return BaseInfo.sCacheFsAppsPath + appid + "/" + BaseInfo.APP_WWW_FS_DIR + BaseInfo.sConfigXML;
    }

    public static String getAppRootDirectory(String appid) {

        // Same prefix as getAppManifestPath; this trailing-slash path is what the download manager
        // reports on success.
        return BaseInfo.sCacheFsAppsPath + appid + "/";
    }

    public static void removeIconFile(Activity act, String appid) {
        String strUri = getAppIconUri(act, appid);
        // Drops the icon from both the memory and the disk cache so the next display of that URL
        // cannot reuse the old image.
        File hDiscCacheIconFile = ImageLoader.getInstance().getDiscCache().get(strUri);
        ImageLoader.getInstance().getMemoryCache().remove(strUri);
        if (hDiscCacheIconFile.exists()) {
            hDiscCacheIconFile.delete();
        }
    }
}
