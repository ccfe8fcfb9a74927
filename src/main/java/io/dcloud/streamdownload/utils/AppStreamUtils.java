/*
 * Static helpers used around stream app downloads; each one stands alone, and the class keeps no
 * state between calls.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.content.Intent;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.IOUtil;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 流应用下载的公共方法
 */
public class AppStreamUtils {
    /**
     * 下载结束广播的action，前面加上应用的包名
     */
    public static final String CONTRACT_BROADCAST_ACTION = ".streamapp.DOWNLOAD_FINISH";

    /**
     * 流应用服务器地址（以"/"结尾）
     */
    public static String URL_ROOT() {
        // Read from StringConst on each call, not cached here.
        return StringConst.STREAMAPP_KEY_BASESERVICEURL();
    }

    /**
     * 发送下载结束广播（只发给本应用）
     * @param type 下载的类型
     * @param status 1: 成功；2: 失败
     */
    public static void sendDownloadFinishBroadcast(Context context, String url, String targetDir, String appid, String flag, int type, int status) {
        // The action is the package name followed by CONTRACT_BROADCAST_ACTION, and setPackage
        // limits delivery to receivers in this same package.
        Intent intent = new Intent(context.getPackageName() + CONTRACT_BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("url", url);
        intent.putExtra("targetDir", targetDir);
        intent.putExtra("appid", appid);
        intent.putExtra("flag", flag);
        intent.putExtra("type", type);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    /**
     * 在应用目录下放置资源完整的标记文件
     */
    public static void createCompletedFile(String appid) {
        // The marker goes into the folder that AppidUtils maps the appid to.
        StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
    }

    /**
     * 读取模板描述文件（__template.json）中的版本号，读不到时为""（没有模板）
     */
    public static String getTemplateVersion(InputStream is) {
        try {
            // Any failure, whether reading the stream or parsing invalid JSON, yields "";
            // optString also gives "" when the version key is missing.
            JSONObject json = new JSONObject(IOUtil.toString(is));
            return json.optString("version");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
