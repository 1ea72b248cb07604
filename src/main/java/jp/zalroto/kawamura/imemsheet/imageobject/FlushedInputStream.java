package jp.zalroto.kawamura.imemsheet.imageobject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactory gives up when skip() skips fewer bytes than asked, so this skip() keeps skipping
 * until n bytes are skipped or the stream ends.
 */
public class FlushedInputStream extends FilterInputStream {
	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped == 0) {
				// skip() may return 0 before the end: one read tells whether the stream ended
				if (read() < 0) {
					break;
				}
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
