/*
 * Holds the download state of one app: its request url, appid, priority, a main page and a list of
 * further pages, each a PageInfo with its own resources. refreshStatus folds the pages' statuses
 * into the app's single status, which starts at INFO_STATUS_UNFINISHED and is never set back to it
 * once changed. getPageInfos hands out the live page list, so callers that change it change this
 * object.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
    private int mStatus = 0; //当前状态
    private int mPriority; //优先级
    private String mUrl; //任务请求url
    private String mAppid; //此任务所属的appid

    public static final int INFO_STATUS_UNFINISHED = 0; //待下载
    public static final int INFO_STATUS_FINISHED_SUCCESS = 1; //已下载
    public static final int INFO_STATUS_FINISHED_ERROR = 2; //下载失败

    private boolean mMainPageInfoSuc = false; //软导航首页是否下载成功
    private PageInfo mMainPageInfo; //软导航首页信息
    private List<PageInfo> mPageInfos; //页面信息

    public AppInfo(String url, String appid) {
        mMainPageInfo = null;
        mPageInfos = new ArrayList<>();
        mUrl = url;
        mAppid = appid;
    }

    public void setAppid(String appid) {
        mAppid = appid;
    }

    public String getAppid() {
        return mAppid;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Builds a new list on each call by concatenating every page's resources in page order; the
     * main page's resources are not included.
     */
    public List<ResourceInfo> getResourceInfos() {
        List<ResourceInfo> resourceInfos = new ArrayList<>();
        for (PageInfo pageInfo : mPageInfos) {
            resourceInfos.addAll(pageInfo.getResourceInfos());
        }
        return resourceInfos;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public int getPriority() {
        return this.mPriority;
    }

    public void addPageInfo(PageInfo task) {
        mPageInfos.add(task);
    }

    public void removePageInfo(PageInfo task) {
        mPageInfos.remove(task);
    }

    public void clearPageInfos() {
        mPageInfos.clear();
    }

    public List<PageInfo> getPageInfos() {
        return mPageInfos;
    }

    public PageInfo getMainPageInfo() {
        return mMainPageInfo;
    }

    public void setMainPageInfo(PageInfo pageInfo) {
        this.mMainPageInfo = pageInfo;
    }

    /**
     * 更新AppInfo状态
     * @return true--状态发生变化，false--状态未发生变化
     */
    public boolean refreshStatus(boolean recursively) {
        // With recursively set, every page and then the main page recompute their own status
        // first, so the checks below see fresh values; mMainPageInfo must be set before this is
        // called because it is read unconditionally.
        if (recursively) {
            for (PageInfo taskInfo : mPageInfos) {
                taskInfo.refreshStatus(true);
            }
            mMainPageInfo.refreshStatus(true);
        }

        int origin = mStatus;
        boolean finished = true;
        boolean isError = false;
        // The main page decides first: error makes the app an error, unfinished keeps it pending,
        // and only when it succeeded are the other pages looked at.
        if (mMainPageInfo.getStatus() == INFO_STATUS_FINISHED_ERROR) {
            finished = false;
            isError = true;
        }
        if (mMainPageInfo.getStatus() == INFO_STATUS_UNFINISHED) {
            finished = false;
        }
        if (finished && !isError) {
            // The first page in error stops the scan and wins over any unfinished page seen before
            // it; e.g. page statuses [0, 2] give error, while [1, 0] leave the app's status as it
            // was.
            for (PageInfo taskInfo : mPageInfos) {
                if (taskInfo.getStatus() == INFO_STATUS_FINISHED_ERROR) {
                    finished = false;
                    isError = true;
                    break;
                }
                if (taskInfo.getStatus() == INFO_STATUS_UNFINISHED) {
                    finished = false;
                }
            }
        }
        // If neither branch applies, the app is still unfinished and mStatus keeps its previous
        // value, so an app already marked success or error is not reset and the method returns
        // false.
        if (isError) {
            mStatus = INFO_STATUS_FINISHED_ERROR;
        } else if (finished) {
            mStatus = INFO_STATUS_FINISHED_SUCCESS;
        }

        return mStatus != origin;
    }

}
