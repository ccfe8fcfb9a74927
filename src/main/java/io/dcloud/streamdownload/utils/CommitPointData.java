/*
 * Sends stream-app statistics to the server as HTTP GET requests, each started on its own new
 * thread. Every request starts from DataInterface.getStatisticsUrl with the app id, the value of
 * TelephonyUtil.getIMEI, a statistic type code, the base version and the encoded device model. It
 * then adds point-time data held in TestUtil.PointTime and PointTimeExt plus caller parameters. In
 * the commit methods a non-null response clears the stored and in-memory point data and a null
 * response saves it for later. A socket timeout hands the URL built so far to spareCommitActivate,
 * which resends it to an alternate host.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

/**
 * 统计客户端数据，提交到服务器统一处理
 */
public class CommitPointData {

    /**
     * Nothing is sent when AppStatus.getAppStatus(appid) is 0; inside the thread it also needs
     * statistics enabled and either extraParams or recorded stream-app points.
     */
    public static void commit(final Context context, final String appid, final int sType, final int cType, final String extraParams) {
    	if( AppStatus.getAppStatus(appid) != 0 ){
	        // 确定统计服务可有用的前提下，开启线程提交数据
	        Thread th = new Thread() {
	            @Override
	            public void run() {
	                if (BaseInfo.useStreamAppStatistic(context) && 
	                		(!TextUtils.isEmpty(extraParams) || TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT))) {

	                    String url = null;
	                    try {
	                        TestUtil.PointTime       pt      = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
	                        TestUtil.PointTime       ptret   = TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
	                        String str = "";
	                        if( pt != null ){
	                        	str = pt.getPointsString();
	                        }
	                        url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType,
	                                TestUtil.PointTime.getBaseVer(context),
	                                URLEncoder.encode(Build.MODEL, "utf-8"));

	                        String sUrlPart = "";
	                        // The point segment is added only when points exist, which also means
	                        // pt is non-null here, and never for type 3; it reads &t=<encoded
	                        // points>&d=<start time>&r=<retry index, 0 if
	                        // none>&c=<cType>&net=<network type>&de=<current ms>.
	                        if( !TextUtils.isEmpty(str) && sType != 3 ){ 
	                        	
	                            sUrlPart = String.format( "&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s",
	                                                        PdrUtil.encodeURL(str),
	                                                        pt.getStartTime(), 
	                                                        ptret == null? 0 : ptret.getIndex(),
	                                                        cType, 
	                                                        NetworkTypeUtil.getNetworkType(context), 
	                                                        System.currentTimeMillis() );
	                            url += sUrlPart;
	                        }
	                        
	                        // Type 1 records the app as "installed" before sending, whether or not
	                        // the request then succeeds.
	                        if( 1 == sType ){
                                TestUtil.PointTime.saveStreamAppStatus(context, appid, "installed");
	                        }
	                        // In this overload the &wt= part goes before extraParams and the error
	                        // info after it.
	                        url = appendWT( appid, url );
	                        url += extraParams;
	                        String errorS = TestUtil.PointTime.getErrorInfoString();
	                        if( !TextUtils.isEmpty(errorS) ){
	                            url += errorS;
                                // sUrlPart collects the point segment and error info, so a failed
                                // type-1 commit stores exactly those under in_app_commit_data.
                                sUrlPart += errorS;
	                        }
	                        
	                        Logger.i("download_manager", "commit "+url);
	                        byte[] d = NetTool.httpGetThrows(url);
	                        // A null response counts as failure; success removes the saved data
	                        // for this commit type and drops both in-memory point timers.
	                        if (d != null) {
	                            Logger.d("commit");
	                            if (sType == 1) {
	                                TestUtil.PointTimeExt.del(appid);
	                                TestUtil.PointTime.delData(context, appid, "in_app_commit_data");
	                            } else {
	                                TestUtil.PointTime.delPointData(context, appid);
	                            }
	                            TestUtil.PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
	                            TestUtil.PointTime.destroyPointTime(TestUtil.START_STREAM_APP_RETRY);
	                        } else {
	                        	if( sType == 1 ){
                                    TestUtil.PointTime.saveData(context, appid, "in_app_commit_data", sUrlPart);
	                        	} else {
	                        		// Type 4 stores the failed point data without the error info.
	                        		if( sType == 4 ){
	                        			errorS = null;
	                        		}
	                        		TestUtil.PointTime.savePointData(context, appid, cType, errorS);
	                        	}
	                        }
	                    } catch (UnsupportedEncodingException ex) {
	                        ex.printStackTrace();
	                    } catch (SocketTimeoutException e) {
	                        e.printStackTrace();
	    	                spareCommitActivate(context, url);
	                       
	                    } catch (Exception ex) {
	                        ex.printStackTrace();
	                        Logger.i(ex.getMessage());
	                    }
	                }
	            }
	        };
	        th.start();
    	}
    }
    
    /**
     * Names the point record to commit (commitPTName) and an optional one to delete on success
     * (delPTName); both AppStatus and the statistics switch are checked before the thread starts.
     * Parameters go in the order extraParams0, extraParams, error info, then &wt=.
     */
    public static void commit(final Context context, final String appid,
                              final String commitPTName, final String delPTName,
                              final int sType, final String extraParams0, final String extraParams) {

    	if( AppStatus.getAppStatus(appid) != 0 && BaseInfo.useStreamAppStatistic(context)){
	        Thread th = new Thread() {
	            public void run() {
	                String url = null;
	                try {
	                    url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType,
	                            TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));

	                    if (!TextUtils.isEmpty(extraParams0)) {
	                        url += extraParams0;
	                    }

	                    if (!TextUtils.isEmpty(extraParams)) {
	                        url += extraParams;
	                    }

	                    String errorS = TestUtil.PointTime.getErrorInfoString();
	                    if (!TextUtils.isEmpty(errorS)) {
	                        url += errorS;
	                    }

	                    url = appendWT(appid, url);

	                    // Type 5 stores commitPTName as the app's stream status before sending.
	                    if( 5 == sType ){
	                        TestUtil.PointTime.saveStreamAppStatus(context, appid, commitPTName);
	                    }

	                    Logger.i("download_manager", "commit "+url);
	                    byte[] d = NetTool.httpGetThrows(url);
	                    if (d != null) {
	                        TestUtil.PointTime.delData(context, appid, commitPTName);
	                        TestUtil.PointTime.destroyPointTime(commitPTName);
	                        if (delPTName != null) {
	                            TestUtil.PointTime.delData(context, appid, delPTName);
	                        }
	                    } else {
	                    	// On a null response, extraParams plus any error info is kept under
	                    	// commitPTName for a later send.
	                    	TestUtil.PointTime.saveData(context, appid, commitPTName, extraParams+(TextUtils.isEmpty(errorS) ? "" :errorS));
	                    }
	                } catch (SocketTimeoutException e) {
	                    e.printStackTrace();
	    	            spareCommitActivate(context, url);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    Logger.i(e.getMessage());
	                }
	            };
	        };
	        th.start();
    	}
    }

    /**
     * Sends the activation statistic (type 8) with the recorded activation start time if there is
     * one, the current time, the network type and the encoded v. It checks only the statistics
     * switch, not AppStatus.
     */
    public static void commitActivate(final Context context, final String appid, final String v){
    	if( BaseInfo.useStreamAppStatistic(context)){
	        Thread th = new Thread() {
	            public void run() {
	            	try{
		                String url = null;
		                try {
		                    TestUtil.PointTime pt = TestUtil.PointTime.getPointTime("stream_app_start_times_activate");
		                    url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), 8,
		                            TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));

		                    if( pt != null ){
		                        url += "&d="+pt.getStartTime();
		                    }
		                    url += "&de="+System.currentTimeMillis()+"&net="+NetworkTypeUtil.getNetworkType(context)
		                            +"&v="+PdrUtil.encodeURL(v);

		                    Logger.i("download_manager", "commitActivate "+url);
		                    byte[] d = NetTool.httpGetThrows(url);
		                    // A null response is retried once, and the retry's result is not
		                    // checked.
		                    if( d == null ){
		                    	Logger.i("download_manager", "commitActivate失败重试一次 "+url);
		                        NetTool.httpGetThrows(url);
		                    }
		                } catch (UnsupportedEncodingException e) {
		                    e.printStackTrace();
		                } catch (SocketTimeoutException e) {
		                    e.printStackTrace();
		    	            spareCommitActivate(context, url);
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    Logger.i(e.getMessage());
		                }
	            	}finally{
	                	TestUtil.PointTime.delData(context, appid, "stream_app_start_times_activate");
	                	TestUtil.PointTime.destroyPointTime("stream_app_start_times_activate");
	            	}
	            };
	        };
	        th.start();
    	}
    }
    
    /**
     * Resends a URL on a new thread after swapping its base service URL plus "collect/startup"
     * prefix for an alternate statistics host. A URL without that prefix is resent unchanged, a
     * null or empty URL sends nothing, and errors are only printed.
     */
    public static void spareCommitActivate(final Context context, final String url){
    	if(!TextUtils.isEmpty(url)){
	        Thread th = new Thread() {
	            public void run() {
	            	try{
			            	String newUrl = url.replace(StringConst.STREAMAPP_KEY_BASESERVICEURL()+"collect/startup", "http://stats.example" );
			                Logger.i("download_manager", "spareCommitActivate "+newUrl);
			                NetTool.httpGetThrows(newUrl);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        };
	        th.start();
    	}
    }
    
    /**
     * Appends &wt= with the app's PointTimeExt points string, or returns url unchanged when that
     * string is empty.
     */
    private static String appendWT( String appid, String url ){
        String pointsString = TestUtil.PointTimeExt.getPointsString(appid);
        if( !PdrUtil.isEmpty(pointsString) ){
            url += "&wt="+pointsString;
        }
        return url;
    }
}
