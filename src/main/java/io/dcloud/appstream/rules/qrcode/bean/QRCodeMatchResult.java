package io.dcloud.appstream.rules.qrcode.bean;

/**
 * What one QR code match gave: the appid (may be null) and how the match ended.
 */
public class QRCodeMatchResult {

    /** A rule matched; appid is its app. */
    public static final int ERROR_CODE_NONE = 0;
    /** No rule (of this code format) matched the content. */
    public static final int ERROR_CODE_NOT_MATCH = 1;
    /** A rule matched but names no app; its toast, if any, was shown. */
    public static final int ERROR_CODE_NO_APPID = 2;
    /** A rule matched and its list was shown; the picked item goes to the ActionSheetCallBack. */
    public static final int ERROR_CODE_SHOW_LIST = 3;

    private String appid;
    private int errorCode;

    public QRCodeMatchResult(String appid, int errorCode) {
        this.appid = appid;
        this.errorCode = errorCode;
    }

    public String getAppid() {
        return appid;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
