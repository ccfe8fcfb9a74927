package io.dcloud.streamdownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamserver.StreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** Server stand-in in a temp folder, app paths set up; helpers for files, zips and waiting. */
public abstract class StreamFixture {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	StreamServer server;
	File srv;
	String base;
	Context ctx;

	@Before public void startServer() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		DeviceInfo.initPath(ctx);
		srv = tmp.newFolder("srv");
		server = new StreamServer(srv, 0);
		server.start();
		base = server.baseUrl();
		System.setProperty("streamapp.server", base);
	}

	@After public void stopServer() {
		server.stop();
		System.clearProperty("streamapp.server");
		System.clearProperty("streamapp.server.backup");
	}

	static File write(String path, byte[] data) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static File write(String path, String text) throws Exception {
		return write(path, text.getBytes("UTF-8"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** name, content, name, content ... */
	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry(entries[i]));
			zos.write(entries[i + 1].getBytes("UTF-8"));
		}
		zos.close();
		return bos.toByteArray();
	}

	/** Runs the main looper until cond holds (20 s at most). */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 400 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}
}
