/*
 * Handles the platform self-update: it reads an update-check JSON, asks the user, downloads the
 * APK and opens the package installer. CheckStreamPlatformUpdata records the activity and the
 * static updataHandle, then posts a TASK_BEGIN message. The static handler reads that JSON and
 * shows the dialog, reaching the instance only through updataHandle. Choosing download enqueues a
 * DownloadManager task and registers this receiver for download completion, and onReceive matches
 * the task id, installs and unregisters. Cancel, download and install choices are saved to a small
 * JSON file, which the constructor reads back so checkLocakDownloadedAPK can offer an APK that was
 * already downloaded.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamApp_Updataer extends BroadcastReceiver
{

	/**
	 * Type 0 is the automatic check, which stays silent when the offered version was already
	 * installed; type 1 also shows a toast when the server reports no update.
	 */
	public static final int UPDATE_TYPE_0 = 0;
	public static final int UPDATE_TYPE_1 = 1;

	private static final int TASK_BEGIN = 1;
	/**
	 * Static link from the handler to the live instance, overwritten by each constructor call and
	 * each CheckStreamPlatformUpdata.
	 */
	public static StreamApp_Updataer updataHandle = null;

	/**
	 * Keys of the persisted config JSON, shared by ReadUpdataConfig and getNewUpdataJsonObj.
	 */
	public static String UPDATAINFO_LASTCANCELVERSION = "lastCancleVer";
	public static String UPDATAINFO_CURRENTUPDVER = "CurUPDVer";
	public static String UPDATAINFO_DOWNLOADTASKID = "CurDownTaskID";
	public static String UPDATAINFO_LASTINSTALLVER = "LastInstallVer";
	/**
	 * The no-argument Handler binds to the looper of the thread that initialises this class, so
	 * handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	static Handler mHandler = new Handler()
	{

		// Drops every character that appears in chars and compacts the rest in place; for example,
		// with chars holding one backslash, a\/b becomes a/b.
		private String removeString(String source, String chars)
		{ // 去除字符串中指定的字符
			char[] buf = source.toCharArray();
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < chars.length(); i++) {
				map.put("" + chars.charAt(i), "");
			}
			int size = 0;
			for (int i = 0; i < buf.length; i++) {
				String cur = "" + buf[i];
				String res = map.get(cur);
				if (res == null) {
					buf[size] = buf[i];
					size++;
				}
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				sb.append(buf[i]);
			}
			return sb.toString();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg)
		{
			int msgID = msg.what;
			switch (msgID) {
				case TASK_BEGIN:
					try {
						// obj carries the raw JSON and arg2 the update type set by
						// CheckStreamPlatformUpdata.
						String sPlatUpdataJson = (String) msg.obj;
						final int type = msg.arg2;
						JSONObject updJson = new JSONObject(sPlatUpdataJson);
						if (updJson != null) {
							int sUpdStatue = updJson.optInt("status");
							// Status 1 leads to the prompt, status 0 toasts only for type 1, and
							// any other status does nothing.
							if (sUpdStatue == 1) {
								final String sStreamPlatformUpdUrl = updJson.optString("url");
								final String sStreamPlatformUpdDesc = updJson.optString("desc");
								final String sStreamPlatformNewVersion = updJson.optString("version");
								final int sStreamPlatformNewVersionCode = updJson.optInt("version_code");

								// Only the automatic check is suppressed; a manual check prompts
								// again even for a version that was already installed.
								if (updataHandle.mLastInstallVersion != null && type == UPDATE_TYPE_0 && updataHandle.mLastInstallVersion.compareTo(sStreamPlatformNewVersion) == 0)//已经下载安装若是自动检查版本则不用提醒
									return;
								//通知主界面有新版本
								if (updataHandle != null && updataHandle.mCurrentContext instanceof StreamAppMainActivity) {
									((StreamAppMainActivity) updataHandle.mCurrentContext).streamBaseNeedUpdate(sStreamPlatformNewVersion, sStreamPlatformNewVersionCode);
								}
								// The dialog is themed and shown on whichever activity last called
								// CheckStreamPlatformUpdata.
								AlertDialog.Builder builder = DialogUtil.initDialogTheme(updataHandle.mCurrentContext);
								final AlertDialog pUpdAlert = builder.create();
								if (pUpdAlert != null)
								{
									pUpdAlert.setTitle("更新");
									pUpdAlert.setMessage(sStreamPlatformUpdDesc);
									pUpdAlert.setButton(DialogInterface.BUTTON1, "下载安装", new DialogInterface.OnClickListener()
									{
										@SuppressLint("InlinedApi")
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											pUpdAlert.dismiss();
											// Devices newer than Gingerbread use DownloadManager;
											// older ones hand the URL to a browser.
											if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
												DownloadManager downlaodermanager = (DownloadManager) updataHandle.mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
												Uri uri = Uri.parse(sStreamPlatformUpdUrl);
												DownloadManager.Request request = new DownloadManager.Request(uri);
												request.setTitle(StreamAppUtil.getAppName(updataHandle.mCurrentContext) + " " + sStreamPlatformNewVersion);
												request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
												request.setVisibleInDownloadsUi(true);
												request.setAllowedOverRoaming(false);
												request.setMimeType("application/vnd.android.package-archive");
												// The saved name is the text after the last slash,
												// for example app.apk from a URL ending in
												// /files/app.apk; a URL with no slash gives -1 + 1 =
												// 0 and keeps the whole string.
												int start = sStreamPlatformUpdUrl.lastIndexOf("/");
												String sFileName = sStreamPlatformUpdUrl.substring(start + 1);
												request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
												long id = downlaodermanager.enqueue(request);
												//注册广播
												IntentFilter filter = new IntentFilter();
												filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
												// Registered on the application context, which is
												// also the context onReceive unregisters from.
												updataHandle.mCurrentContext.getApplicationContext().registerReceiver(updataHandle, filter);

												// Persisting the version and task id lets a later
												// launch find this download through
												// checkLocakDownloadedAPK.
												updataHandle.mCurrentUpdVersion = sStreamPlatformNewVersion;
												updataHandle.mDownloadTaskId = id;
												updataHandle.SaveUpdataConfig();
												// onReceive ignores every completion whose id
												// differs from this one.
												updataHandle.setCurrentTaskId(id);
											} else {
												//旧系统用浏览器打开下载地址
												String url = removeString(sStreamPlatformUpdUrl, "\\");

												Intent viewIntent = new Intent("android.intent.action.VIEW");
												viewIntent.setData(Uri.parse(url));
												updataHandle.mCurrentContext.startActivity(viewIntent);
											}
										}
									});
									pUpdAlert.setButton(DialogInterface.BUTTON3, "取消", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											pUpdAlert.dismiss();
											// Saved so the declined version outlives this process.
											updataHandle.mnLastCancleVersion = sStreamPlatformNewVersion;
											updataHandle.SaveUpdataConfig();
										}
									});
									pUpdAlert.show();
								}
							} else if (sUpdStatue == 0 && (type == UPDATE_TYPE_1)) {
								Toast.makeText(updataHandle.mCurrentContext.getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	public Activity mCurrentContext = null;
	/**
	 * In-memory only and 0 until a download starts, unlike mDownloadTaskId, which is persisted.
	 */
	public long currentDownTaskID = 0;

	public String mLastInstallVersion = null;
	public String mnLastCancleVersion = null;
	public String mCurrentUpdVersion = null;
	public long mDownloadTaskId = 0;

	public String mUpdataConfigFile = "StreamappUpdata.info";

	public String mAppRootPath = null;
	public String mLocalAppUpdatafilePath = null;

	public StreamApp_Updataer(Activity activity)
	{
		mCurrentContext = activity;
		updataHandle = this;
		mAppRootPath = StringConst.STREAMAPP_KEY_ROOTPATH;
		// Plain concatenation with no separator added between root path and file name.
		mLocalAppUpdatafilePath = mAppRootPath + mUpdataConfigFile;
		ReadUpdataConfig();
	}

	/**
	 * Returns true only when the installer was launched. The stored update version must differ
	 * from the string getPackageVersionCode returns and from the last version offered for install.
	 * Recording mLastInstallVersion afterwards stops the same APK being offered on every start.
	 */
	public boolean checkLocakDownloadedAPK()//若已经在本地下载成功了待更新的版本，则直接提示用户安装
	{
		boolean result = false;
		if (mCurrentUpdVersion != null) {
			String sCurApkID = StreamAppUtil.getPackageVersionCode(mCurrentContext);
			if (sCurApkID.compareTo(mCurrentUpdVersion) != 0)// 当前是已经更新后的程序，所以不在弹出提示
			{
				if (mLastInstallVersion == null || mLastInstallVersion.compareTo(mCurrentUpdVersion) != 0) {
					// A null path means DownloadManager has no row for the saved task id, for
					// example when the download was removed.
					String sApkPath = getDownloadedFilePathByID(mDownloadTaskId);
					if (sApkPath != null) {
						installAPK(sApkPath, mCurrentContext);
						mLastInstallVersion = new String(mCurrentUpdVersion);
						SaveUpdataConfig();
						result = true;
					}
				}
			}
		}
		return result;
	}

	public void setCurrentTaskId(long lTaskID)
	{
		currentDownTaskID = lTaskID;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String sAction = intent.getAction();
		if (sAction != null && sAction.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// A missing extra reads as 0, the same value currentDownTaskID holds before any
			// download.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (id == currentDownTaskID) {
				String sApkPath = getDownloadedFilePathByID(id);
				if (sApkPath != null) {
					installAPK(sApkPath, mCurrentContext);
					// Recorded before the user finishes installing, so an abandoned install is not
					// offered again by checkLocakDownloadedAPK.
					mLastInstallVersion = new String(mCurrentUpdVersion);
					SaveUpdataConfig();
				}
				// Unregistered only after the matching broadcast; other completions leave the
				// receiver registered.
				mCurrentContext.getApplicationContext().unregisterReceiver(this);
			}
		}
	}

	private void ReadUpdataConfig()
	{
		try {
			File hFileHandle = new File(mLocalAppUpdatafilePath);
			if (hFileHandle.exists()) {
				FileInputStream fin = new FileInputStream(hFileHandle);
				if (fin != null) {
					// Reads the whole file in one call, sizing the buffer from available().
					byte buffer[] = new byte[fin.available()];
					fin.read(buffer);
					String AppinfoString = new String(buffer, "UTF-8");
					if (AppinfoString != null) {
						String AppInfo = StreamAppUtil.stringToUnicode(AppinfoString);
						JSONObject json;
						if (AppInfo != null) {
							try {
								json = new JSONObject(AppInfo);
								if (json != null) {
									// optString turns absent keys into empty strings, so after a
									// read these fields are non-null even where they were null
									// when saved.
									mnLastCancleVersion = json.optString(UPDATAINFO_LASTCANCELVERSION);
									mCurrentUpdVersion = json.optString(UPDATAINFO_CURRENTUPDVER);
									mDownloadTaskId = json.optLong(UPDATAINFO_DOWNLOADTASKID);
									mLastInstallVersion = json.optString(UPDATAINFO_LASTINSTALLVER);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					fin.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private JSONObject getNewUpdataJsonObj()
	{
		JSONObject outJosnObj = new JSONObject();
		if (outJosnObj != null) {
			try {
				// org.json put with a null value removes the key, so fields still null are left
				// out of the file.
				outJosnObj.put(UPDATAINFO_LASTCANCELVERSION, mnLastCancleVersion);
				outJosnObj.put(UPDATAINFO_CURRENTUPDVER, mCurrentUpdVersion);
				outJosnObj.put(UPDATAINFO_DOWNLOADTASKID, mDownloadTaskId);
				outJosnObj.put(UPDATAINFO_LASTINSTALLVER, mLastInstallVersion);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return outJosnObj;
	}

	private void SaveUpdataConfig()
	{
		JSONObject jsObj = getNewUpdataJsonObj();
		if (jsObj != null) {
			String pStorageJsonString = jsObj.toString();
			try {
				File hFileHandle = new File(mLocalAppUpdatafilePath);
				//创建文件
				if (!hFileHandle.exists()) {
					File destDir = new File(mAppRootPath);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					hFileHandle.createNewFile();
				}

				// Opening without append replaces the previous contents entirely.
				FileOutputStream fsave = new FileOutputStream(hFileHandle);
				if (fsave != null) {
					// getBytes uses the platform default charset, which is UTF-8 on Android and
					// matches the UTF-8 decode in ReadUpdataConfig.
					byte buffer[] = pStorageJsonString.getBytes();
					fsave.write(buffer);
					fsave.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("InlinedApi")
	private String getDownloadedFilePathByID(long id)
	{
		String sFilePath = null;
		DownloadManager downloadManager = (DownloadManager) mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager != null) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			// Filtering by one id yields at most one row; an empty cursor leaves the result null.
			Cursor cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				String fileUri = cursor.getString(fileUriIdx);
				// From API 24 the path is taken from the local URI because COLUMN_LOCAL_FILENAME
				// is deprecated there; older releases read the file name column directly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
					if (fileUri != null){
						sFilePath = Uri.parse(fileUri).getPath();
					}
				}else{
					int fileNameIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					sFilePath = cursor.getString(fileNameIdx);
				}
			}
			// Closed whether or not a row was found.
			if (cursor != null) {
				cursor.close();
			}
		}
		return sFilePath;
	}

	private void installAPK(String sUrl, Context context)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// From Android N a file URI cannot be handed to another app, so a content URI is built
			// through the support FileProvider, looked up by reflection, with the authority
			// package name plus .file.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Object uriObj = PlatformUtil.invokeMethod("android.support.v4.content.FileProvider","getUriForFile",null,new Class[]{Context.class,String.class,File.class},new Object[]{context, context.getPackageName() + ".file", new File(
						sUrl)});
				// A failed reflective call yields no Uri, and the install is then skipped without
				// notice.
				if (!(uriObj instanceof Uri)){
					return;
				}
				// setFlags replaces all flags, so on this path only the read grant is set and
				// FLAG_ACTIVITY_NEW_TASK added above is cleared.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType((Uri)uriObj, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(Uri.fromFile(new File(sUrl)), "application/vnd.android.package-archive");
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to the automatic check type.
	 */
	public void CheckStreamPlatformUpdata(String sPlatUpdataJson, Activity mActivity)
	{
		CheckStreamPlatformUpdata(sPlatUpdataJson, mActivity, UPDATE_TYPE_0);
	}
	public void CheckStreamPlatformUpdata(String sPlatUpdataJson, Activity mActivity,int type)
	{
		// The activity and static handle are refreshed before posting, because the handler reads
		// both when the message runs.
		mCurrentContext = mActivity;
		updataHandle = this;
		Message msg = mHandler.obtainMessage(TASK_BEGIN);
		msg.obj = sPlatUpdataJson;
		msg.arg2 = type;
		mHandler.sendMessage(msg);
	}
}
