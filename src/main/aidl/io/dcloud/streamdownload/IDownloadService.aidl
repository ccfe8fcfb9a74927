package io.dcloud.streamdownload;

interface IDownloadService {
    void scheduleAppTask(String appid, String launchType, String sfd);
    void removeAppTask(String appid);
    void resumeDownload(String appid);
}
