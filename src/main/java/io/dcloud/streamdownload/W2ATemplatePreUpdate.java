/*
 * Downloads a zipped wap2app template, installs it under BaseInfo.sBaseWap2AppTemplatePath and
 * reloads BaseInfo.sWap2AppTemplateVersion from it. As with app updates, the file is named after
 * the URL's MD5, and an existing non-empty file is applied without downloading. Installing moves
 * the current template aside to "wap2app_temp/" and unzips the new one in its place. If unzipping
 * fails, the old template is put back; otherwise the backup and the package are deleted on a pool
 * thread.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class W2ATemplatePreUpdate implements AppStreamUpdateManager.UpdateFileDownloadCallback
{
    private String mDownloadUrl;
    private Context mContext;
    private String mDownloadFilePath;
    
    public W2ATemplatePreUpdate(Context ctx, String apkUrl)
    {
        mContext = ctx;
        mDownloadUrl = apkUrl;
    }

    public void addUpdateTask()
    {
        String fileName = null;
        //下载文件的名字为url的md5+"_wap2app__template.zip"
        fileName = Md5Utils.md5(mDownloadUrl) + "_" + "wap2app_"+"_template.zip";
        mDownloadFilePath = BaseInfo.sBaseWap2AppTemplatePath +fileName;
        File downloadFle = new File(mDownloadFilePath);
        if(!downloadFle.exists() || 0 == downloadFle.length()){
            AppStreamUpdateManager.downloadUpdateFile(mContext, mDownloadUrl, mDownloadFilePath, this);
        } else {
            if(downloadFle.exists() && 0 < downloadFle.length()){
                // Applied right away on the calling thread when a non-empty file is already
                // present.
                onUpdateFileDownload();
            }
        }
    }
    
    @Override
    public void onUpdateFileDownload() {
        if(!TextUtils.isEmpty(mDownloadFilePath)){
            File file = new File(mDownloadFilePath);
            if(file.exists() ){
                implementUpdate(mDownloadFilePath);      
            }
        }
    }

    private void implementUpdate(final String downloadFilePath)
    {
        try {
            if(DHFile.isExist(downloadFilePath)){
                // The code takes ret 1 to mean a backup now sits in wap2app_temp/; both restoring
                // and cleanup depend on it.
                int ret = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/", BaseInfo.sBaseWap2AppTemplatePath+"wap2app_temp/");
                try {
                    ZipUtils.upZipFile(new File(downloadFilePath), BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                } catch (IOException e) {
                    //解压失败：去掉解压了一半的模板，换回旧模板
                    if (ret == 1) {
                        DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                        DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                    }
                    // Rethrown to the outer catch, which only prints it, so the template version
                    // is not reread after a failed unzip.
                    throw e;
                }
                if(ret == 1){
                    // Cleanup runs off the calling thread and only when a backup was made;
                    // otherwise the zip stays, and a later addUpdateTask applies it again instead
                    // of downloading.
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath+"wap2app_temp/");
                                DHFile.deleteFile(downloadFilePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                   
                }
                // The version comes from __template.json inside the newly unpacked template.
                InputStream tvis = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json");
                BaseInfo.sWap2AppTemplateVersion = AppStreamUtils.getTemplateVersion(tvis);
                IOUtil.close(tvis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    
    
}
