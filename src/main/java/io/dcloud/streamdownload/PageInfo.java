/*
 * Groups a page's ResourceInfo entries and derives a single status from theirs, using the
 * AppInfo.INFO_STATUS_* values; getStatus only returns the last derived value, so refreshStatus
 * has to run after resource statuses change.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面及其资源，状态由资源的状态汇总而来（与AppInfo汇总页面的方式相同）
 */
public class PageInfo {
    private int mStatus = AppInfo.INFO_STATUS_UNFINISHED; //当前状态
    private List<ResourceInfo> mResourceInfos = new ArrayList<>(); //资源信息

    public int getStatus() {
        return mStatus;
    }

    public void addResourceInfo(ResourceInfo info) {
        mResourceInfos.add(info);
    }

    /**
     * Returns the live list, so changes made through it count at the next refreshStatus.
     */
    public List<ResourceInfo> getResourceInfos() {
        return mResourceInfos;
    }

    /**
     * 更新PageInfo状态：任一资源失败即失败，全部成功才成功，否则保持原状态
     * @param recursively 资源没有下级，无需逐级刷新
     * @return true--状态发生变化，false--状态未发生变化
     */
    public boolean refreshStatus(boolean recursively) {
        int origin = mStatus;
        boolean finished = true;
        boolean isError = false;
        // Example: SUCCESS plus UNFINISHED leaves the status unchanged, any ERROR sets ERROR at
        // once, and an empty list skips the loop and gives SUCCESS.
        for (ResourceInfo info : mResourceInfos) {
            if (info.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
                finished = false;
                isError = true;
                break;
            }
            if (info.getStatus() == AppInfo.INFO_STATUS_UNFINISHED) {
                finished = false;
            }
        }
        if (isError) {
            mStatus = AppInfo.INFO_STATUS_FINISHED_ERROR;
        } else if (finished) {
            mStatus = AppInfo.INFO_STATUS_FINISHED_SUCCESS;
        }
        return mStatus != origin;
    }
}
