/*
 * A lazily created singleton that owns one StreamApp_SortMap for the process; deleting an app
 * removes its list entry, its root folder and its saved data in that order.
 */
package io.dcloud.appstream;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.IOException;

/**
 * 流应用管理：持有引擎的应用列表（StreamApp_SortMap），删除已安装的应用。
 */
public class StreamAppManager {
	private static StreamAppManager sInstance;
	private final StreamApp_SortMap mSortMap = new StreamApp_SortMap();

	private StreamAppManager() {
	}

	/**
	 * synchronized so two threads calling first cannot create two instances.
	 */
	public static synchronized StreamAppManager getInstance() {
		if (sInstance == null) {
			sInstance = new StreamAppManager();
		}
		return sInstance;
	}

	public StreamApp_SortMap getSortMap() {
		return mSortMap;
	}

	/**
	 * 从已安装列表中删除应用，删除其目录并清理其保存的数据
	 */
	public void deleteInstalledAppID(String appid) {
		mSortMap.deleteInstalldeData(appid);
		// A failed folder delete is only printed; the saved data is still cleared below.
		try {
			DHFile.deleteFile(StorageUtils.getAppRootDirectory(appid));
		} catch (IOException e) {
			e.printStackTrace();
		}
		AppidUtils.clearData(appid);
	}
}
