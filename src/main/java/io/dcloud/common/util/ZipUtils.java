package io.dcloud.common.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Unpacks zip archives (wgt, wgtu packages).
 */
public class ZipUtils {

	/**
	 * Unpacks zipFile into folder (created when absent), overwriting files that exist. An entry
	 * whose path would land outside folder (e.g. "../x" or an absolute path) is skipped.
	 * @throws ZipException when the file is not a zip archive
	 */
	public static void upZipFile(File zipFile, String folder) throws ZipException, IOException {
		File base = new File(folder);
		if (!base.isDirectory() && !base.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		String basePath = base.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(base, entry.getName());
				String targetPath = target.getCanonicalPath();
				if (!(targetPath + File.separator).startsWith(basePath) || targetPath.length() + 1 <= basePath.length()) {
					// outside the folder, or the folder itself
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				IOUtil.copy(zf.getInputStream(entry), target);
			}
		} finally {
			zf.close();
		}
	}
}
