/*
 * Keeps two ordered registries of AppInfoNode entries: every online app (mAllAppArray with
 * mAppinfoMap) and apps held locally (mInstalledAppArray with mInstalledMap). Each registry pairs
 * a list of ids, which fixes the order, with a map from id to node, and the index getters resolve
 * an id through the list before looking it up in the map. sortInsert appends to the online
 * registry. sortInstalldeData first drops an existing id and then places it at the front for an
 * install or at the end for a read.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;

import io.dcloud.common.util.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class StreamApp_SortMap
{
	public static final String ADD_2_INSTALLED_LIST_TYPE_INSTALL = "install";
	public static final String ADD_2_INSTALLED_LIST_TYPE_READ = "read";
	/**
	 * Null until the first sortInsert, so getAppidAtIndex and getObjectAtIndex need at least one
	 * online insert before they are called.
	 */
	private ArrayList<String> mAllAppArray;
	private HashMap<String, AppInfoNode> mAppinfoMap;    //所有的在线应用
	private ArrayList<String> mInstalledAppArray;
	private HashMap<String, AppInfoNode> mInstalledMap;    //已启动过的应用信息表
	private int mBoutiqueLength = 0;

	public StreamApp_SortMap()
	{
		mAppinfoMap = new HashMap<String, AppInfoNode>();
	}

	public int getBoutiqueLength()
	{
		return mBoutiqueLength;
	}

	public void setBoutiqueLength(int length)
	{
		mBoutiqueLength = length;
	}

	@SuppressLint("DefaultLocale")
	public void sortInsert(String sAppid, AppInfoNode appinfo)    //所有在线的数据
	{
		// Appends with no duplicate check, so inserting an id twice lists it twice while the map
		// keeps one node, and length then reports fewer entries than the list holds.
		sortallApp(sAppid, appinfo);
	}

	/**
	 * 根据索引获取应用appid
	 *
	 * @param index
	 * @return
	 */
	public String getInstalledAppID(int index)
	{
		// Returns null before any installed insert; an index outside the list still throws
		// IndexOutOfBoundsException.
		return mInstalledAppArray != null ? mInstalledAppArray.get(index) : null;
	}

	public void sortInstalldeData(String sAppid, AppInfoNode appinfo, String from)    //mInstalledMap里只表示真正安装在本地的数据
	{
		if (mInstalledAppArray == null) {
			mInstalledAppArray = new ArrayList<String>();
		}
		if (mInstalledMap == null) {
			mInstalledMap = new HashMap<String, AppInfoNode>();
		}
		// Dropping the id first keeps each id listed once, so reporting an app again moves it
		// instead of duplicating it; for example, list [a, b] plus an install of b gives [b, a].
		if (mInstalledAppArray.contains(sAppid)) {
			mInstalledAppArray.remove(sAppid);
		}
		sortInstalledApp(sAppid, appinfo, from);
	}

	public void sortInstalldeList() {
		if (mInstalledAppArray != null && mInstalledAppArray.size() > 1) {
		}
	}

	/**
	 * 从已安装列表中删除应用
	 *
	 * @param appid
	 */
	public void deleteInstalldeData(String appid) {
		if (mInstalledAppArray != null && mInstalledMap != null) {
			mInstalledAppArray.remove(appid);
			mInstalledMap.remove(appid);
			if (mAllAppArray != null && mAllAppArray.contains(appid)) {
				// An app that is also listed online gets nInstallState reset to 0 on its online
				// node, keeping that registry in step with the removal.
				mAppinfoMap.get(appid).nInstallState = 0;
			}
		}
	}

	public AppInfoNode getObjectAtIndex(int index)
	{
		AppInfoNode appNode = null;
		if (mAppinfoMap != null) {
			String sAppid = getAppidAtIndex(index);
			if (sAppid != null) {
				appNode = mAppinfoMap.get(sAppid);
			}
		}
		return appNode;
	}

	public AppInfoNode getInstalledNode(int index)
	{
		AppInfoNode instaledNode = null;
		if (mInstalledMap != null) {
			// mInstalledMap is only ever created together with mInstalledAppArray, so the list is
			// non-null here.
			String sAppid = mInstalledAppArray.get(index);
			if (sAppid != null) {
				instaledNode = mInstalledMap.get(sAppid);
			}
		}
		return instaledNode;
	}


	public AppInfoNode getObjectByAppid(String sAppid)
	{
		return mAppinfoMap != null ? mAppinfoMap.get(sAppid) : null;
	}

	public AppInfoNode getInstalledByAppid(String sAppid)
	{
		return mInstalledMap != null ? mInstalledMap.get(sAppid) : null;
	}


	public void clear()
	{
		// Empties only the online registry; installed entries and the boutique length are left as
		// they are.
		if (mAppinfoMap != null) {
			if (mAllAppArray != null) {
				mAllAppArray.clear();
			}
			if (mAppinfoMap != null) {
				mAppinfoMap.clear();
			}
		}
	}

	public int length()
	{
		return mAppinfoMap != null ? mAppinfoMap.size() : 0;
	}

	public int installedLenght() {
		// Counts map entries, which can include ids that addInstalled stored without listing.
		return mInstalledMap != null ? mInstalledMap.size() : 0;
	}

	public String getAppidAtIndex(int nIndex)
	{
		return mAllAppArray.get(nIndex);
	}

	private void sortInstalledApp(String sAppid, AppInfoNode appinfo, String from)
	{
		if (mInstalledAppArray == null) {
			mInstalledAppArray = new ArrayList<String>();
		}
		int length = mInstalledAppArray.size();
		if (length == 0) {    //没有数据，则直接插入数组
			addInstalled(mInstalledAppArray, sAppid, appinfo, from);
		} else {
			addInstalled(mInstalledAppArray, sAppid, appinfo, from);
		}
	}

	//插入所有的应用数据
	private void sortallApp(String sAppid, AppInfoNode appinfo)
	{
		if (mAllAppArray == null) {
			mAllAppArray = new ArrayList<String>();
		}
		if (mAppinfoMap == null) {
			mAppinfoMap = new HashMap<String, AppInfoNode>();
		}
		add(mAllAppArray, sAppid, appinfo);
	}

	//将对象添加到 安装过的应用列表
	private void insertInstalled(ArrayList<String> array, int nindex, String sAppid, AppInfoNode appinfo)
	{
		mInstalledMap.put(sAppid, appinfo);
		array.add(nindex, sAppid);
	}

	//将对象添加到 string table
	private void add(ArrayList<String> array, String sAppid, AppInfoNode appinfo)
	{
		mAppinfoMap.put(sAppid, appinfo);
		array.add(sAppid);
	}

	//新安装的添加到数组最前面，读取的添加到数组末尾
	private void addInstalled(ArrayList<String> array, String sAppid, AppInfoNode appinfo, String from) {
		mInstalledMap.put(sAppid, appinfo);
		// Ids accepted by BaseInfo.checkAppIsTest get a marker recorded in BaseInfo.sAppIsTests.
		if (BaseInfo.checkAppIsTest(sAppid)) {
			BaseInfo.sAppIsTests.put(sAppid, "__am=t");
		}
		// A from value other than install or read still stores the node in the map but leaves the
		// id out of the list, so installedLenght counts it while index lookups cannot reach it.
		if (ADD_2_INSTALLED_LIST_TYPE_INSTALL.equals(from)) {
			array.add(0, sAppid);
		} else if (ADD_2_INSTALLED_LIST_TYPE_READ.equals(from)) {
			array.add(sAppid);
		}
	}

	public ArrayList<AppInfoNode> getInstalledAppList()
	{
		// Returns null until something has been installed; otherwise the nodes come back in list
		// order, newest install first.
		ArrayList<AppInfoNode> appList = null;
		if (mInstalledAppArray != null && mInstalledMap != null) {
			appList = new ArrayList<>(mInstalledAppArray.size());
			for (String appId : mInstalledAppArray) {
				appList.add(mInstalledMap.get(appId));
			}
		}
		return appList;
	}
}
