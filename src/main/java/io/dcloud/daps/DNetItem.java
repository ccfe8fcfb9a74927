/*
 * Sends one HTTP request on a new background thread and hands the UTF-8 response text, or null, to
 * a DAps listener. startNetConnect stores the URL, listener and parameters in fields that run then
 * reads; with parameters it POSTs them form-encoded, otherwise it GETs.
 */
package io.dcloud.daps;

import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.NetTool;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class DNetItem implements Runnable{
	
	String TAG ="DNet";
	/**
	 * Passed only to httpPost; the GET branch sends no timeout.
	 */
	private int TIMEOUT = 1200000;
	private String mUrl =null;
	DAps.DApsListener mDApsListener = null;
	int times =1;
	private HashMap<String,Object> mParams = null;
	
	protected void startNetConnect(String url,DAps.DApsListener listener,HashMap<String,Object> params){
		mUrl = url;
		mDApsListener =listener;
		// A null params argument keeps any map set by an earlier call, so a reused item repeats
		// that POST body.
		mParams = params == null ? mParams : params;
		new Thread(this).start();
	}
	@Override
	public void run() {
		try {
			String _url = mUrl;
			if(_url == null){
				Log.e(TAG, "mUrl is null!");
				return;
			}
			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("sua", "streamapp_dpush");
			byte[] data = null;
			if(mParams != null){
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				Set<String> keys = mParams.keySet();
				StringBuffer s= new StringBuffer();
				for(String k :keys){
					s.append(URLEncoder.encode(k, "utf-8")).append("=").append(URLEncoder.encode(String.valueOf(mParams.get(k)), "utf-8")).append("&");
				}
				// Drops the trailing "&", e.g. "a=1&b=2&" becomes "a=1&b=2"; an empty map still
				// POSTs an empty body.
				if(s.length()>0)
					s.deleteCharAt(s.length() -1);
				data = NetTool.httpPost(_url, s.toString(), headers, TIMEOUT);
			}else{
				data = NetTool.httpGet(_url, headers);
			}
			if(data != null){
				String message = new String(data, "utf-8");
				Logger.d("dnetitem", "message=" + message);
				if(mDApsListener != null){
					mDApsListener.onCompleted(this, message);
				}
			}else{
				if(mDApsListener != null){
					mDApsListener.onCompleted(this, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(mDApsListener != null){
				mDApsListener.onCompleted(this, null);
			}
		}
	}

}
