/*
 * Downloads an update package for one app's www resources and applies it. A full wgt package
 * replaces the directory, while a wgtu delta overlays files and then deletes the paths it lists.
 * addUpdateTask names the package after the MD5 of its URL inside the app's folder, so a non-empty
 * file already there skips the download and goes straight to onUpdateFileDownload. That callback
 * applies the package through implementUpdate only when the app is not among the running app ids.
 * implementUpdate sends the app update broadcast even when applying throws. The static
 * mAppIdDownloadUrl map is shared by all instances and holds the URL being downloaded for each app
 * id until the callback runs.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipException;

public class W2APreUpdate implements AppStreamUpdateManager.UpdateFileDownloadCallback
{
    private String mDownloadUrl;
    private String mAppId;
    private Context mContext;
    /**
     * Only compared with CONTRACT_UPDATE_TYPE_WGT when naming the file, so any other value gets
     * the .wgtu suffix; implementUpdate acts only on WGT or WGTU.
     */
    private int mType;
    private String mDownloadFilePath;
    /**
     * Static map from app id to URL, shared by every instance: filled just before a download
     * starts and cleared on entry to onUpdateFileDownload.
     */
    public static HashMap<String, String> mAppIdDownloadUrl = new HashMap<String, String>();
    
    public W2APreUpdate(Context ctx, String appId, String apkUrl, int type)
    {
        mContext = ctx;
        mAppId = appId;
        mDownloadUrl = apkUrl;
        mType = type;
    }

    public void addUpdateTask()
    {
        String fileName = null;
        //下载文件的名字为url的md5+"_update.wgt"
        if(mType == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT) 
        {
            // The same URL always gives the same file name, so a repeated call reuses an earlier
            // download; for example, a URL whose MD5 is h becomes "h_update.wgt".
            fileName = Md5Utils.md5(mDownloadUrl) + "_" + "update.wgt";
        } else {
            //说明为增量更新
             fileName = Md5Utils.md5(mDownloadUrl) + "_" + "update.wgtu";
        }          
        mDownloadFilePath = AppidUtils.getAppFilePathByAppid(mAppId)+"/" +fileName;
        File downloadFle = new File(mDownloadFilePath);
        // A zero-length file counts as absent, so an empty leftover is downloaded again rather
        // than applied.
        if(!downloadFle.exists() || 0 == downloadFle.length()){
            //记录正在下载的url
            mAppIdDownloadUrl.put(mAppId, mDownloadUrl);
            AppStreamUpdateManager.downloadUpdateFile(mContext, mDownloadUrl, mDownloadFilePath, this);
        } else {
            if(downloadFle.exists() && 0 < downloadFle.length()){
                // An existing package is applied at once on the calling thread, with no download.
                onUpdateFileDownload();
            }
        }
    }
    
    @Override
    public void onUpdateFileDownload() {
        // Cleared before the running check, so the entry goes away even when applying is put off
        // because the app is running.
        mAppIdDownloadUrl.remove(mAppId);
        if(!TextUtils.isEmpty(mDownloadFilePath)){
            File file = new File(mDownloadFilePath);
            HashSet<String> appIds = AppActivityMgr.getInstance(mContext).getRunningAppId();//如果正在运行不更新
            // A null or empty running set counts as not running; when the app is running the
            // package stays on disk, and a later addUpdateTask finds it and applies it then.
            if(file.exists() && (appIds == null || appIds.isEmpty() || !appIds.contains(mAppId) ) ){
                implementUpdate(mAppId, mDownloadFilePath, mType);      
            }
        }
    }

    /**
     * Returns true only when the chosen handler reports success; an exception is printed and
     * yields false, and the finally sends the broadcast in every case, including an unknown type.
     */
    public static boolean implementUpdate(String appid, String downloadFilePath, int type)
    {
        boolean isDownloadUpdateFileSucced = false;
        try {
            if (type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT) {
                isDownloadUpdateFileSucced = implementWgtUpdate(appid,downloadFilePath);
            } else if (AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU == type) {
                isDownloadUpdateFileSucced = implementWgtuUpdate(appid,downloadFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppStreamUpdateManager.sendAppUpdateBroadcast(appid);
        }
        return isDownloadUpdateFileSucced;
    }

    /**
     * Unzips into updateDir, reads the remove list from the update XML, copies its www over the
     * app's www, deletes each listed path, then removes the package and updateDir.
     */
    private static boolean implementWgtuUpdate(String appId, String downloadFilePath)
    {
        boolean isSuc = false;
        File wgtuFile = new File(downloadFilePath);
        String targetPath = AppidUtils.getAppFilePathByAppid(appId) + "/updateDir/";
        String appWWWDir = AppidUtils.getWWWFilePathByAppid(appId);
        InputStream is = null;
        XmlUtil.DHNode removeEle = null;
        try {
            //解压wgtu文件到updateDir目录
            ZipUtils.upZipFile(wgtuFile,  targetPath);
            //解析update.xml
            is =DHFile.getInputStream( DHFile.createFileHandler(targetPath + BaseInfo.WGTU_UPDATE_XML));
            //从根节点获取需要删除的文件列表
            XmlUtil.DHNode wgtuEle = XmlUtil.XML_Parser(is);
            if(wgtuEle != null){
                XmlUtil.getAttributeValue(wgtuEle, "appid");
                removeEle = XmlUtil.getElement(wgtuEle, "remove");
            }
        } catch (Exception e) {
            // If unzip or parsing throws, www is untouched and both the package and updateDir are
            // left on disk.
            return isSuc;
        } finally{
            IOUtil.close(is);
        }
        //复制www目录到应用目录
        DHFile.copyFile(targetPath+"www/", appWWWDir);
        ArrayList<XmlUtil.DHNode> elements = XmlUtil.getElements(removeEle, "item");
        if(elements != null && !elements.isEmpty()){
            int length = elements.size();
            for (int i = 0; i < length; i++) {
                XmlUtil.DHNode item = elements.get(i);
                // The path attribute is relative to www; for example, "js/old.js" becomes
                // appWWWDir + "/js/old.js".
                String path = appWWWDir+"/"+XmlUtil.getAttributeValue(item, "path");
                // Entries whose canonical path leaves www, such as "../manifest.json", are
                // skipped.
                if (!isInsideDir(appWWWDir, path)) {
                    continue;
                }
                try {
                    DHFile.deleteFile(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        wgtuFile.delete();
        StorageUtils.delete(new File(targetPath));
        isSuc = true;
        return isSuc;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The separator is appended so
     * that a sibling such as "www2" does not pass as inside "www". The base itself counts as
     * inside, and an IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path)
    {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unpacks into the sibling "<www>_update", then deletes www and renames the sibling into its
     * place, so an unzip failure leaves the old www as it was.
     */
    private static boolean implementWgtUpdate(String appId, String downloadFilePath)
    {
        boolean isSuc = false;
        File wgtFile = new File(downloadFilePath);
        String appWWWDir = AppidUtils.getWWWFilePathByAppid(appId);
        String newWWWDir = appWWWDir + "_update";
        //先解压到www旁，成功后才替换www
        try {
            ZipUtils.upZipFile(wgtFile, newWWWDir);
            StorageUtils.delete(new File(appWWWDir));
            new File(newWWWDir).renameTo(new File(appWWWDir));
            wgtFile.delete();
            isSuc = true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On failure the partly filled sibling directory is removed; the wgt file is kept.
        if (!isSuc) {
            StorageUtils.delete(new File(newWWWDir));
        }
        return isSuc;
    }
    
    
}
