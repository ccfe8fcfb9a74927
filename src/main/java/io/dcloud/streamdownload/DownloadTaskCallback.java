package io.dcloud.streamdownload;

/**
 * DownloadTaskListManager 下载结束的回调，在下载线程中调用
 */
public interface DownloadTaskCallback {
    /**
     * @param url 下载的url
     * @param filePath 保存的文件
     * @param flag 任务的标识（DownloadTaskInfo.flag）
     * @param status 1: 下载成功；2: 下载失败；3: 服务器上不存在该文件
     * @param code http响应码，未得到响应时为0
     */
    public void onDownloadFinish(String url, String filePath, String flag, int status, int code);
}
