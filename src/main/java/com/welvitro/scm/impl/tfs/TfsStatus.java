/*
 * Holds one item row from a TFS status query. The constructor parses the version spec into a
 * TfsServerPath and turns the change text into a State through TfsChangeType, once. The other
 * strings are kept as given. isDirectory and getHistoryServerPath derive further facts from the
 * stored fields for the shelveset classes.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.scm.IScmCommitInfo;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TfsStatus {
	private final TfsServerPath serverPath;
	private final String user;
	private final Date date;
	private final String sourceItem;
	private final String localItem;
	private final String shelveset;
	private final String fileType;
	private final IScmCommitInfo.State state;

	public TfsStatus(String versionSpec, String user, Date date, String change,
					 String sourceItem, String localItem, String shelveset, String fileType) {
		this.serverPath = new TfsServerPath(versionSpec);
		this.user = user;
		this.date = date;
		this.sourceItem = sourceItem;
		this.localItem = localItem;
		this.shelveset = shelveset;
		this.fileType = fileType;
		// The state is computed up front, and the raw change text is not kept.
		this.state = new TfsChangeType(change).getState();
	}

	public TfsServerPath getServerPath() {
		return serverPath;
	}

	public String getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}

	public String getSourceItem() {
		return sourceItem;
	}

	public String getLocalItem() {
		return localItem;
	}

	public String getShelveset() {
		return shelveset;
	}

	public String getFileType() {
		return fileType;
	}

	public IScmCommitInfo.State getState() {
		return state;
	}

	/**
	 * Only null marks a directory; an empty file type still counts as a file.
	 */
	public boolean isDirectory() {
		// Directory does not have fileType property set
		return (fileType == null) ? true : false;
	}

	public String toString() {
		// Lists every field through reflection, one per line.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * determines the path used to call "history" on this item
	 *
	 * @return path used to call history, may be null
	 */
	TfsServerPath getHistoryServerPath() {
		// A non-empty source item is handed to serverPath.getRename so history follows the source
		// path; null and empty both fall back to the item's own path.
		if (StringUtils.isNotEmpty(sourceItem)) {
			return serverPath.getRename(sourceItem);
		} else {
			return serverPath;
		}
	}
}
