package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream without its byte-order mark (UTF-8, UTF-16 or UTF-32), if it has one.
 */
public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream mIn;
	private final String mDefaultEncoding;
	private String mEncoding;
	private boolean mChecked = false;

	public UnicodeInputStream(InputStream in, String defaultEncoding) {
		mIn = new PushbackInputStream(in, 4);
		mDefaultEncoding = defaultEncoding;
	}

	/** The encoding the byte-order mark names, else the default encoding given. */
	public String getEncoding() {
		try {
			skipBom();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mEncoding;
	}

	private void skipBom() throws IOException {
		if (mChecked) {
			return;
		}
		mChecked = true;
		byte[] bom = new byte[4];
		int n = 0;
		int r;
		while (n < 4 && (r = mIn.read(bom, n, 4 - n)) != -1) {
			n += r;
		}
		int bomLength;
		if (n >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
			mEncoding = "UTF-32BE";
			bomLength = 4;
		} else if (n >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
			mEncoding = "UTF-32LE";
			bomLength = 4;
		} else if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			mEncoding = "UTF-8";
			bomLength = 3;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			mEncoding = "UTF-16BE";
			bomLength = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			mEncoding = "UTF-16LE";
			bomLength = 2;
		} else {
			mEncoding = mDefaultEncoding;
			bomLength = 0;
		}
		if (n > bomLength) {
			mIn.unread(bom, bomLength, n - bomLength);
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
