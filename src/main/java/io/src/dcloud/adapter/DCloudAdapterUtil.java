/*
 * Gives out the download service class and wraps an Activity as an IActivityHandler whose
 * getContext returns that same Activity.
 */
package io.src.dcloud.adapter;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.streamdownload.DownloadService;

/**
 * 引擎与本应用之间的适配：下载服务的类、界面的句柄。
 */
public class DCloudAdapterUtil {

	public static Class<?> getDownloadServiceClass() {
		return DownloadService.class;
	}

	public static IActivityHandler getIActivityHandler(final Activity activity) {
		return new IActivityHandler() {
			@Override
			public Context getContext() {
				return activity;
			}
		};
	}
}
