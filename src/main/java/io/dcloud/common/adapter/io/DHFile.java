package io.dcloud.common.adapter.io;

import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File operations on paths: copy, delete, open, rename.
 */
public class DHFile {

	/**
	 * Copies a file, or a folder's content into the destination folder, overwriting what exists.
	 * @return 1 on success, -1 on failure
	 */
	public static int copyFile(String src, String dst) {
		return copyFile(src, dst, false, true);
	}

	/**
	 * Copies a file, or a folder's content (recursively) into the destination folder.
	 * @param deleteSrc delete the source after a successful copy
	 * @param overwrite replace files that already exist at the destination
	 * @return 1 on success, -1 on failure (e.g. the source is absent)
	 */
	public static int copyFile(String src, String dst, boolean deleteSrc, boolean overwrite) {
		if (src == null || dst == null) {
			return -1;
		}
		File from = new File(src);
		if (!from.exists()) {
			return -1;
		}
		try {
			copy(from, new File(dst), overwrite);
			if (deleteSrc) {
				deleteFile(src);
			}
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private static void copy(File from, File to, boolean overwrite) throws IOException {
		if (from.isDirectory()) {
			if (!to.isDirectory() && !to.mkdirs()) {
				throw new IOException("cannot create " + to);
			}
			File[] children = from.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(to, child.getName()), overwrite);
				}
			}
		} else {
			if (to.exists() && !overwrite) {
				return;
			}
			IOUtil.copy(new FileInputStream(from), to);
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 * @return true when nothing is left at path
	 */
	public static boolean deleteFile(String path) throws IOException {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		delete(file);
		if (file.exists()) {
			throw new IOException("cannot delete " + path);
		}
		return true;
	}

	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Opens a file given as a File or a path.
	 */
	public static InputStream getInputStream(Object file) throws IOException {
		if (file instanceof File) {
			return new FileInputStream((File) file);
		} else if (file instanceof String) {
			return new FileInputStream((String) file);
		}
		throw new FileNotFoundException(String.valueOf(file));
	}

	public static File createFileHandler(String path) {
		return new File(path);
	}

	/**
	 * Renames (moves) a file or folder.
	 * @return 1 on success, -1 on failure
	 */
	public static int rename(String from, String to) {
		return new File(from).renameTo(new File(to)) ? 1 : -1;
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}
}
