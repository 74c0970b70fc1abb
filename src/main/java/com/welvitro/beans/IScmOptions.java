/*
 * Read-only view of per-SCM settings: an SCM selector string and a working directory, followed by
 * one group of getters per supported version control system. The groups cover executable paths as
 * File, server locations, user names, passwords and flags. Flags use boxed Boolean, so an unset
 * option can be null instead of false. Each getter is paired by name with a setter in
 * ISettableScmOptions.
 */
package com.welvitro.beans;

public interface IScmOptions {
	/**
	 * The selected SCM as a plain string; the groups below hold settings for each system side by
	 * side.
	 */
	public java.lang.String getScm();


	/**
	 * Shared by every group rather than belonging to one system.
	 */
	public java.io.File getCurrentDirectory();
	public java.lang.String getAccurevDepot();
	public java.io.File getAccurevExe();
	public java.lang.String getAccurevAncAlgorithm();

	public java.lang.String getCcrcServerUrl();
	public java.lang.String getCcrcUser();
	public java.lang.String getCcrcPasswd();

	public java.io.File getClearcaseExe();
	public java.lang.Boolean isClearcaseUpdateSnapshot();
	public java.io.File getClearcaseViewDirectory();

	public java.io.File getCvsExe();
	public java.lang.String getCvsRoot();

	public java.lang.String getMksHost();
	public java.lang.String getMksPort();
	public java.lang.String getMksUser();
	public java.lang.String getMksPasswd();
	public java.lang.Boolean isMksExpandKeywords();

	public java.io.File getP4();
	public java.lang.String getP4Port();
	public java.lang.String getP4User();
	/**
	 * Boolean getters in this interface use both the get and the is prefix; a setter must keep the
	 * matching property name.
	 */
	public java.lang.Boolean getP4IgnoreIntegrationHistory();
	public java.lang.String getP4Passwd();
	public java.lang.String getP4Charset();
	public java.lang.Boolean getSpecifyP4CommandCharset();
	public java.lang.String getP4Client();
	public java.io.File getP4ProtectsScript();
	public java.lang.Boolean getP4RequireEmptyDefaultChangelist();
	public java.lang.Boolean isP4TestP4Java();
	public java.lang.Boolean isP4ChangeContentTrigger();

	public java.lang.String getSvnUser();
	public java.lang.String getSvnPasswd();
	public java.lang.String getSvnRepoUrl();
	public java.io.File getSvnRepoPath();
	public java.lang.Boolean getSvnRequireClientCertificatePassword();
	public java.lang.Boolean isSvnTestJavaHL();
	public java.lang.Boolean isSvnAutoAdd();
	public java.lang.Boolean isSvnRecurseExternals();
	public java.io.File getSvnExe();
	public java.io.File getSvnLookExe();

	public java.io.File getCcmExe();
	public java.lang.String getCcmUser();
	public java.lang.String getCcmPasswd();
	public java.lang.Boolean getCcmRemoteClient();
	public java.lang.String getCcmEngineHost();
	public java.lang.String getCcmDatabasePath();
	public java.lang.String getCcmServerUrl();
	public java.lang.String getCcmLocalDatabasePath();

	public java.io.File getTfsExe();
	public java.lang.String getTfsCollection();
	public java.lang.String getTfsServer();
	public java.lang.String getTfsUser();
	public java.lang.String getTfsPasswd();

	public java.io.File getGitExe();
	public java.lang.Boolean getGitSkipIndex();
	public java.io.File getGitRepository();

	public java.io.File getMercurialExe();

	public java.lang.String getRtcRepositoryURI();
	public java.lang.String getRtcImpl();
	public java.lang.String getRtcUsername();
	public java.lang.String getRtcPassword();
}
