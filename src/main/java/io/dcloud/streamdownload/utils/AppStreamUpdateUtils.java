/*
 * Builds the URL used to check a stream app for updates: DataInterface supplies the base query
 * from the stream root URL, then the template version and, for shortcut launches, a URL-encoded
 * description of the home launcher are appended.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.LauncherUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AppStreamUpdateUtils {

    /**
     * 更新协议类型（wgt类型｜wgtu类型）
     */
    public static final int CONTRACT_UPDATE_TYPE_WGT  = 0;
    public static final int CONTRACT_UPDATE_TYPE_WGTU = 1;

    public static String getCheckUpdateUrl(Activity activity,String id,String version,String launchType,String sfd) {
        // The launcher parameter is only added when the activity's intent carries
        // from_short_cut_start set to true; otherwise it stays empty.
        boolean isShortCutRun = activity.getIntent().getBooleanExtra(
                "from_short_cut_start", false);
        String launcher="";
        if(isShortCutRun){
            String packagename = LauncherUtil.getLauncherPackageName(activity);
            if(!TextUtils.isEmpty(packagename)){
                PackageManager pm = activity.getPackageManager();
                // Any failure here, such as the launcher package not being installed, is caught
                // and just leaves launcher empty, so the URL is still returned.
                try{
                    PackageInfo pi=pm.getPackageInfo(packagename, 0);
                    if(pi!=null){
                        JSONObject launcherjson = new JSONObject();
                        launcherjson.put("pn", packagename);
                        launcherjson.put("pv", pi.versionName);
                        launcherjson.put("pvc", pi.versionCode);
                        launcher="&launcher="+URLEncoder.encode(launcherjson.toString(),"UTF-8");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        StringBuilder base = new StringBuilder(DataInterface.getAppStreamUpdateUrl(activity, AppStreamUtils.URL_ROOT(), id, version, launchType,sfd));
        base.append("&tv=");
        base.append(BaseInfo.sWap2AppTemplateVersion);
        base.append(launcher);
        return base.toString();
    }

}
