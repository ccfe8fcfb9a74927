/*
 * Applies a downloaded update package to an app's www directory, asks a server whether an update
 * exists, schedules update downloads and announces an applied update with a broadcast. An update
 * is a file in the app's directory named update.wgtu (a patch: files copied over www plus a list
 * of files to remove) or update.wgt (a full replacement of www), and implementUpdate prefers the
 * .wgtu when both exist. Checking and downloading run off the calling thread: the check on a new
 * Thread, download results through DownloadTaskListManager with success reported on the main
 * looper. Every call to implementUpdate ends with sendAppUpdateBroadcast, whatever the outcome.
 */
package io.dcloud.streamdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStreamUpdateManager implements IReflectAble {
    /**
     * Receives the raw check result; jsonStr is null when oldVersion is empty, the request threw,
     * or no data came back.
     */
    public interface CheckUpdateCallback {
        public void onCheckUpdate(String jsonStr, String oldVersion);
    }

    public interface UpdateFileDownloadCallback {
        public void onUpdateFileDownload();
    }

    /**
     * 更新文件名
     */
    public static final String UPDATE_WGT_FILE_NAME = "update.wgt";
    public static final String UPDATE_WGTU_FILE_NAME = "update.wgtu";

    /**
     * 是否需要实施更新
     */
    public static boolean needImplementUpdate(String appid) {
        // Either package counts; only the presence of the files is checked, not whether they are
        // complete or readable.
        File updateFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + AppStreamUpdateManager.UPDATE_WGT_FILE_NAME);
        File updateuFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + AppStreamUpdateManager.UPDATE_WGTU_FILE_NAME);
        return updateuFile.exists() || updateFile.exists();
    }

    /**
     * 开始实施更新
     */
    public static boolean implementUpdate(String appid) {
        boolean suc = false;
        try {
            File updateuFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + AppStreamUpdateManager.UPDATE_WGTU_FILE_NAME);
            File updateFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + AppStreamUpdateManager.UPDATE_WGT_FILE_NAME);
            // The .wgtu wins when both files exist; the .wgt then stays on disk, so
            // needImplementUpdate keeps returning true until a later call applies it.
            if (updateuFile.exists()) {
                suc = implementWgtuUpdate(appid);
            } else if (updateFile.exists()) {
                suc = implementWgtUpdate(appid);
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Runs on success, on failure and when no package exists, so listeners get a broadcast
            // after every attempt.
            sendAppUpdateBroadcast(appid);
        }
        return suc;
    }

    /**
     * 实施update.wgtu更新
     */
    private static boolean implementWgtuUpdate(String appid) {
        File updateFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + AppStreamUpdateManager.UPDATE_WGTU_FILE_NAME);
        String updateDir = AppidUtils.getAppFilePathByAppid(appid) + "/" + "updateDir/";
        String wwwFilePath = AppidUtils.getWWWFilePathByAppid(appid);

        //解压update
        InputStream updateis = null;
        XmlUtil.DHNode removeEle = null;
        try {
            // Any failure while unpacking or parsing the update XML returns false before www is
            // touched, leaving update.wgtu in place for a later attempt.
            ZipUtils.upZipFile(updateFile, updateDir);

            updateis = DHFile.getInputStream(DHFile.createFileHandler(updateDir + BaseInfo.WGTU_UPDATE_XML));
            XmlUtil.DHNode updateEle = XmlUtil.XML_Parser(updateis);

            if (updateEle != null) {
                XmlUtil.getAttributeValue(updateEle, "appid");

                // removeEle stays null when the XML yields no root node; it is used after the try
                // block to find the files to delete.
                removeEle = XmlUtil.getElement(updateEle, "remove");
            }
        } catch (Exception e) {
            return false;
        } finally {
            IOUtil.close(updateis);
        }

        //拷贝文件
        DHFile.copyFile(updateDir + "www/", wwwFilePath);
        //删除www文件夹下需要删除的文件
        ArrayList<XmlUtil.DHNode> items = XmlUtil.getElements(removeEle, "item");
        // Each item's path attribute is resolved relative to www; paths that resolve outside www
        // (for instance through '..') are skipped, and a failed delete is only logged and does not
        // stop the loop.
        if (items != null && !items.isEmpty()) {
            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                XmlUtil.DHNode itemEle = items.get(i);
                String filePath = wwwFilePath + "/" + XmlUtil.getAttributeValue(itemEle, "path");
                if (!isInsideDir(wwwFilePath, filePath)) {
                    continue;
                }
                try {
                    DHFile.deleteFile(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //删除update.wgtu文件
        updateFile.delete();
        //删除临时文件
        StorageUtils.delete(new File(updateDir));
        // Reached once copying and removals are done; individual delete failures do not change the
        // result.
        return true;
    }

    /**
     * 判断路径是否位于指定目录之内
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            // Canonical paths resolve '..' segments and symlinks before comparing, so 'www/../x'
            // turns into a sibling of www and fails the check.
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator makes the directory itself and names that merely share a
            // prefix fail: with base /a/www, /a/www/x passes while /a/www and /a/www2/x do not; an
            // IOException also counts as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 实施update.wgt更新
     */
    private static boolean implementWgtUpdate(String appid) {
        // Full update: the package is unpacked beside www, and www is replaced only after the
        // unzip succeeds. If it fails, the old content and update.wgt are kept, so
        // needImplementUpdate still reports true.
        boolean suc = false;
        //获取更新文件
        File updateFile = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + AppStreamUpdateManager.UPDATE_WGT_FILE_NAME);
        //获得wwwFilePath
        String wwwFilePath = AppidUtils.getWWWFilePathByAppid(appid);
        // The _update sibling is the unpack target; it is removed again below whenever the swap
        // did not reach its end.
        String newWWWFilePath = wwwFilePath + "_update";
        //解压update
        try {
            ZipUtils.upZipFile(updateFile, newWWWFilePath);
            //删除wwwFilePath文件夹下所有资源，换上解压的内容
            StorageUtils.delete(new File(wwwFilePath));
            new File(newWWWFilePath).renameTo(new File(wwwFilePath));
            //删除更新文件
            updateFile.delete();
            suc = true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!suc) {
            StorageUtils.delete(new File(newWWWFilePath));
        }
        return suc;
    }

    /**
     * 检查是否有更新压缩包
     */
    public static void requestCheckUpdate(final Activity context, final String appid, final String oldVersion, final String launchType, final CheckUpdateCallback callback, final String sfd, final String sitemapVer) {
        // The work runs on a new plain Thread, so callback is invoked on that worker thread, not
        // on the caller's thread or the main thread.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                String jsonStr = null;
                // Without an old version no request is made and the callback gets null straight
                // away.
                if (TextUtils.isEmpty(oldVersion)) {
                    callback.onCheckUpdate(null, oldVersion);
                } else {
                    byte[] data = null;
                    try {
                        // sitemapVer is appended as an extra sv parameter after the URL built from
                        // the other arguments; any exception from the request is dropped, leaving
                        // data null.
                        data = NetTool.httpGet(AppStreamUpdateUtils.getCheckUpdateUrl(context, appid, oldVersion, launchType, sfd) + "&sv=" + sitemapVer, NetTool.DEFAULT_TIMEOUT);
                    } catch (Exception e) {
                    }
                    if (data != null) {
                        try {
                            // The response bytes are decoded as UTF-8; with no data jsonStr stays
                            // null and the callback still runs.
                            jsonStr = new String(data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    callback.onCheckUpdate(jsonStr, oldVersion);
                }

            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * 下载更新文件
     */
    public static void downloadUpdateFile(final Context cx, final String appid, final String[] urls, final String[] urlPaths, final String oldVersion, String updateVersion, int type, final UpdateFileDownloadCallback callback) {

        // One callback object serves every scheduled task and tells them apart by url: urls[0] is
        // the update package and urls[1], when present, a file whose absence on the server is
        // remembered per appid.
        DownloadTaskCallback downloadCallback = new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                // 1: 下载成功
                if (status == DownloadTaskListManager.STATUS_SUCCESS && urls[0].equals(url)) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onUpdateFileDownload();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(r);
                }

                if (urls.length >= 2 && urls[1].equals(url)) {
                    // 3: 服务器上不存在该文件
                    if (status == DownloadTaskListManager.STATUS_NOT_FOUND) {
                        File nosplash = new File(filePath);
                        if (nosplash.exists()) {
                            nosplash.delete();
                        }

                        SP.setBundleData("pdr", appid+"_no_splash_at_server", "true");
                    } else {
                        SP.removeBundleData("pdr", appid+"_no_splash_at_server");
                    }
                }
            }
        };

        // urls and urlPaths are parallel arrays read with the same index; empty urls are skipped
        // without shifting the index, so urlPaths needs at least as many entries as urls. Each
        // task is scheduled with priority 1 and forceUpdate set.
        for (int i = 0; i < urls.length; i++) {
            DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();

            String url = urls[i];
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            info.filePath = urlPaths[i];
            info.priority = 1;
            info.url = url;
            info.callback = downloadCallback;
            info.forceUpdate = true;
            DownloadTaskListManager.getInstance().scheduleTask(cx, info);
        }
    }

    //单文件下载
    public static void downloadUpdateFile(final Context cx, final String url, String filePath, final UpdateFileDownloadCallback callback) {

        // Works like the multi-url form for one url: only a successful result for exactly this url
        // posts the callback to the main looper; other statuses are ignored and no splash flag is
        // touched.
        DownloadTaskCallback downloadCallback = new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String urlT, String filePath, String flag, int status, int code) {
                // 1: 下载成功
                if (status == DownloadTaskListManager.STATUS_SUCCESS && url.equals(urlT)) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onUpdateFileDownload();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(r);
                }
            }
        };

        DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();


        info.filePath = filePath;
        info.priority = 1;
        info.url = url;
        info.callback = downloadCallback;
        info.forceUpdate = true;
        DownloadTaskListManager.getInstance().scheduleTask(cx, info);

    }

    /**
     * Reads the stream in 1024-byte chunks until read returns 0 or less, decodes the whole buffer
     * as UTF-8 and closes the stream; returns null for a null stream or on an IOException.
     */
    private static String getStringFromInputstream(InputStream input) {
        String content = null;
        if (input != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf,b = new byte[1024];
                int len;
                while ((len = input.read(b)) > 0) {
                    baos.write(b, 0, len);
                }
                buf = baos.toByteArray();
                content = new String(buf, "utf-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return content;
    }

    /**
     * 发送应用更新广播
     */
    public static void sendAppUpdateBroadcast(final String appId) {
        // Does nothing unless the application is a stream app; the file work then runs on the
        // shared ThreadPool, so this method returns before any broadcast is sent.
        if(!BaseInfo.isStreamApp(DeviceInfo.sApplicationContext)){
            return;
        }
        ThreadPool.self().addThreadTask(new Runnable() {

            @Override
            public void run() {


                // The app's id and name are read from www/manifest.json, so after a full update
                // the broadcast carries the new package's values; a missing manifest means no
                // broadcast.
                String dir = AppidUtils.getWWWFilePathByAppid(appId) + File.separator + "manifest.json";
                File file = new File(dir);
                if (file.exists()) {
                    InputStream input = null;
                    String data = null;
                    try {
                        input = new FileInputStream(file);
                        input = new UnicodeInputStream(input, Charset.defaultCharset().name());
                        byte[] b = IOUtil.getBytes(input);
                        if (input != null) {
                            IOUtil.close(input);
                        }
                        // When handleEncryption returns null the bytes are used as plain text,
                        // decoded with the platform default charset; an empty result sends
                        // nothing.
                        data = BaseInfo.handleEncryption(DeviceInfo.sApplicationContext, b);
                        if (data == null) {
                            data = new String(b);
                        }

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject json = new JSONObject(data);
                            // The intent is limited to this app's own package; optString gives an
                            // empty string for an id or name the manifest lacks.
                            Intent intent = new Intent("BROAD_CAST_UPDATE_APP_ACTION");
                            intent.setPackage(DeviceInfo.sApplicationContext.getPackageName());
                            intent.putExtra("AppId", json.optString("id"));
                            intent.putExtra("AppName", json.optString("name"));
                            DeviceInfo.sApplicationContext.sendBroadcast(intent);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        IOUtil.close(input);
                    }
                }
                


            }
        });
    }

}
