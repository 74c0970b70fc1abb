/*
 * Holds the per-SCM options as a plain bean: each property is one private field with a setter that
 * stores its argument and a getter that returns it unchanged. Nothing in the class validates,
 * converts, defaults or derives values; the annotations on the setters carry the description,
 * token, password and SCM-specific markers. Any property may be read at any time and may be null,
 * and calling a setter with null puts the property back to unset. ScmExample reads scm and
 * currentDirectory this way.
 */
package com.welvitro.beans;

import java.io.File;

/**
 * Per-SCM options, loaded from the config files by ConfigUtils. Every property is optional and
 * starts unset (null). Tokens come from the property names, e.g. svnRepoUrl is "svn-repo-url";
 * the Perforce names carry @Token so that "p4" stays one word.
 */
public class ScmOptions extends ConfigOptions implements ISettableScmOptions {
	/**
	 * Used as the stream identifier if instances are serialized; a changed value makes instances
	 * serialized under the old value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 4725036712869132520L;

	/**
	 * ScmExample passes this value to ScmUtils.getScmSystemFromToken and stops with an
	 * IllegalArgumentException when no system comes back, so a misspelled token fails there and
	 * not when it is set.
	 */
	@Override
	@Optional
	@Description("SCM system to use, e.g. 'git' or 'none'")
	public void setScm(String scm) {
		this.scm = scm;
	}

	/**
	 * Returns the token exactly as stored, without trimming or case changes; every getter in this
	 * class likewise returns its field as is.
	 */
	@Override
	public String getScm() {
		return scm;
	}

	private String scm;

	/**
	 * When set, ScmExample lists modified files under this directory; when null it falls back to
	 * PathUtils.getDefaultWorkingDirectory().
	 */
	@Override
	@Optional
	@Description("Directory to run SCM commands in instead of the current directory")
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	@Override
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * A File holds only a path; this class checks neither that it exists nor that it is a
	 * directory, so a wrong path only shows up when other code uses it. The same holds for every
	 * File-typed property here.
	 */
	private File currentDirectory;

	@Override
	@Optional
	@Description("AccuRev depot name")
	public void setAccurevDepot(String accurevDepot) {
		this.accurevDepot = accurevDepot;
	}

	@Override
	public String getAccurevDepot() {
		return accurevDepot;
	}

	private String accurevDepot;

	@Override
	@Optional
	@Description("Path to the AccuRev executable")
	public void setAccurevExe(File accurevExe) {
		this.accurevExe = accurevExe;
	}

	@Override
	public File getAccurevExe() {
		return accurevExe;
	}

	private File accurevExe;

	/**
	 * Kept as free text; this class checks it against no list of algorithm names.
	 */
	@Override
	@Optional
	@Description("Algorithm AccuRev uses to find the common ancestor of a file")
	public void setAccurevAncAlgorithm(String accurevAncAlgorithm) {
		this.accurevAncAlgorithm = accurevAncAlgorithm;
	}

	@Override
	public String getAccurevAncAlgorithm() {
		return accurevAncAlgorithm;
	}

	private String accurevAncAlgorithm;

	@Override
	@Optional
	@Description("ClearCase Remote Client server URL")
	public void setCcrcServerUrl(String ccrcServerUrl) {
		this.ccrcServerUrl = ccrcServerUrl;
	}

	@Override
	public String getCcrcServerUrl() {
		return ccrcServerUrl;
	}

	private String ccrcServerUrl;

	@Override
	@Optional
	@Description("ClearCase Remote Client username")
	public void setCcrcUser(String ccrcUser) {
		this.ccrcUser = ccrcUser;
	}

	@Override
	public String getCcrcUser() {
		return ccrcUser;
	}

	private String ccrcUser;

	@Override
	@Optional
	@Password
	@Description("ClearCase Remote Client password")
	public void setCcrcPasswd(String ccrcPasswd) {
		this.ccrcPasswd = ccrcPasswd;
	}

	@Override
	public String getCcrcPasswd() {
		return ccrcPasswd;
	}

	private String ccrcPasswd;

	@Override
	@Optional
	@Description("Path to the cleartool executable")
	@ScmSpecific("clearcase")
	public void setClearcaseExe(File clearcaseExe) {
		this.clearcaseExe = clearcaseExe;
	}

	@Override
	public File getClearcaseExe() {
		return clearcaseExe;
	}

	private File clearcaseExe;

	/**
	 * Boolean rather than boolean gives three states: null when unset, true and false. Unboxing it
	 * directly, as in if (opts.isClearcaseUpdateSnapshot()), throws NullPointerException when the
	 * option was never set, so callers must supply their own default.
	 */
	@Override
	@Optional
	@Description("Update the snapshot view before reading it")
	@ScmSpecific("clearcase")
	public void setClearcaseUpdateSnapshot(Boolean clearcaseUpdateSnapshot) {
		this.clearcaseUpdateSnapshot = clearcaseUpdateSnapshot;
	}

	@Override
	public Boolean isClearcaseUpdateSnapshot() {
		return clearcaseUpdateSnapshot;
	}

	private Boolean clearcaseUpdateSnapshot;

	@Override
	@Optional
	@Description("Path to the ClearCase view")
	@ScmSpecific("clearcase")
	public void setClearcaseViewDirectory(File clearcaseViewDirectory) {
		this.clearcaseViewDirectory = clearcaseViewDirectory;
	}

	@Override
	public File getClearcaseViewDirectory() {
		return clearcaseViewDirectory;
	}

	private File clearcaseViewDirectory;

	@Override
	@Optional
	@Description("Path to the CVS executable")
	public void setCvsExe(File cvsExe) {
		this.cvsExe = cvsExe;
	}

	@Override
	public File getCvsExe() {
		return cvsExe;
	}

	private File cvsExe;

	/**
	 * Stored as one string; this class does not split it into connection method, host or
	 * repository path.
	 */
	@Override
	@Optional
	@Description("CVSROOT of the repository")
	public void setCvsRoot(String cvsRoot) {
		this.cvsRoot = cvsRoot;
	}

	@Override
	public String getCvsRoot() {
		return cvsRoot;
	}

	private String cvsRoot;

	/**
	 * The MKS host, port, user and password are independent fields; nothing here requires them to
	 * be set together.
	 */
	@Override
	@Optional
	@Description("MKS server host name")
	public void setMksHost(String mksHost) {
		this.mksHost = mksHost;
	}

	@Override
	public String getMksHost() {
		return mksHost;
	}

	private String mksHost;

	/**
	 * The port is kept as text, so a value such as "7001" stays a String and no numeric range is
	 * checked here.
	 */
	@Override
	@Optional
	@Description("MKS server port number")
	public void setMksPort(String mksPort) {
		this.mksPort = mksPort;
	}

	@Override
	public String getMksPort() {
		return mksPort;
	}

	private String mksPort;

	@Override
	@Optional
	@Description("MKS username")
	public void setMksUser(String mksUser) {
		this.mksUser = mksUser;
	}

	@Override
	public String getMksUser() {
		return mksUser;
	}

	private String mksUser;

	@Override
	@Optional
	@Password
	@Description("MKS password")
	public void setMksPasswd(String mksPasswd) {
		this.mksPasswd = mksPasswd;
	}

	@Override
	public String getMksPasswd() {
		return mksPasswd;
	}

	private String mksPasswd;

	@Override
	@Optional
	@Description("Expand keywords in MKS file content")
	public void setMksExpandKeywords(Boolean mksExpandKeywords) {
		this.mksExpandKeywords = mksExpandKeywords;
	}

	@Override
	public Boolean isMksExpandKeywords() {
		return mksExpandKeywords;
	}

	private Boolean mksExpandKeywords;

	@Override
	@Optional
	@Token("p4")
	@Description("Path to the Perforce p4 executable")
	public void setP4(File p4) {
		this.p4 = p4;
	}

	@Override
	public File getP4() {
		return p4;
	}

	private File p4;

	@Override
	@Optional
	@Token("p4-port")
	@Description("Perforce server port (P4PORT)")
	public void setP4Port(String p4Port) {
		this.p4Port = p4Port;
	}

	@Override
	public String getP4Port() {
		return p4Port;
	}

	private String p4Port;

	@Override
	@Optional
	@Token("p4-user")
	@Description("Perforce username (P4USER)")
	public void setP4User(String p4User) {
		this.p4User = p4User;
	}

	@Override
	public String getP4User() {
		return p4User;
	}

	private String p4User;

	/**
	 * As with the other Perforce Booleans, null here is distinct from false, and this class
	 * supplies no default.
	 */
	@Override
	@Optional
	@Token("p4-ignore-integration-history")
	@Description("Ignore Perforce integration history")
	public void setP4IgnoreIntegrationHistory(Boolean p4IgnoreIntegrationHistory) {
		this.p4IgnoreIntegrationHistory = p4IgnoreIntegrationHistory;
	}

	@Override
	public Boolean getP4IgnoreIntegrationHistory() {
		return p4IgnoreIntegrationHistory;
	}

	private Boolean p4IgnoreIntegrationHistory;

	@Override
	@Optional
	@Token("p4-passwd")
	@Password
	@Description("Perforce password (P4PASSWD)")
	public void setP4Passwd(String p4Passwd) {
		this.p4Passwd = p4Passwd;
	}

	@Override
	public String getP4Passwd() {
		return p4Passwd;
	}

	private String p4Passwd;

	/**
	 * The charset name is kept as text; nothing here checks that it names a charset the platform
	 * supports.
	 */
	@Override
	@Optional
	@Token("p4-charset")
	@Description("Perforce character set (P4CHARSET)")
	public void setP4Charset(String p4Charset) {
		this.p4Charset = p4Charset;
	}

	@Override
	public String getP4Charset() {
		return p4Charset;
	}

	private String p4Charset;

	@Override
	@Optional
	@Token("specify-p4-command-charset")
	@Description("Pass the character set to p4 commands")
	public void setSpecifyP4CommandCharset(Boolean specifyP4CommandCharset) {
		this.specifyP4CommandCharset = specifyP4CommandCharset;
	}

	@Override
	public Boolean getSpecifyP4CommandCharset() {
		return specifyP4CommandCharset;
	}

	private Boolean specifyP4CommandCharset;

	@Override
	@Optional
	@Token("p4-client")
	@Description("Perforce client workspace (P4CLIENT)")
	public void setP4Client(String p4Client) {
		this.p4Client = p4Client;
	}

	@Override
	public String getP4Client() {
		return p4Client;
	}

	private String p4Client;

	/**
	 * Only the script path is stored; this class neither reads nor runs the script.
	 */
	@Override
	@Optional
	@Token("p4-protects-script")
	@Description("Script that supplies Perforce protections")
	public void setP4ProtectsScript(File p4ProtectsScript) {
		this.p4ProtectsScript = p4ProtectsScript;
	}

	@Override
	public File getP4ProtectsScript() {
		return p4ProtectsScript;
	}

	private File p4ProtectsScript;

	@Override
	@Optional
	@Token("p4-require-empty-default-changelist")
	@Description("Require the Perforce default changelist to be empty")
	public void setP4RequireEmptyDefaultChangelist(Boolean p4RequireEmptyDefaultChangelist) {
		this.p4RequireEmptyDefaultChangelist = p4RequireEmptyDefaultChangelist;
	}

	@Override
	public Boolean getP4RequireEmptyDefaultChangelist() {
		return p4RequireEmptyDefaultChangelist;
	}

	private Boolean p4RequireEmptyDefaultChangelist;

	@Override
	@Optional
	@Token("p4-test-p4-java")
	@Description("Test the P4Java connection to Perforce")
	public void setP4TestP4Java(Boolean p4TestP4Java) {
		this.p4TestP4Java = p4TestP4Java;
	}

	@Override
	public Boolean isP4TestP4Java() {
		return p4TestP4Java;
	}

	private Boolean p4TestP4Java;

	@Override
	@Optional
	@Token("p4-change-content-trigger")
	@Description("Run as a Perforce change-content trigger")
	public void setP4ChangeContentTrigger(Boolean p4ChangeContentTrigger) {
		this.p4ChangeContentTrigger = p4ChangeContentTrigger;
	}

	@Override
	public Boolean isP4ChangeContentTrigger() {
		return p4ChangeContentTrigger;
	}

	private Boolean p4ChangeContentTrigger;

	@Override
	@Optional
	@Description("Subversion username")
	public void setSvnUser(String svnUser) {
		this.svnUser = svnUser;
	}

	@Override
	public String getSvnUser() {
		return svnUser;
	}

	private String svnUser;

	@Override
	@Optional
	@Password
	@Description("Subversion password")
	public void setSvnPasswd(String svnPasswd) {
		this.svnPasswd = svnPasswd;
	}

	@Override
	public String getSvnPasswd() {
		return svnPasswd;
	}

	private String svnPasswd;

	/**
	 * Kept as a String rather than a URL or URI, so a malformed address is not rejected when the
	 * option is set.
	 */
	@Override
	@Optional
	@Description("Subversion repository URL")
	public void setSvnRepoUrl(String svnRepoUrl) {
		this.svnRepoUrl = svnRepoUrl;
	}

	@Override
	public String getSvnRepoUrl() {
		return svnRepoUrl;
	}

	private String svnRepoUrl;

	/**
	 * Unlike svnRepoUrl, this is a local File path rather than a String address; the two are
	 * separate properties and neither is derived from the other.
	 */
	@Override
	@Optional
	@Description("Path to the Subversion repository, for svnlook")
	public void setSvnRepoPath(File svnRepoPath) {
		this.svnRepoPath = svnRepoPath;
	}

	@Override
	public File getSvnRepoPath() {
		return svnRepoPath;
	}

	private File svnRepoPath;

	@Override
	@Optional
	@Description("Subversion client certificate requires a password")
	public void setSvnRequireClientCertificatePassword(Boolean svnRequireClientCertificatePassword) {
		this.svnRequireClientCertificatePassword = svnRequireClientCertificatePassword;
	}

	@Override
	public Boolean getSvnRequireClientCertificatePassword() {
		return svnRequireClientCertificatePassword;
	}

	private Boolean svnRequireClientCertificatePassword;

	@Override
	@Optional
	@Description("Test the JavaHL binding to Subversion")
	public void setSvnTestJavaHL(Boolean svnTestJavaHL) {
		this.svnTestJavaHL = svnTestJavaHL;
	}

	@Override
	public Boolean isSvnTestJavaHL() {
		return svnTestJavaHL;
	}

	private Boolean svnTestJavaHL;

	@Override
	@Optional
	@Description("Add unversioned Subversion files automatically")
	public void setSvnAutoAdd(Boolean svnAutoAdd) {
		this.svnAutoAdd = svnAutoAdd;
	}

	@Override
	public Boolean isSvnAutoAdd() {
		return svnAutoAdd;
	}

	private Boolean svnAutoAdd;

	@Override
	@Optional
	@Description("Recurse into Subversion externals")
	public void setSvnRecurseExternals(Boolean svnRecurseExternals) {
		this.svnRecurseExternals = svnRecurseExternals;
	}

	@Override
	public Boolean isSvnRecurseExternals() {
		return svnRecurseExternals;
	}

	private Boolean svnRecurseExternals;

	@Override
	@Optional
	@Description("Path to the svn executable")
	public void setSvnExe(File svnExe) {
		this.svnExe = svnExe;
	}

	@Override
	public File getSvnExe() {
		return svnExe;
	}

	private File svnExe;

	/**
	 * By the token rule, svnLookExe is read from "svn-look-exe" and svnExe from "svn-exe".
	 */
	@Override
	@Optional
	@Description("Path to the svnlook executable")
	public void setSvnLookExe(File svnLookExe) {
		this.svnLookExe = svnLookExe;
	}

	@Override
	public File getSvnLookExe() {
		return svnLookExe;
	}

	private File svnLookExe;

	@Override
	@Optional
	@Description("Path to the Synergy ccm executable")
	public void setCcmExe(File ccmExe) {
		this.ccmExe = ccmExe;
	}

	@Override
	public File getCcmExe() {
		return ccmExe;
	}

	private File ccmExe;

	@Override
	@Optional
	@Description("Synergy username")
	public void setCcmUser(String ccmUser) {
		this.ccmUser = ccmUser;
	}

	@Override
	public String getCcmUser() {
		return ccmUser;
	}

	private String ccmUser;

	@Override
	@Optional
	@Password
	@Description("Synergy password")
	public void setCcmPasswd(String ccmPasswd) {
		this.ccmPasswd = ccmPasswd;
	}

	@Override
	public String getCcmPasswd() {
		return ccmPasswd;
	}

	private String ccmPasswd;

	/**
	 * Null here means the option was never set, which is distinct from an explicit false.
	 */
	@Override
	@Optional
	@Description("Use the Synergy remote client")
	public void setCcmRemoteClient(Boolean ccmRemoteClient) {
		this.ccmRemoteClient = ccmRemoteClient;
	}

	@Override
	public Boolean getCcmRemoteClient() {
		return ccmRemoteClient;
	}

	private Boolean ccmRemoteClient;

	/**
	 * The engine host, the two database paths and the server URL are separate text fields; this
	 * class does not check that they agree or that only one way of connecting is given.
	 */
	@Override
	@Optional
	@Description("Synergy engine host")
	public void setCcmEngineHost(String ccmEngineHost) {
		this.ccmEngineHost = ccmEngineHost;
	}

	@Override
	public String getCcmEngineHost() {
		return ccmEngineHost;
	}

	private String ccmEngineHost;

	@Override
	@Optional
	@Description("Synergy database path")
	public void setCcmDatabasePath(String ccmDatabasePath) {
		this.ccmDatabasePath = ccmDatabasePath;
	}

	@Override
	public String getCcmDatabasePath() {
		return ccmDatabasePath;
	}

	private String ccmDatabasePath;

	@Override
	@Optional
	@Description("Synergy server URL")
	public void setCcmServerUrl(String ccmServerUrl) {
		this.ccmServerUrl = ccmServerUrl;
	}

	@Override
	public String getCcmServerUrl() {
		return ccmServerUrl;
	}

	private String ccmServerUrl;

	@Override
	@Optional
	@Description("Synergy local database path")
	public void setCcmLocalDatabasePath(String ccmLocalDatabasePath) {
		this.ccmLocalDatabasePath = ccmLocalDatabasePath;
	}

	@Override
	public String getCcmLocalDatabasePath() {
		return ccmLocalDatabasePath;
	}

	private String ccmLocalDatabasePath;

	@Override
	@ScmSpecific("tfs")
	@Optional
	@Description("Path to the TFS tf executable")
	public void setTfsExe(File tfsExe) {
		this.tfsExe = tfsExe;
	}

	@Override
	public File getTfsExe() {
		return tfsExe;
	}

	private File tfsExe;

	@Override
	@ScmSpecific("tfs")
	@Optional
	@Description("TFS project collection URL")
	public void setTfsCollection(String tfsCollection) {
		this.tfsCollection = tfsCollection;
	}

	@Override
	public String getTfsCollection() {
		return tfsCollection;
	}

	private String tfsCollection;

	@Override
	@ScmSpecific("tfs")
	@Optional
	@Description("TFS server URL")
	public void setTfsServer(String tfsServer) {
		this.tfsServer = tfsServer;
	}

	@Override
	public String getTfsServer() {
		return tfsServer;
	}

	private String tfsServer;

	@Override
	@ScmSpecific("tfs")
	@Optional
	@Description("TFS username")
	public void setTfsUser(String tfsUser) {
		this.tfsUser = tfsUser;
	}

	@Override
	public String getTfsUser() {
		return tfsUser;
	}

	private String tfsUser;

	@Override
	@ScmSpecific("tfs")
	@Optional
	@Password
	@Description("TFS password")
	public void setTfsPasswd(String tfsPasswd) {
		this.tfsPasswd = tfsPasswd;
	}

	@Override
	public String getTfsPasswd() {
		return tfsPasswd;
	}

	private String tfsPasswd;

	@Override
	@Optional
	@Description("Path to the git executable")
	@ScmSpecific("git")
	public void setGitExe(File gitExe) {
		this.gitExe = gitExe;
	}

	@Override
	public File getGitExe() {
		return gitExe;
	}

	private File gitExe;

	/**
	 * The class gives no default, so an unset option reads as null rather than false.
	 */
	@Override
	@Optional
	@Description("Ignore the Git index and use the working tree")
	@ScmSpecific("git")
	public void setGitSkipIndex(Boolean gitSkipIndex) {
		this.gitSkipIndex = gitSkipIndex;
	}

	@Override
	public Boolean getGitSkipIndex() {
		return gitSkipIndex;
	}

	private Boolean gitSkipIndex;

	@Override
	@Optional
	@Description("Path to the Git repository")
	@ScmSpecific("git")
	public void setGitRepository(File gitRepository) {
		this.gitRepository = gitRepository;
	}

	@Override
	public File getGitRepository() {
		return gitRepository;
	}

	private File gitRepository;

	@Override
	@Optional
	@Description("Path to the Mercurial hg executable")
	@ScmSpecific("mercurial")
	public void setMercurialExe(File mercurialExe) {
		this.mercurialExe = mercurialExe;
	}

	@Override
	public File getMercurialExe() {
		return mercurialExe;
	}

	private File mercurialExe;

	@Override
	@Optional
	@Description("Rational Team Concert repository URI")
	public void setRtcRepositoryURI(String rtcRepositoryURI) {
		this.rtcRepositoryURI = rtcRepositoryURI;
	}

	@Override
	public String getRtcRepositoryURI() {
		return rtcRepositoryURI;
	}

	private String rtcRepositoryURI;

	/**
	 * Free text; this class holds no list of valid implementation names.
	 */
	@Override
	@Optional
	@Description("Rational Team Concert implementation")
	public void setRtcImpl(String rtcImpl) {
		this.rtcImpl = rtcImpl;
	}

	@Override
	public String getRtcImpl() {
		return rtcImpl;
	}

	private String rtcImpl;

	@Override
	@Optional
	@Description("Rational Team Concert username")
	public void setRtcUsername(String rtcUsername) {
		this.rtcUsername = rtcUsername;
	}

	@Override
	public String getRtcUsername() {
		return rtcUsername;
	}

	private String rtcUsername;

	@Override
	@Optional
	@Password
	@Description("Rational Team Concert password")
	public void setRtcPassword(String rtcPassword) {
		this.rtcPassword = rtcPassword;
	}

	@Override
	public String getRtcPassword() {
		return rtcPassword;
	}

	private String rtcPassword;
}
