/*
 * Loads QR code rules on first use, trying the serialized cache file first and the bundled asset
 * dcloud/qrcode.json if the cache yields nothing, and matches scanned content against them. Every
 * match goes through findRule, which calls init, so callers need not call it. A matched rule may
 * show a toast and a list in an ActionSheet whose picked item is handed to the caller's callback.
 * update replaces the rules in memory and in the cache, updateCache writes only the cache, and
 * release drops both the context and the rules.
 */
package io.dcloud.appstream.rules.qrcode;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.appstream.rules.qrcode.bean.MatchBean;
import io.dcloud.appstream.rules.qrcode.bean.MatchListBean;
import io.dcloud.appstream.rules.qrcode.bean.MatchListItemBean;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchData;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.share.ActionSheet;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the QR code rules. They load lazily from the private cache file, or from the bundled
 * asset if the cache gives nothing, as in the search manager.
 */
public class QRCodeManager {

    /**
     * Receives the list item that the user picked in a matched rule's ActionSheet.
     */
    public interface ActionSheetCallBack {
        void onItemClick(MatchListItemBean item);
    }

    /**
     * volatile so a rule set set by update or release on one thread is seen by matches on another;
     * null means not loaded.
     */
    private volatile QRCodeMatchData mQRCodeMatchData = null;

    private Context mContext = null;

    public QRCodeManager(Context context) {
        mContext = context;
    }

    /**
     * Does nothing once rules are loaded; if both sources give null the field stays null and every
     * later match tries again.
     */
    public void init() {
        if (mQRCodeMatchData != null) {
            return;
        }
        mQRCodeMatchData = readFromCacheFile(mContext);
        if (mQRCodeMatchData == null) {
            mQRCodeMatchData = readFromAssets(mContext);
        }
    }

    /**
     * The appid of the first rule one of whose patterns is found in the content.
     */
    public String match(String content) {
        // Passes a null format, so the type filter in findRule is skipped and every rule is tried.
        MatchBean bean = findRule(content, null);
        return bean != null ? bean.getAppid() : null;
    }

    /**
     * Matches the rules whose type list holds codeFormat (all rules when codeFormat is empty, and
     * a rule without types takes every format). The matched rule's toast is shown; its list, if
     * any, is shown in an ActionSheet whose picked item goes to actionSheetCallBack.
     */
    public QRCodeMatchResult match(final Activity activity, String content, String codeFormat, final ActionSheetCallBack actionSheetCallBack) {
        // Outcomes: no rule gives NOT_MATCH; a rule with a list gives SHOW_LIST after showing the
        // sheet; otherwise NONE, or NO_APPID when the rule's appid is empty.
        MatchBean bean = findRule(content, codeFormat);
        if (bean == null) {
            return new QRCodeMatchResult(null, QRCodeMatchResult.ERROR_CODE_NOT_MATCH);
        }
        if (!TextUtils.isEmpty(bean.getToast())) {
            Toast.makeText(activity, bean.getToast(), Toast.LENGTH_SHORT).show();
        }
        final MatchListBean list = bean.getList();
        // A rule whose list has null items is treated as having no list.
        if (list != null && list.getItems() != null) {
            JSONArray items = new JSONArray();
            try {
                for (MatchListItemBean item : list.getItems()) {
                    items.put(new JSONObject().put("title", item.getCaption()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ActionSheet menuView = new ActionSheet(activity);
            menuView.setCancelButtonTitle("取消");
            menuView.setActionTitle(list.getTitle());
            menuView.addItems(items);
            menuView.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                @Override
                public void onItemClick(int itemPosition) {
                    // 0 是标题，条目从 1 开始
                    if (itemPosition > 0 && actionSheetCallBack != null) {
                        // The sheet reports item views by id, which start at 1, so position 2
                        // picks list item index 1; the callback is never called for position 0 or
                        // lower.
                        actionSheetCallBack.onItemClick(list.getItems().get(itemPosition - 1));
                    }
                }
            });
            menuView.setCancelableOnTouchMenuOutside(true);
            menuView.showMenu();
            return new QRCodeMatchResult(bean.getAppid(), QRCodeMatchResult.ERROR_CODE_SHOW_LIST);
        }
        return new QRCodeMatchResult(bean.getAppid(), TextUtils.isEmpty(bean.getAppid())
                ? QRCodeMatchResult.ERROR_CODE_NO_APPID : QRCodeMatchResult.ERROR_CODE_NONE);
    }

    private MatchBean findRule(String content, String codeFormat) {
        init();
        // Empty content, or no rules loaded after init, gives no match.
        if (TextUtils.isEmpty(content) || mQRCodeMatchData == null || mQRCodeMatchData.getData() == null) {
            return null;
        }
        for (MatchBean bean : mQRCodeMatchData.getData()) {
            List<String> types = bean.getType();
            // A rule is skipped only when a format is given, the rule has a non-empty type list,
            // and that list lacks it; e.g. format "QR_CODE" against types ["EAN_13"] is skipped,
            // against null or [] it is tried.
            if (!TextUtils.isEmpty(codeFormat) && types != null && !types.isEmpty() && !types.contains(codeFormat)) {
                continue;
            }
            // Rules without compiled patterns can never match.
            if (bean.getMatchP() == null) {
                continue;
            }
            for (Pattern pattern : bean.getMatchP()) {
                // find() accepts a match anywhere in the content, and the first rule in list order
                // that matches wins.
                if (pattern.matcher(content).find()) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * The appid of a stream-app link as the share module writes it: "http://host/s/APPID?...".
     */
    public static String getAppIdFromUrl(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        if (segments != null && segments.size() >= 2 && "s".equals(segments.get(0))) {
            return segments.get(1);
        }
        return null;
    }

    /**
     * A null context or null rules writes nothing.
     */
    public static void saveToCacheFile(Context context, QRCodeMatchData qrCodeMatchData) {
        if (context == null || qrCodeMatchData == null) {
            return;
        }
        // Written as a serialized object (the compiled patterns serialize), read back as one.
        FileUtil.saveData2Disk(context, qrCodeMatchData, "DCloudQRCodeRules.data");
    }

    public static QRCodeMatchData readFromCacheFile(Context context) {
        if (context != null) {
            // Anything read that is not a QRCodeMatchData is treated as no cache.
            Object obj = FileUtil.readData4Disk(context, "DCloudQRCodeRules.data");
            if (obj instanceof QRCodeMatchData) {
                return (QRCodeMatchData) obj;
            }
        }
        return null;
    }

    public static QRCodeMatchData readFromAssets(Context context) {
        if (context != null) {
            InputStream is = null;
            try {
                is = context.getAssets().open("dcloud/qrcode.json");
                String str = IOUtil.toString(is);
                // An empty asset gives null; read or parse errors are printed and also give null.
                if (!TextUtils.isEmpty(str)) {
                    return QRCodeMatchData.parserFromJson(new JSONObject(str));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(is);
            }
        }
        return null;
    }

    /**
     * Memory is replaced before the cache is written; null is ignored and the old rules stay.
     */
    public void update(QRCodeMatchData qrCodeMatchData) {
        if (qrCodeMatchData != null) {
            mQRCodeMatchData = qrCodeMatchData;
            saveToCacheFile(mContext, mQRCodeMatchData);
        }
    }

    /**
     * Writes only the cache file; a manager that already loaded rules keeps them, since its init
     * returns early.
     */
    public static void updateCache(Context context, QRCodeMatchData qrCodeMatchData) {
        if (qrCodeMatchData != null) {
            saveToCacheFile(context, qrCodeMatchData);
        }
    }

    /**
     * After release, init calls both readers with a null context, which return null, so every
     * later match ends as NOT_MATCH.
     */
    public void release() {
        mContext = null;
        mQRCodeMatchData = null;
    }
}
