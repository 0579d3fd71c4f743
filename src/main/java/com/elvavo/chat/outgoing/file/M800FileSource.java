/*
 * Adapts a local File to M800Source. The path and size come from the file (a missing file reports
 * size 0), and getContentType returns the file's name. Equality and hashing delegate to the
 * wrapped File, so two sources built for the same path are equal.
 */
package com.elvavo.chat.outgoing.file;

import com.google.common.base.Preconditions;
import com.elvavo.chat.outgoing.M800Source;

import java.io.File;

public class M800FileSource implements M800Source {
	private File file;

	public M800FileSource(File file) {
		Preconditions.checkNotNull(file);
		this.file = file;
	}

	public M800FileSource(String path) {
		this(new File(path));
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	public String getContentType() {
		return file.getName();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		M800FileSource that = (M800FileSource) o;

		return file.equals(that.file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
