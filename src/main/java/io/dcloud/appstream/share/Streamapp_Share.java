/*
 * Offers a share menu whose targets depend on which share manager classes can be loaded.
 * Construction probes those classes and fills two parallel lists: share types and JSON items with
 * menu titles. A sendShare call shows an action sheet of those titles and maps the clicked
 * position back to a type. A chosen SDK target is reached by reflection through its send(Activity,
 * String) method. "More" falls back to the system chooser with a plain-text intent.
 */
package io.dcloud.appstream.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Streamapp_Share {
	/**
	 * Fully qualified names loaded by reflection; whether each loads decides if its target appears
	 * in the menu.
	 */
	private final String TYPE_QQ_STRING = "io.dcloud.share.qq.QQApiManager";
	private final String TYPE_SINA_STRING = "io.dcloud.share.sina.SinaWeiboApiManager";
	private final String TYPE_WEIXIN_STRING = "io.dcloud.share.mm.WeiXinApiManager";

	public enum ShareType {
		QQTYPE, WEIXIN, WEIXIN_QUAN, MORE,SINA
	}

	/**
	 * Entry i here matches title i in mShareArrayJson; both are filled together and only in
	 * initShareData, which only the constructor calls.
	 */
	private ArrayList<ShareType> mShareList;

	private JSONArray mShareArrayJson;
	
	private StreamAppManager mAppManager;

	public Streamapp_Share(StreamAppManager appManager) {
		initShareData();
		mAppManager = appManager;
	}

	/**
	 * Builds the message from the app id and name. SDK targets receive it as a JSON string, while
	 * the default case rebuilds it as an object for the chooser.
	 */
	private void sendShare(ShareType type, Activity context, String appid, String appName, int flag) {
		String msg = getShareMsg(context, appid, appName, flag);
		switch (type) {
		case QQTYPE:
			shareToType(context, msg, TYPE_QQ_STRING);
			break;

		// Both WeChat entries go to the same manager; only the message's flag (1 for moments, 0
		// otherwise) tells them apart.
		case WEIXIN_QUAN:
		case WEIXIN:
			shareToType(context, msg, TYPE_WEIXIN_STRING);
			break;
			
		case SINA:
	        shareToType(context, msg, TYPE_SINA_STRING);
	        break;
	        
		default:
			JSONObject js = getShareMsgJson(context, appid, appName, flag);
			shareMsg(context, js.optString("title"), js.optString("content")
					+ js.optString("href"), js.optString("thumbs"));

			break;
		}
	}

	/**
	 * Sends a caller-built message unchanged. In the default case optString returns "" for missing
	 * keys, so absent fields add empty text.
	 */
	public void sendShare(ShareType type, Activity context, JSONObject msg) {
		switch (type) {

		case QQTYPE:
			shareToType(context, msg.toString(), TYPE_QQ_STRING);
			break;

		case WEIXIN_QUAN:
		case WEIXIN:
			shareToType(context, msg.toString(), TYPE_WEIXIN_STRING);
			break;
			
		case SINA:
            shareToType(context, msg.toString(), TYPE_SINA_STRING);
            break;
            
		default:
			shareMsg(context, msg.optString("title"), msg.optString("content")
					+ msg.optString("href"), msg.optString("thumbs"));

			break;
		}
	}

	public void sendShare(final Activity context, final String appid, final String appName) {
		int shareCount = mShareList.size();
		if (shareCount == 0) {
			return;
		}
		// The theme is applied to the activity before the sheet is created.
		context.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);

		ActionSheet menuView;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			menuView = new ActionSheet(context);
		} else {
			menuView = new ActionSheet(context, android.R.style.Theme_Light_NoTitleBar);
		}

		if (menuView != null) {
			menuView.setCancelButtonTitle("取消");
			menuView.setActionTitle("分享");
			menuView.addItems(mShareArrayJson);

			menuView.setItemClickListener(new ActionSheet.MenuItemClickListener() {

				@Override
				public void onItemClick(int itemPosition) {
					// Item positions start at 1, so position 0 selects nothing. Example: with
					// Sina, WeChat and QQ loaded, position 2 gives mShareList.get(1), WEIXIN_QUAN,
					// sent with flag 1.
					if (itemPosition > 0) {

						ShareType type = mShareList.get(itemPosition - 1);
						sendShare(type, context, appid , appName , (type == ShareType.WEIXIN_QUAN ? 1 : 0));
					}
				}
			});
			menuView.setCancelableOnTouchMenuOutside(true);
			menuView.showMenu();
		}
	}

	public void sendShare(final Activity context, final JSONObject msg) {
		int shareCount = mShareList.size();
		if (shareCount == 0) {
			return;
		}
		context.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);

		ActionSheet menuView;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			menuView = new ActionSheet(context);
		} else {
			menuView = new ActionSheet(context, android.R.style.Theme_Light_NoTitleBar);
		}

		if (menuView != null) {
			menuView.setCancelButtonTitle("取消");
			menuView.setActionTitle("分享");
			menuView.addItems(mShareArrayJson);

			menuView.setItemClickListener(new ActionSheet.MenuItemClickListener() {

				@Override
				public void onItemClick(int itemPosition) {
					if (itemPosition > 0) {

						ShareType type = mShareList.get(itemPosition - 1);
						try {
							// This writes into the caller's object, so its flag is overwritten on
							// every click.
							msg.put("flag", (type == ShareType.WEIXIN_QUAN ? 1 : 0));
							sendShare(type, context, msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			menuView.setCancelableOnTouchMenuOutside(true);
			menuView.showMenu();
		}
	}
	
	public ArrayList<ShareType> getShareList() {
		return mShareList;
	}

	public JSONArray getShareArrayJson() {
		return mShareArrayJson;
	}

	/**
	 * The order is fixed: Sina, WeChat moments, WeChat friends, QQ, then More. Each type is
	 * appended in step with its title.
	 */
	private void initShareData() {
		if (mShareList == null) {
			mShareList = new ArrayList<ShareType>();
		}

		if (mShareArrayJson == null) {
			mShareArrayJson = new JSONArray();
		}

		mShareList.clear();
		
		// Example: if only the WeChat and QQ classes load, the list becomes [WEIXIN_QUAN, WEIXIN,
		// QQTYPE, MORE], with four titles in the same order.
		if (checkClass(TYPE_SINA_STRING)) {
            mShareList.add(ShareType.SINA);
            JSONObject value = new JSONObject();
            try {
                value.put("title", "新浪微博");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mShareArrayJson.put(value);
        }
		if (checkClass(TYPE_WEIXIN_STRING)) {
			mShareList.add(ShareType.WEIXIN_QUAN);
			mShareList.add(ShareType.WEIXIN);
			
			JSONObject value = new JSONObject();
			JSONObject valueHaoyou = new JSONObject();
			try {
				value.put("title", "微信朋友圈");
				valueHaoyou.put("title", "微信好友");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mShareArrayJson.put(value);
			mShareArrayJson.put(valueHaoyou);
		}

		if (checkClass(TYPE_QQ_STRING)) {
			mShareList.add(ShareType.QQTYPE);
			JSONObject value = new JSONObject();
			try {
				value.put("title", "QQ");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mShareArrayJson.put(value);
		}

		// More is appended unconditionally, so it is always the last entry.
		JSONObject value = new JSONObject();
		try {
			value.put("title", "更多分享");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mShareArrayJson.put(value);

		mShareList.add(ShareType.MORE);
	}

	/**
	 * Class.forName also initializes the class. Exceptions such as ClassNotFoundException give
	 * false, but Errors are not caught here.
	 */
	private boolean checkClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The target needs a public no-argument constructor and a public send(Activity, String). Any
	 * failure is printed and swallowed, so nothing is shown to the user.
	 */
	private void shareToType(Activity context, String shareMsg, String className) {
		try {
			Class<?> clazz = Class.forName(className);
			Object share = clazz.newInstance();
			Method method = share.getClass().getMethod("send", new Class[] {
					Activity.class, String.class });
			method.invoke(share, new Object[] { context, shareMsg });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If a put throws, the fields added before it are still returned. The href embeds the app id,
	 * and thumbs carries the local icon path.
	 */
	private String getShareMsg(Activity act, String appid, String appName, int flag){
	    JSONObject object = new JSONObject();
	    
        try {
            object.put("title", "推荐 - " + appName);
            object.put("flag", flag);
            object.put("content", "“" + appName + "”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。");
            object.put("href", "http://share.example/s/" + appid + "?__f=d2&__streamapp");
            String url = StorageUtils.getAppIconPath(act, appid);
            object.put("thumbs", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
	}
	
    private JSONObject getShareMsgJson(Activity act, String appid, String appName, int flag){
        JSONObject object = new JSONObject();
        
        try {
            object.put("title", "推荐 - " + appName);
            object.put("flag", flag);
            object.put("content", "“" + appName + "”是个很赞的App，如果你有流应用引擎还能省流量秒装，快来体验吧。");
            object.put("href", "http://share.example/s/" + appid + "?__f=d2&__streamapp");
            object.put("thumbs", StorageUtils.getAppIconPath(act, appid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

	/**
	 * Sends text only as EXTRA_TEXT. NEW_TASK is set on the inner intent, and the chooser is
	 * titled with the message title.
	 */
	public void shareMsg(Activity activity,  String msgTitle ,String msgText,String imgPath){
		    Intent intent=new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		    intent.putExtra(Intent.EXTRA_TEXT, msgText);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    activity.startActivity(Intent.createChooser(intent, msgTitle));
	}
}
