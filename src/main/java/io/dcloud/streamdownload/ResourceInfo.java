/*
 * Holds one resource's download status, which starts as AppInfo.INFO_STATUS_UNFINISHED until
 * setStatus changes it.
 */
package io.dcloud.streamdownload;

/**
 * 页面引用的一个资源及其下载状态（AppInfo.INFO_STATUS_*）
 */
public class ResourceInfo {
    private int mStatus = AppInfo.INFO_STATUS_UNFINISHED; //当前状态

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
