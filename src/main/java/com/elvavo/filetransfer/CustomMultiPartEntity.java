/*
 * Sends a multipart body while reporting progress. writeTo wraps the target stream in a counter,
 * and the counter calls the listener with the running byte total after every write. Each writeTo
 * call makes a fresh counter, so the total starts at 0 again.
 */
package com.elvavo.filetransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the bytes written so far while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long numBytes);
	}

	private final ProgressListener listener;

	public CustomMultiPartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		/**
		 * Overridden so that a chunk reaches the wrapped stream in one call and counts len once,
		 * whereas FilterOutputStream's own version would write and report byte by byte. The total
		 * is cumulative: two chunks of 4096 report 4096, then 8192.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
