/*
 * A preview description for a package, filled by JSON binding into a type and a list of maps whose
 * "resource" and "image" keys give each asset id and its icon path. After binding, setIconFolder
 * resolves every image against a folder, checks that it stays inside that folder and exists, and
 * stores the absolute paths. getPreviewIconPath then prefers these stored paths over the raw
 * values.
 */
package com.elvavo.asset.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ElvavoAssetPackagePreviews implements IAssetPackagePreviews {
	private String type = null;
	private List<Map<String, String>> previews = null;

	@JsonIgnore
	private final List<String> previewPaths = Lists.newArrayList();

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Map<String, String>> getPreviews() {
		return previews;
	}

	public void setPreviews(List<Map<String, String>> previews) {
		this.previews = previews;
	}

	@JsonIgnore
	@Override
	public String getAssetId(final int index) throws IndexOutOfBoundsException {
		if (previews == null) {
			return null;
		}
		final Map<String, String> preview = previews.get(index);
		return preview != null ? preview.get("resource") : null;
	}

	@JsonIgnore
	@Override
	public String getPreviewIconPath(final int index) throws IndexOutOfBoundsException {
		// Resolved paths take precedence. An index not yet resolved falls back to the raw "image"
		// value, and a null previews list yields null.
		if (index >= 0 && index < previewPaths.size()) {
			return previewPaths.get(index);
		} else {
			if (previews == null) {
				return null;
			}
			final Map<String, String> preview = previews.get(index);
			return preview != null ? preview.get("image") : null;
		}
	}

	@JsonIgnore
	@Override
	public int size() {
		return previews == null ? 0 : previews.size();
	}

	@JsonIgnore
	public void setIconFolder(final File folderFile) throws IOException {
		// Clearing first matters: while entry i is being resolved, the list holds only i items, so
		// getPreviewIconPath(i) returns the raw relative image rather than an earlier absolute
		// path.
		previewPaths.clear();

		for (int i = 0; i < size(); i++) {
			final File iconFile = new File(folderFile, getPreviewIconPath(i));
			// An image such as "../x.png" resolves outside the folder and aborts with IOException,
			// leaving previewPaths with only the entries before it.
			if (!isInFolder(folderFile, iconFile)) {
				throw new IOException(iconFile + " is outside " + folderFile);
			}
			if (iconFile.isFile()) {
				previewPaths.add(iconFile.getAbsolutePath());
			} else {
				throw new IOException(iconFile + " cannot be found");
			}
		}
	}

	private static boolean isInFolder(final File folder, final File file) throws IOException {
		final String folderPath = folder.getCanonicalPath();
		// Appending the separator keeps a sibling such as /a/bc from matching the folder /a/b.
		final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
}
