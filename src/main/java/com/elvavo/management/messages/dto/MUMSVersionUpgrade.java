package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSVersionUpgrade implements Serializable {
	private static final long serialVersionUID = 2958671211906559999L;

	private int major;
	private int minor;
	private int patch;
	private boolean critical;
	private String updateUrl;
	private String releaseNotes;

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getPatch() {
		return patch;
	}

	public void setPatch(int patch) {
		this.patch = patch;
	}

	public boolean isCritical() {
		return critical;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}

	@Override
	public String toString() {
		return "MUMSVersionUpgrade{" +
				"major=" + major +
				", minor=" + minor +
				", patch=" + patch +
				", critical=" + critical +
				", updateUrl='" + updateUrl + '\'' +
				", releaseNotes='" + releaseNotes + '\'' +
				'}';
	}
}
