/*
 * Runs queued file downloads one at a time on a single background thread, and resumes unfinished
 * ones from progress kept in StreamDao. scheduleTask adds a DownloadTaskInfo to mWaitingTasks, or
 * merges it into a task with the same url, and starts the worker when none is alive. The worker
 * loops through nextTask, which takes the highest priority and ends the thread when the queue is
 * empty, then download, then every registered callback. mWaitingTasks, mRunningTask and mWorker
 * are shared between callers and the worker and are only touched under the instance lock, while
 * download itself runs outside it.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务队列：一个下载线程按优先级（数值大的先下载，相同时先来先下）逐个下载，
 * 下载中的进度记在StreamDao中（中断后从已下载处继续），结束时回调状态：
 * 1 下载成功，2 下载失败，3 服务器上不存在该文件
 */
public class DownloadTaskListManager {
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_NOT_FOUND = 3;

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * With 16 KB reads, progress is saved about every 16 full reads; only the difference since the
     * last save is compared, so a saved size can pass a multiple of the step.
     */
    private static final int PROGRESS_STEP = 256 * 1024; //每下载这么多字节记一次进度

    /**
     * Created lazily by the synchronized getInstance, so all callers share one queue and one
     * worker.
     */
    private static DownloadTaskListManager sInstance;

    /**
     * url identifies the task for merging, removal and its StreamDao record, and filePath is the
     * file the bytes are written to.
     */
    public static class DownloadTaskInfo {
        public String url;
        public String filePath;
        /**
         * Larger values are downloaded first; a duplicate schedule can raise it, and
         * resetTaskPriority can set it while the task waits.
         */
        public int priority;
        /**
         * Passed back to callbacks; a non-null flag also makes a failed download record its error
         * in TestUtil.PointTime.
         */
        public String flag;
        public DownloadTaskCallback callback;
        /** true: 丢弃已有的文件和进度，重新下载；false: 文件已下载完整时不再下载 */
        public boolean forceUpdate;

        /**
         * Callbacks to notify, filled by scheduleTask with each distinct callback value and read
         * by the worker through a copy taken under the lock.
         */
        List<DownloadTaskCallback> callbacks = new ArrayList<>();
    }

    /**
     * Kept unordered; nextTask scans the whole list for the next task.
     */
    private final List<DownloadTaskInfo> mWaitingTasks = new ArrayList<>();
    /**
     * Task taken by the worker, checked by scheduleTask so a url being downloaded is not queued
     * again; cleared at the start of each nextTask.
     */
    private DownloadTaskInfo mRunningTask;
    /**
     * Non-null while a worker thread is looping; nextTask resets it under the same lock when the
     * queue is empty, so a later scheduleTask starts a new thread instead of adding to a queue
     * nobody reads.
     */
    private Thread mWorker;
    /**
     * Application context from the latest scheduleTask, used by download to open StreamDao, so the
     * singleton holds no Activity.
     */
    private Context mContext;

    private DownloadTaskListManager() {
    }

    public static synchronized DownloadTaskListManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadTaskListManager();
        }
        return sInstance;
    }

    /**
     * 加入下载队列。同一url已在队列中或正在下载时不再重复下载，只追加回调并取较高的优先级
     */
    public synchronized void scheduleTask(Context context, DownloadTaskInfo info) {
        mContext = context.getApplicationContext();
        DownloadTaskInfo same = findTask(info.url);
        // findTask only searches waiting tasks, so the running task is checked separately.
        if (same == null && mRunningTask != null && mRunningTask.url.equals(info.url)) {
            same = mRunningTask;
        }
        if (same != null) {
            if (info.callback != null && !same.callbacks.contains(info.callback)) {
                same.callbacks.add(info.callback);
            }
            // Example: a waiting task at priority 1 scheduled again with 5 becomes 5, and
            // scheduling it once more with 0 keeps 5; the duplicate's other fields, such as
            // filePath and forceUpdate, are not used.
            same.priority = Math.max(same.priority, info.priority);
            return;
        }
        if (info.callback != null) {
            info.callbacks.add(info.callback);
        }
        mWaitingTasks.add(info);
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "stream-download");
            mWorker.start();
        }
    }

    /**
     * 重置等待中的任务（按url查找）的优先级
     */
    public synchronized void resetTaskPriority(DownloadTaskInfo info) {
        // Only waiting tasks are found, so a running or unknown url is ignored; unlike
        // scheduleTask, this can also lower the priority.
        DownloadTaskInfo task = findTask(info.url);
        if (task != null) {
            task.priority = info.priority;
        }
    }

    /**
     * 从等待队列中移除任务（正在下载的任务继续下载）；已下载的进度保留，再次加入时继续下载
     */
    public synchronized void removeTask(String url) {
        DownloadTaskInfo task = findTask(url);
        if (task != null) {
            mWaitingTasks.remove(task);
        }
    }

    private DownloadTaskInfo findTask(String url) {
        for (DownloadTaskInfo task : mWaitingTasks) {
            if (task.url.equals(url)) {
                return task;
            }
        }
        return null;
    }

    private synchronized DownloadTaskInfo nextTask() {
        // Cleared first so the task that just finished no longer stops a new schedule of the same
        // url.
        mRunningTask = null;
        DownloadTaskInfo next = null;
        for (DownloadTaskInfo task : mWaitingTasks) {
            // Strict greater-than keeps the earliest added among equal priorities: with priorities
            // 2, 5, 5 in insertion order, the first 5 is chosen.
            if (next == null || task.priority > next.priority) {
                next = task;
            }
        }
        if (next == null) {
            mWorker = null;
        } else {
            mWaitingTasks.remove(next);
            mRunningTask = next;
        }
        return next;
    }

    private void runTasks() {
        DownloadTaskInfo task;
        while ((task = nextTask()) != null) {
            // A one-element array lets download report the response code alongside the status it
            // returns.
            int[] code = new int[1];
            int status = download(task, code);
            LogUtils.debugDownloadMsg("DownloadTaskListManager " + task.url + " status=" + status + " code=" + code[0]);
            if (status != STATUS_SUCCESS && task.forceUpdate) {
                new File(task.filePath).delete(); // 重新下载的任务不留残缺文件，免得被当作已下载
            }
            if (status != STATUS_SUCCESS && task.flag != null) {
                // 应用包下载失败，记下错误供 StreamAppDownloadManager.getErrorTipMsg 提示
                TestUtil.PointTime.mEc = code[0] == 0 ? 20 : code[0];
                TestUtil.PointTime.mEt = 2;
            }
            List<DownloadTaskCallback> callbacks;
            // Copied under the lock because scheduleTask can add callbacks to this task while it
            // is running.
            synchronized (this) {
                callbacks = new ArrayList<>(task.callbacks);
            }
            for (DownloadTaskCallback callback : callbacks) {
                // Each call is guarded on its own, so an exception in one callback neither skips
                // the others nor ends the worker loop.
                try {
                    callback.onDownloadFinish(task.url, task.filePath, task.flag, status, code[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载一个任务，返回状态，code[0]为http响应码（未得到响应时为0）
     */
    private int download(DownloadTaskInfo task, int[] code) {
        // The database is opened for this call, and the finally block closes it on every return
        // path.
        StreamDao dao = StreamDao.getInstance(mContext);
        dao.openDateBase();
        File file = new File(task.filePath);
        StreamDownloadModel model = dao.query(task.url);
        int completed = 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A record exists only while a download is unfinished, so without one, or when forced,
            // the download starts from zero.
            if (task.forceUpdate || model == null) {
                if (model == null && !task.forceUpdate && file.exists() && file.length() > 0) {
                    return STATUS_SUCCESS; // 已下载完整（进度记录只在下载完整后删除）
                }
                if (model != null) {
                    dao.delete(model);
                    model = null;
                }
                file.delete();
            } else if (file.exists() && file.length() == model.getCompleteSize()) {
                completed = model.getCompleteSize();
            }
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (completed > 0) {
                // Asks for the bytes after those already on disk; a server that honours it answers
                // 206.
                conn.setRequestProperty("Range", "bytes=" + completed + "-");
            }
            code[0] = conn.getResponseCode();
            if (code[0] == HttpURLConnection.HTTP_NOT_FOUND) {
                if (model != null) {
                    dao.delete(model);
                }
                file.delete();
                return STATUS_NOT_FOUND;
            }
            // Accepted answers are 200 in any case, or 206 only when a Range was sent; any other
            // code fails and keeps the record and file for a later attempt.
            if (code[0] != HttpURLConnection.HTTP_OK && !(code[0] == HttpURLConnection.HTTP_PARTIAL && completed > 0)) {
                return STATUS_FAILED;
            }
            if (code[0] == HttpURLConnection.HTTP_OK) {
                completed = 0; // 服务器不支持续传，从头下载
            }
            // Example: resuming at 524288 with a Content-Length of 1000000 expects 1524288 in
            // total; an unknown length (-1) skips the final size check.
            int length = conn.getContentLength() < 0 ? -1 : completed + conn.getContentLength();
            // A fresh download replaces any old record, so saved progress always belongs to the
            // bytes now being written.
            if (completed == 0) {
                if (model != null) {
                    dao.delete(model);
                }
                model = new StreamDownloadModel(task.url, 0, length);
                dao.insert(model);
            }
            file.getParentFile().mkdirs();
            in = conn.getInputStream();
            // Appends when resuming and truncates when starting from zero.
            out = new FileOutputStream(file, completed > 0);
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            int lastSaved = completed;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                completed += len;
                if (completed - lastSaved >= PROGRESS_STEP) {
                    out.flush();
                    // Progress is saved only after the bytes are written, so the file is never
                    // shorter than the record.
                    dao.update(task.url, completed);
                    lastSaved = completed;
                }
            }
            out.close();
            out = null;
            // A short body keeps its progress and fails, so the next schedule resumes from there.
            if (length >= 0 && completed != length) {
                dao.update(task.url, completed);
                return STATUS_FAILED;
            }
            // Deleting the record marks the file complete: the next call without forceUpdate
            // returns success at once for any non-empty file.
            dao.delete(model);
            return STATUS_SUCCESS;
        } catch (IOException e) {
            LogUtils.debugDownloadMsg("DownloadTaskListManager download error " + task.url + " : " + e);
            // Progress is kept only when there is a record and bytes were written; for example, a
            // timeout after 300000 bytes lets the next attempt send bytes=300000-.
            if (model != null && completed > 0) {
                dao.update(task.url, completed);
            }
            return STATUS_FAILED;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
            dao.closeDatabase();
        }
    }
}
