/*
 * An immutable value for one progress row: url, complete size and length, set only by the
 * constructor.
 */
package io.dcloud.appstream.db;

/**
 * streamDBHelper 表中的一行：下载 url、已下载字节数、总长度（未知时为 -1）
 */
public class StreamDownloadModel {
	private String url;
	private int completeSize;
	private int length;

	public StreamDownloadModel(String url, int completeSize, int length) {
		this.url = url;
		this.completeSize = completeSize;
		this.length = length;
	}

	public String getUrl() {
		return url;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public int getLength() {
		return length;
	}
}
