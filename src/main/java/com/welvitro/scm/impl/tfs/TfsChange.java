package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * contains information about changes committed by one ChangeSet
 */
public class TfsChange implements IScmCommitInfo {
	@Override
	public String getAtomicTransactionId() {
		return this.version;
	}

	@Override
	public String getAuthor() {
		return this.author;
	}

	@Override
	public String getComment() {
		return this.comment;
	}

	@Override
	public Date getDate() {
		// Returns a copy, so callers cannot change the stored commit date.
		return(Date)this.date.clone();
	}

	@Override
	public State getState() {
		return State.CONTROLLED;
	}

	public TfsChange(String version, String author, String comment, Date date) {
		super();
		this.version = version;
		this.author = author;
		this.comment = comment;
		// Copies the date so later changes to the caller's Date do not alter this commit. A null
		// date throws NullPointerException here.
		this.date = (Date)date.clone();
		// LinkedHashMap keeps items in insertion order, so getItems, getVersions and
		// getTestVersions all report them in the order addItem was called.
		itemsMap = new LinkedHashMap<String, Item>();
	}

	public String getVersion() {
		return this.version;
	}

	public void addItem(String changeType, String path) {
		Item item = new Item(changeType, path);
		TfsServerPath serverPath = item.getServerPath();
		// Every item added here has this changeset number recorded on its server path.
		serverPath.addChangesetId(version);
		// Keys are lower-cased, so lookups ignore case. A later item whose path differs only in
		// case replaces the earlier one and is counted once.
		itemsMap.put(StringUtils.lowerCase(serverPath.getPath()), item);
	}

	/**
	 * Returns the number of items in this change
	 * @return The number of items in this change
	 */
	public int getItemCount() {
		return itemsMap.size();
	}

	/**
	 * retrieves the list of change items in this change
	 * @return A list of change items
	 */
	List<Item>  getItems() {
		// Returns a new list, so changing it does not affect this change.
		return new ArrayList<Item>(itemsMap.values());
	}

	/**
	 * find the change item that returns a given server path
	 * @param serverPath Server path that the returned change item affects
	 * @return The change item in this change that corresponds to {@code serverPath}
	 */
	public Item getMatchingPath(String serverPath) {
		// Lower-cased the same way as in addItem, so matching ignores case. Returns null when no
		// item matches.
		return itemsMap.get(StringUtils.lowerCase(serverPath));
	}


	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}


	/**
	 * A power class for holding information about a single change to an item
	 */
	public static class Item {
		/**
		 * string representation of the Tfs ChangeType of this change.
		 */
		private String changeType;

		/**
		 * Server path for this item.
		 */
		private TfsServerPath serverPath;

		/**
		 * Instantiate a new ChangeItem
		 * @param changeType String representation of the Tfs ChangeType
		 * @param serverPath Server path for this item
		 */
		public Item(String changeType, String serverPath) {
			this.changeType = changeType;
			this.serverPath = new TfsServerPath(serverPath);
		}

		public TfsServerPath getServerPath() {
			return serverPath;
		}

		public State getState() {
			// The change type string is parsed again on every call.
			return new TfsChangeType(changeType).getState();
		}

		public String toString() {
			String lineSeparator = System.getProperty("line.separator");
			return
				"[" + lineSeparator +
				"    changeType=" + changeType + lineSeparator +
				"    serverPath=" + serverPath.toString() + lineSeparator +
				"    state=" + getState().toString() + lineSeparator +
				"  ]" + lineSeparator;
		}
	}

	/**
	 * used to store info about change items indexed by their normalized server paths
	 */
	private final Map<String, Item> itemsMap;

	/**
	 * Returns the versions of the items in this changeset.
	 * @param clientConfig
	 * @throws ScmCommunicationException
	 */
	public List<IScmVersion> getVersions(TfsClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Query versions in changeset " + this.getVersion(), this.getItemCount());
		List<IScmVersion> versions = new ArrayList<IScmVersion>(this.getItemCount());
		for (Item item : itemsMap.values()) {
			String path = item.getServerPath().toString();
			// Each properties query takes one unit of work, matching the item count passed to
			// beginTask.
			TfsProperties props = TfsCommandProperties.getProperties(clientConfig, path, item.getState().equals(IScmCommitInfo.State.DELETING), new SubProgressMonitor(monitor, 1));
			if (props == null) {
				// One missing result aborts the whole query, and no partial list is returned.
				throw new ScmCommunicationException("Error getting properties for " + path);
			}
			// Directories are left out, so the result can be shorter than getItemCount.
			if (!props.isDirectory()) {
				versions.add(new TfsScmVersion(clientConfig, this, item));
			}
		}
		monitor.done();
		return versions;
	}

	// for testing: returns a list of versions with no dependencies on TFS client or server
	public List<IScmVersion> getTestVersions() {
		List<IScmVersion> versions = new ArrayList<IScmVersion>(this.getItemCount());
		for (Item item : itemsMap.values()) {
			// No client configuration and no property lookup are used here, so directories are not
			// filtered out.
			versions.add(new TfsScmVersion(null, this, item));
		}
		return versions;
	}

	/**
	 * Changeset number for this change
	 */
	private final String version;

	/**
	 * Name of the user who committed this change
	 */
	private final String author;

	/**
	 * Comment accompanying the commit
	 */
	private final String comment;

	/**
	 * Date and time of the commit
	 */
	private final Date date;
}
