package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * An application version the server offers; critical means the current one must be replaced.
 */
@KeepPublicClassMembers
public class MUMSVersionUpgrade implements Serializable {

	private static final long serialVersionUID = 1L;

	private int major;
	private int minor;
	private int patch;
	private boolean critical;
	private String releaseNotes;
	private String updateUrl;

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

	public String getReleaseNotes() {
		return releaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	@Override
	public String toString() {
		return "MUMSVersionUpgrade{" + "major=" + major + ", minor=" + minor + ", patch=" + patch + ", critical=" + critical + ", releaseNotes=" + releaseNotes + ", updateUrl=" + updateUrl + '}';
	}
}
