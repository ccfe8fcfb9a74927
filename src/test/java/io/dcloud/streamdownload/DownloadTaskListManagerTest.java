package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskListManagerTest extends StreamFixture {
	final List<String> done = Collections.synchronizedList(new ArrayList<String>());

	DownloadTaskListManager.DownloadTaskInfo task(String url, String file, int priority) throws Exception {
		DownloadTaskListManager.DownloadTaskInfo t = new DownloadTaskListManager.DownloadTaskInfo();
		t.url = url;
		t.filePath = tmp.getRoot() + "/" + file;
		t.priority = priority;
		t.callback = (u, path, flag, status, code) -> done.add(file + status);
		return t;
	}

	@Test public void runsByPriorityAndReportsStatuses() throws Exception {
		write(srv + "/f", "one");
		DownloadTaskListManager m = DownloadTaskListManager.getInstance();
		synchronized (m) { // the worker waits until all are queued
			m.scheduleTask(ctx, task(base + "f", "a", 0));
			m.scheduleTask(ctx, task(base + "missing", "b", 5));
			m.scheduleTask(ctx, task("http://127.0.0.1:1/x", "c", 3));
			DownloadTaskListManager.DownloadTaskInfo up = new DownloadTaskListManager.DownloadTaskInfo();
			up.url = "http://127.0.0.1:1/x";
			up.priority = 9;
			m.resetTaskPriority(up);
		}
		waitFor(() -> done.size() == 3);
		assertEquals("[c2, b3, a1]", done.toString());
		assertEquals("one", read(tmp.getRoot() + "/a"));
	}

	@Test public void keepsProgressUntilComplete() throws Exception {
		write(srv + "/f", "one");
		StreamDao dao = StreamDao.getInstance(ctx);
		dao.openDateBase();
		dao.insert(new StreamDownloadModel(base + "f", 2, 3));
		write(tmp.getRoot() + "/p", "xx"); // a partial file with its progress: fetched (whole) again
		write(tmp.getRoot() + "/q", "kept"); // a file without progress is complete
		DownloadTaskListManager.getInstance().scheduleTask(ctx, task(base + "f", "p", 0));
		DownloadTaskListManager.getInstance().scheduleTask(ctx, task(base + "gone", "q", 0));
		waitFor(() -> done.size() == 2);
		assertEquals("one", read(tmp.getRoot() + "/p"));
		assertEquals("kept", read(tmp.getRoot() + "/q"));
		assertEquals("[p1, q1]", done.toString());
		assertNull(dao.query(base + "f"));
		dao.closeDatabase();
	}

	@Test public void appStatusSumsPagesAndResources() {
		AppInfo app = new AppInfo("u", "A");
		PageInfo main = new PageInfo(), page = new PageInfo();
		ResourceInfo r1 = new ResourceInfo(), r2 = new ResourceInfo();
		main.addResourceInfo(r1);
		page.addResourceInfo(r2);
		app.setMainPageInfo(main);
		app.addPageInfo(page);
		r1.setStatus(AppInfo.INFO_STATUS_FINISHED_SUCCESS);
		app.refreshStatus(true);
		assertEquals(AppInfo.INFO_STATUS_UNFINISHED, app.getStatus());
		r2.setStatus(AppInfo.INFO_STATUS_FINISHED_SUCCESS);
		app.refreshStatus(true);
		assertEquals(AppInfo.INFO_STATUS_FINISHED_SUCCESS, app.getStatus());
		AppInfo failed = new AppInfo("u", "B");
		failed.setMainPageInfo(main);
		failed.addPageInfo(page);
		r2.setStatus(AppInfo.INFO_STATUS_FINISHED_ERROR);
		failed.refreshStatus(true);
		assertEquals(AppInfo.INFO_STATUS_FINISHED_ERROR, failed.getStatus());
	}
}
