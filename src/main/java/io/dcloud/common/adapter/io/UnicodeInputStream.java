/*
 * Hides a leading UTF-8 byte-order mark: the first read or available call looks at up to three
 * bytes and drops them only when they match the mark.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream without its UTF-8 byte-order mark, if it has one; the readers decode the rest with
 * the encoding given.
 */
public class UnicodeInputStream extends InputStream {
	private static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private final PushbackInputStream mIn;
	private boolean mChecked = false;

	public UnicodeInputStream(InputStream in, String encoding) {
		// The pushback buffer is the mark's length, so skipBom can always push back every byte it
		// took.
		mIn = new PushbackInputStream(in, BOM.length);
	}

	private void skipBom() throws IOException {
		if (mChecked) {
			return;
		}
		mChecked = true;
		byte[] head = new byte[BOM.length];
		int n = 0;
		int r;
		// One read may give fewer bytes, so it loops until three are in or the stream ends; a
		// two-byte stream leaves n = 2.
		while (n < head.length && (r = mIn.read(head, n, head.length - n)) != -1) {
			n += r;
		}
		// A short or different head, e.g. 0xEF 0x41, is pushed back unchanged; testing n first
		// keeps unfilled bytes out of the comparison.
		if (n < BOM.length || head[0] != BOM[0] || head[1] != BOM[1] || head[2] != BOM[2]) {
			mIn.unread(head, 0, n);
		}
	}

	@Override
	public int read() throws IOException {
		skipBom();
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipBom();
		return mIn.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		skipBom();
		return mIn.available();
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
