/*
 * Mutable counterpart of IScmOptions: setScm for the selector and one setter per getter, taking
 * the same type the getter returns. ValidateBean.validate reads each property through its
 * PropertyDescriptor read method, so a setter's name and parameter type must stay in step with its
 * getter. If they drift apart, a required-property check can silently find no read method and skip
 * the property. Declaration order within a group differs from IScmOptions in places, which has no
 * effect on how getters and setters are paired.
 */
package com.welvitro.beans;

public interface ISettableScmOptions extends IScmOptions {
	/**
	 * Selects which system's group of settings applies; the value is a free-form string with no
	 * check here.
	 */
	public void setScm(String scm);


	/**
	 * Shared by every group, like getCurrentDirectory.
	 */
	public void setCurrentDirectory(java.io.File currentDirectory);
	public void setAccurevDepot(java.lang.String accurevDepot);
	public void setAccurevExe(java.io.File accurevExe);
	public void setAccurevAncAlgorithm(java.lang.String accurevAncAlgorithm);

	public void setCcrcServerUrl(java.lang.String ccrcServerUrl);
	public void setCcrcUser(java.lang.String ccrcUser);
	public void setCcrcPasswd(java.lang.String ccrcPasswd);

	public void setClearcaseExe(java.io.File clearcaseExe);
	public void setClearcaseUpdateSnapshot(java.lang.Boolean clearcaseUpdateSnapshot);
	public void setClearcaseViewDirectory(java.io.File clearcaseViewDirectory);

	public void setCvsExe(java.io.File cvsExe);
	public void setCvsRoot(java.lang.String cvsRoot);

	public void setMksHost(java.lang.String mksHost);
	public void setMksPort(java.lang.String mksPort);
	public void setMksUser(java.lang.String mksUser);
	public void setMksPasswd(java.lang.String mksPasswd);
	public void setMksExpandKeywords(java.lang.Boolean mksExpandKeywords);

	public void setP4(java.io.File p4);
	public void setP4Port(java.lang.String p4Port);
	public void setP4User(java.lang.String p4User);
	/**
	 * Plain Boolean here is the same java.lang.Boolean the other setters spell out in full.
	 */
	public void setP4IgnoreIntegrationHistory(Boolean p4IgnoreIntegrationHistory);
	public void setP4Passwd(java.lang.String p4Passwd);
	public void setP4Charset(java.lang.String p4Charset);
	public void setSpecifyP4CommandCharset(java.lang.Boolean specifyP4CommandCharset);
	public void setP4Client(java.lang.String p4Client);
	public void setP4ProtectsScript(java.io.File p4ProtectsScript);
	public void setP4TestP4Java(java.lang.Boolean p4TestP4Java);
	public void setP4ChangeContentTrigger(java.lang.Boolean p4ChangeContentTrigger);
	public void setP4RequireEmptyDefaultChangelist(java.lang.Boolean p4RequireEmptyDefaultChangelist);

	public void setSvnUser(java.lang.String svnUser);
	public void setSvnPasswd(java.lang.String svnPasswd);
	public void setSvnRepoUrl(java.lang.String svnRepoUrl);
	public void setSvnRepoPath(java.io.File svnRepoPath);
	public void setSvnRequireClientCertificatePassword(java.lang.Boolean svnRequireClientCertificatePassword);
	public void setSvnTestJavaHL(java.lang.Boolean svnTestJavaHL);
	public void setSvnAutoAdd(java.lang.Boolean svnAutoAdd);
	public void setSvnRecurseExternals(java.lang.Boolean svnRecurseExternals);
	public void setSvnExe(java.io.File svnExe);
	public void setSvnLookExe(java.io.File svnLookExe);

	public void setCcmExe(java.io.File ccmExe);
	public void setCcmUser(java.lang.String ccmUser);
	public void setCcmPasswd(java.lang.String ccmPasswd);
	public void setCcmRemoteClient(java.lang.Boolean ccmRemoteClient);
	public void setCcmEngineHost(java.lang.String ccmEngineHost);
	public void setCcmServerUrl(java.lang.String ccmServerUrl);
	public void setCcmDatabasePath(java.lang.String ccmDatabasePath);
	public void setCcmLocalDatabasePath(java.lang.String ccmLocalDatabasePath);

	public void setTfsCollection(java.lang.String tfsCollection);
	public void setTfsExe(java.io.File tfsExe);
	public void setTfsServer(java.lang.String tfsServer);
	public void setTfsUser(java.lang.String tfsUser);
	public void setTfsPasswd(java.lang.String tfsPasswd);

	public void setGitExe(java.io.File gitExe);
	public void setGitSkipIndex(java.lang.Boolean gitSkipIndex);
	public void setGitRepository(java.io.File gitRepository);

	public void setMercurialExe(java.io.File mercurialExe);

	public void setRtcRepositoryURI(java.lang.String rtcRepositoryURI);
	public void setRtcImpl(java.lang.String rtcImpl);
	public void setRtcUsername(java.lang.String rtcUsername);
	public void setRtcPassword(java.lang.String rtcPassword);
}
