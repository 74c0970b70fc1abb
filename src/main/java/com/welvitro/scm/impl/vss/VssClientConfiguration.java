/*
 * Holds what is needed to run the VSS command-line tool: an optional executable path plus a user
 * and password. getLogin joins the user and password as "user,password" and setLogin splits that
 * form back apart; command classes read the result to build the "-y" option. Most interface
 * queries return null or an empty parameter object. getUserName falls back to the operating-system
 * user.
 */
package com.welvitro.scm.impl.vss;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class VssClientConfiguration implements IScmClientConfiguration {
	private final File ssExe;
	private String user;
	private String password;

	public VssClientConfiguration(File ssExe) {
		this.ssExe = ssExe;
	}

	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public String getDisplayableConfiguration() {
		return VssSystem.INSTANCE.getName();
	}

	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public IScmVersion getVersion(Tuple<String> userInputSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File path, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public IScmSystem getScmSystem() {
		return VssSystem.INSTANCE;
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException {
		return new ScmConnectionParameters();
	}

	@Override
	public String getUserName() {
		// A null or empty user falls back to the JVM's user.name value.
		return StringUtils.isNotEmpty(user) ? user : SystemUtils.USER_NAME;
	}

	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * For example, "bob" with "pw" gives "bob,pw", and "bob" with no password gives "bob". With no
	 * user the result is null, even if a password is set.
	 */
	public String getLogin() {
		if (StringUtils.isNotEmpty(user)) {
			StringBuilder sb = new StringBuilder(user);
			if (StringUtils.isNotEmpty(password)) {
				sb.append(',').append(password);
			}
			return sb.toString();
		} else
			return null;
	}

	public void setLogin(String login) {
		// StringUtils.indexOf returns -1 for a null login, so null reaches the last branch and
		// sets user to null.
		int i = StringUtils.indexOf(login, ',');
		if (i > 0) {
			user = login.substring(0, i);
			// For example, "bob," gives user "bob" and password "".
			if (login.length() > i) {
				password = login.substring(i + 1);
			} else {
				password = null;
			}
		} else if (i == 0) {
			// A leading comma means no user: ",pw" gives user "" and password "pw".
			user = "";
			password = login.substring(1);
		} else {
			// Without a comma, only the user is replaced; any earlier password is kept.
			user = login;
		}
	}

	String getExe() {
		// With no configured path, the bare name "ss.exe" is left for process launch to resolve.
		return ssExe != null ? ssExe.getPath() : "ss.exe";
	}
}
