/*
 * Maps app ids to folders under StorageUtils.FILE_ROOT (<root>/apps/<id> and its www subfolder),
 * turns URLs and file paths back and forth using that layout, and wipes the preference entries and
 * bundles kept for an app id. Each path getter calls StorageUtils.initFILE_ROOT() before reading
 * the root.
 */
package io.dcloud.streamdownload.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;

/**
 * 操作Appid相关的处理类
 */
public class AppidUtils implements IReflectAble{

    public static String getFilePath(String lasturlRelative, String id) {
        StringBuilder lastfile = new StringBuilder(getWWWFilePathByAppid(id));
        // The www path always ends in "www", so a slash is added before the relative part, e.g. id
        // A and "index.html" give <root>/apps/A/www/index.html.
        if (lastfile.charAt(lastfile.length() - 1) != '/') {
            lastfile.append('/');
        }
        lastfile.append(lasturlRelative);
        return lastfile.toString();
    }

    /**
     * Brief 检查url，如果url指向app目录，则返回
     */
    public static String getFilePathByUrl(String sUrl, String id){
        String sPathEnd = "/www/";
        String sFile = "";
        // Only the text after the first "/www/" and before the first '?' is kept, e.g.
        // ".../www/a/b.html?x=1" with id A gives <root>/apps/A/www/a/b.html; with no "/www/" the
        // result is an empty string.
        int ifl = sUrl.indexOf(sPathEnd);
        if( ifl == -1 ){
            // 路径下没有www，即不是app中路径
        } else {
            int iflBegin = ifl + sPathEnd.length();
            int iflWH = sUrl.indexOf("?");
            if( iflWH == -1){
                sFile = sUrl.substring(iflBegin);
            } else{
                sFile = sUrl.substring(iflBegin, iflWH);
            }

            sFile = getWWWFilePathByAppid(id) + "/" + sFile;
        }

        return sFile;
    }

    public static String getAppidByFilepath(String filepath){
        String sAppid = null;
        String splitStart = "/apps/";
        int start = splitStart.length();
        // The id is the text between the first "/apps/" and the first "/www/", e.g.
        // ".../apps/A/www/index.html" gives "A"; null if either marker is missing.
        int appStartPos = filepath.indexOf(splitStart);
        if( appStartPos >= 0 ){
            int appEndPos = filepath.indexOf("/www/");

            if( appEndPos >= 0 ) {
                sAppid = filepath.substring( appStartPos + start, appEndPos );
            }
        }

        return sAppid;
    }

    public static String getWWWFilePathByAppid(String id){
        StorageUtils.initFILE_ROOT();
        return StorageUtils.FILE_ROOT + "/apps/" + id + "/www";
    }

    public static String getAppFilePathByAppid(String id){
        StorageUtils.initFILE_ROOT();
        return StorageUtils.FILE_ROOT + "/apps/" + id;
    }

    /**
     * 清理appid相关的数据
     */
    public static void clearData(String sAppid){

        // 清理创建桌面图标记录
        SharedPreferences mSp = PlatformUtil.getOrCreateBundle("pdr");
        // "apps" holds appids separated by '|'. Only the entry equal to the appid is taken out.
        // For example, from "A|B|C", removing "A" gives "B|C" and removing "B" gives "A|C"; from
        // "AB|A", removing "A" gives "AB".
        mSp.edit().remove(sAppid+"_created_shortcut").commit();

        String sApps = mSp.getString("apps", "");
        if( !TextUtils.isEmpty(sApps) || sApps.contains(sAppid) ){
            // Wrapping the list in '|' lets the first and last entries match "|id|" like the
            // middle ones; a single entry "A" becomes "|A|", then "|", which the next line turns
            // into an empty string.
            sApps = ("|" + sApps + "|").replace("|" + sAppid + "|", "|");
            sApps = sApps.length() > 1 ? sApps.substring(1, sApps.length() - 1) : "";
            SharedPreferences.Editor   edit = mSp.edit();
            edit.remove(sAppid + "_appver");
            edit.remove(sAppid + "deleted");
            edit.putString("apps", sApps);
            edit.commit();
        }

        // 清理该appid相关的缓存数据
        PlatformUtil.clearBundle(sAppid + "_storages");
        PlatformUtil.clearBundle(sAppid + "_download_dcloud");
        PlatformUtil.clearBundle("point_time_" + sAppid);
        PlatformUtil.clearBundle("oauth_" + sAppid);

        // 清理appid 保存的启动类型标识
        SP.removeBundleData("pdr", sAppid+"LAUNCHTYPE");
        PlatformUtil.removeBundleData("pdr", "test_runing" + sAppid);
    }
}
