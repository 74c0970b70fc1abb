/*
 * Static wrappers around the Vault client library that most commands use in the same way. Most
 * methods first point the process-wide ServerOperations.client at the ClientInstance stored on the
 * given VaultServerConnection, run one library operation, and report progress to the monitor.
 * Library exceptions are logged and rethrown as ScmCommunicationException, or as
 * ScmConfigurationException for profile and login errors. Because the client is shared, the
 * connection's instance must be bound before every operation. login creates the instance, fills
 * the login options from the connection or a named profile, logs in, and stores the instance on
 * the connection for later calls. The path lookup helpers return null on failure instead of
 * throwing.
 */
package com.welvitro.scm.impl.vault;

import VaultClientIntegrationLib.GetOperations;
import VaultClientIntegrationLib.GetOptions;
import VaultClientIntegrationLib.RepositoryUtil;
import VaultClientIntegrationLib.ServerOperations;

import VaultClientOperationsLib.ChangeSetItem;
import VaultClientOperationsLib.ChangeSetItemColl;
import VaultClientOperationsLib.ClientInstance;
import VaultClientOperationsLib.LoginProfiles;
import VaultClientOperationsLib.UserOptionsCollection;
import VaultClientOperationsLib.VaultClientCheckOutItem;
import VaultClientOperationsLib.VaultClientCheckOutList;
import VaultClientOperationsLib.VaultClientFile;
import VaultClientOperationsLib.VaultClientTreeObject;
import VaultClientOperationsLib.WorkingFolder;

import VaultLib.Brander;
import VaultLib.SimpleLogger;
import VaultLib.VaultDate;
import VaultLib.VaultHistoryItem;
import VaultLib.VaultNameValueCollection;
import VaultLib.VaultUser;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.ShutdownHooks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

import system.Collections.DictionaryEntry;
import system.Collections.SortedList;

public class VaultCommands {
  /**
   * Set once a shutdown hook has been registered that closes leftover PITA threads
   * when the process terminates.
   */
  private static boolean shutdownHooked = false;
  
  /**
   * Walks the profile names known to the client instance and takes the first one that matches
   * requestedProfileName ignoring case, so a request for "Build" finds a stored "build". It throws
   * ScmConfigurationException both when listing fails and when nothing matches, and it reaches
   * monitor.done only on success.
   */
  private static LoginProfiles.Profile getProfile(ClientInstance ci, String requestedProfileName, final IProgressMonitor monitor) throws ScmConfigurationException {
    monitor.beginTask("Searching profiles", IProgressMonitor.UNKNOWN);
    LoginProfiles.Profile profile = null;
    try {
      LoginProfiles loginProfiles = new LoginProfiles(ci);
      // Wraps the library enumerator as a Java Iterator so the names can be walked in a for loop.
      for (Iterator<String> iter = new VaultUtils.DotNeterator<String>(loginProfiles.ListProfiles().GetEnumerator()); iter.hasNext();) {
        String profileName = iter.next();
        if (StringUtils.equalsIgnoreCase(profileName, requestedProfileName)) {
          // The profile is fetched with the stored spelling, not the requested one.
          profile = loginProfiles.GetProfile(profileName);
          break;
        }
      }
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmConfigurationException("Vault ListProfiles error: " + e.get_Message());
    }
    if (profile == null) {
      throw new ScmConfigurationException("Vault ListProfiles error: \"" + requestedProfileName + "\" unknown");
    }
    ScmUtils.getLog().debug("Found Vault profile " + profile);
    monitor.done();
    return profile;
  }

  /**
   * Returns the tree object for a repository or local path, or null when the library throws; the
   * error is only logged.
   */
  public static VaultClientTreeObject getRepoObjectFromPath(VaultServerConnection connection, String path) {
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    ScmUtils.getLog().debug("FindVaultTreeObjectAtReposOrLocalPath path=" + path);
    try {
      return RepositoryUtil.FindVaultTreeObjectAtReposOrLocalPath(path);
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
    }
    return null;
  }

  public static VaultClientFile getVaultClientFileFromPath(VaultServerConnection connection, String path) {
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    try {
      return RepositoryUtil.FindVaultFileAtReposOrLocalPath(path);
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
    }
    return null;
  }

  /**
   * Returns null for a null file, for a file without a parent, or when the lookup throws.
   */
  public static WorkingFolder getWorkingFolder(VaultServerConnection connection, VaultClientFile file) {
    WorkingFolder wf = null;
    if (file != null && file.get_Parent() != null) {
      ServerOperations.client.set_ClientInstance(connection.getClientInstance());
      try {
        ClientInstance ci = ServerOperations.client.get_ClientInstance();
        wf = ci.GetWorkingFolder(file);
      } catch (system.Exception e) {
        ScmUtils.getLog().error(e);
      }
    }
    return wf;
  }

  /**
   * Reads the option from the connection's own client instance without rebinding the shared
   * client. The connection must already be logged in, because its instance is dereferenced
   * directly.
   */
  public static boolean getUserOptionBoolean(VaultServerConnection connection, String userOption) throws ScmCommunicationException {
    boolean value = false;
    try {
      UserOptionsCollection options = connection.getClientInstance().get_UserOptions().get_Options();
      value = options.GetOptionAsBool(userOption);
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException(e);
    }
    return value;
  }
  
  /**
   * Rewrites a local path so that it starts with the spelling of the most specific working folder
   * that contains it. It returns null when the path is null or lies outside every working folder.
   * For example, with assignments "C:\Work" and "C:\Work\Proj", the path "c:\work\proj\a.txt"
   * matches both. The longer one wins, so the result is "C:\Work\Proj" + "\a.txt".
   */
  public static String getNormalizedWorkingFolderPath(VaultServerConnection connection, File path) throws ScmCommunicationException {
    String normalizedPath = null;
    if (path != null) {
      ServerOperations.client.set_ClientInstance(connection.getClientInstance());
      String localPath;

      try {
        // Canonicalizing resolves "." and ".." segments before the prefix comparison; an
        // IOException becomes ScmCommunicationException.
        path = path.getCanonicalFile();
      } catch (IOException e) {
        throw new ScmCommunicationException(e);
      }
      localPath = path.getAbsolutePath();
      String folderPath;
      
      // If the path is a file, folderPath is the containing folder.
      // Otherwise, folderPath is the folder path itself.
      if (path.isDirectory() == false && path.getParent() != null) {
        folderPath = path.getParent().toLowerCase();
      } else {
        folderPath = localPath.toLowerCase();
      }
      
      String bestMatch = null;
      SortedList workingFolders = null;
      ScmUtils.getLog().debug("GetWorkingFolderAssignments to match " + folderPath);
      try {
        // Only a NullPointerException from this call is turned into ScmCommunicationException.
        workingFolders = ServerOperations.GetWorkingFolderAssignments();
      } catch (NullPointerException e) {
        ScmUtils.getLog().error(e);
        throw new ScmCommunicationException("Unexpected Vault error", e);
      }
      for (Iterator<DictionaryEntry> iter = new VaultUtils.DotNeterator<DictionaryEntry>(workingFolders.GetEnumerator()); iter.hasNext();) {
        DictionaryEntry de = iter.next();
        String nextPath = (String) de.get_Value();
        ScmUtils.getLog().debug("Found working folder " + nextPath);
        // Both sides are lowercased, so the match ignores case. Only whole folder names match, so
        // "c:\work2" is not inside "c:\work".
        if (PathUtils.isParentPathIgnoreDriveCase(nextPath.toLowerCase(), folderPath)) {
          // The longest matching assignment wins, so a nested working folder beats its parent; on
          // a tie the first one found is kept.
          if (bestMatch == null || nextPath.length() > bestMatch.length()) {
            ScmUtils.getLog().debug("Best match is " + nextPath);
            bestMatch = nextPath;
          }
        }
      }
      if (bestMatch != null) {
        // This relies on bestMatch being a parent of the path, so its length equals the length of
        // the matching prefix of localPath.
        normalizedPath = bestMatch + localPath.substring(bestMatch.length());
        ScmUtils.getLog().debug(localPath + " normalized to " + normalizedPath);
      } else {
        ScmUtils.getLog().debug(localPath + " is not in a working folder");
      }
    }
    return normalizedPath;
  }
  
  /**
   * Fetches one version of a single repository item into directory, outside any working folder. It
   * returns the File where the item is expected, which is directory joined with the last component
   * of repositoryPath. For example, "$/proj/A.java" fetched into "C:\tmp" gives "C:\tmp\A.java".
   * The File is built before the fetch, and its existence is not checked. Progress is reported as
   * 20 and then 80 of 100.
   */
  public static File getVersion(VaultServerConnection connection, String repositoryPath, long version, String directory, boolean clearCloaks,
      IProgressMonitor monitor) throws ScmCommunicationException {
    monitor.beginTask("Get version content from Vault", 100);
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    String targetFile = PathUtils.joinPaths(directory, PathUtils.stripParent(repositoryPath), File.separatorChar);
    File tempFile = new File(targetFile);
    VaultNameValueCollection cloaks = null;
    if (clearCloaks) {
      // Save the current cloaks so they can be restored afterwards
      cloaks = ServerOperations.client.get_Cloaks();
      // Setting the cloaks to null lifts every cloak for the duration of this single get.
      ServerOperations.client.set_Cloaks(null);
    }
    monitor.worked(20);
    try {
      // Assumption: the directory pointed by destination path must exist.
      GetOptions go = new GetOptions();
      go.Merge = 0;
      go.Recursive = false;
      go.MakeWritable = 2;
      go.SetFileTime = 1;
      go.PerformDeletions = 1;
      go.OverrideEOL = 0;
      // The long version is cast to int for the library call.
      GetOperations.ProcessCommandGetVersionToLocationOutsideWorkingFolder(repositoryPath, (int)version, go, directory);
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException("Vault GetVersion error: " + e.get_Message(), e);
    } finally {
      // The saved cloaks are put back in finally, so they are restored even when the get throws.
      // The restore runs only when non-null cloaks were saved.
      if (cloaks != null) {
        ServerOperations.client.set_Cloaks(cloaks);
      }
    }
    monitor.worked(80);
    monitor.done();
    return tempFile;
  }

  /**
   * Only opens and closes a monitor task; no library call is made.
   */
  public static void getVersionInfo(IProgressMonitor monitor) {
    monitor.beginTask("Get Vault version history", IProgressMonitor.UNKNOWN);
    monitor.done();
  }

  /**
   * Fetches the pending change set for the given paths in full and returns an iterator over it.
   * Any exception in the try, including from beginTask, becomes ScmCommunicationException, and in
   * that case monitor.done is not reached.
   */
  public static Iterator<ChangeSetItem> listChangeset(VaultServerConnection connection, String[] repoItemPaths, IProgressMonitor monitor)
      throws ScmCommunicationException {
    try {
      monitor.beginTask("List Vault pending changeset", IProgressMonitor.UNKNOWN);
      ServerOperations.client.set_ClientInstance(connection.getClientInstance());
      ScmUtils.getLog().debug("ProcessCommandListChangeSet paths=" + StringUtils.join(repoItemPaths, ','));
      ChangeSetItemColl changeset = ServerOperations.ProcessCommandListChangeSet(repoItemPaths);
      ScmUtils.getLog().debug("ProcessCommandListChangeSet complete");
      monitor.done();
      return new VaultUtils.DotNeterator<ChangeSetItem>(changeset.GetEnumerator());
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException("Vault ListChangeSet error: " + e.get_Message(), e);
    }
  }

  /**
   * Fetches the full checkout list and returns an iterator over it, with the same error handling
   * as listChangeset.
   */
  public static Iterator<VaultClientCheckOutItem> listCheckouts(VaultServerConnection connection, IProgressMonitor monitor)
      throws ScmCommunicationException {
    try {
      monitor.beginTask("List Vault checkouts", IProgressMonitor.UNKNOWN);
      ServerOperations.client.set_ClientInstance(connection.getClientInstance());
      ScmUtils.getLog().debug("ProcessCommandListCheckOuts");
      VaultClientCheckOutList checkouts = ServerOperations.ProcessCommandListCheckOuts();
      ScmUtils.getLog().debug("ProcessCommandListCheckOuts complete");
      monitor.done();
      return new VaultUtils.DotNeterator<VaultClientCheckOutItem>(checkouts.GetEnumerator());
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException("Vault ListCheckOuts error: " + e.get_Message(), e);
    }
  }

  /**
   * Requests the history of repositoryPath starting at startVersion, with maxVersions passed in
   * the argument labelled latestVersion. The user, labels and day count are passed as null or -1,
   * and both date arguments are the library's empty date.
   */
  public static VaultHistoryItem[] listHistory(VaultServerConnection connection, String repositoryPath, long startVersion, 
      int maxVersions, boolean contentChangeHistoryOnly, IProgressMonitor monitor) throws ScmCommunicationException {
    monitor.beginTask("List Vault checkouts", IProgressMonitor.UNKNOWN);
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    String excludedActions = null;
    // With contentChangeHistoryOnly set, the actions in EXCLUDE_ACTIONS are excluded; otherwise no
    // exclusion list is passed.
    if (contentChangeHistoryOnly) {
      excludedActions = VaultSbHistoryItem.EXCLUDE_ACTIONS;
    }
    String emptyDate = VaultDate.EmptyDate().toString();
    VaultHistoryItem[] history;
    try {
      history = ServerOperations.ProcessCommandHistory(
          repositoryPath,               // repositoryPath
          false,                        // onlyMyCheckins
          1,                            // verbose
          null,                         // user
          excludedActions,              // excludeActions
          emptyDate,                    // earliestDate
          emptyDate,                    // latestDate
          null,                         // earliestLabel
          null,                         // laterLabel
          -1L,                          // numDays
          startVersion,                 // earliestVersion
          maxVersions);                 // latestVersion
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException("Vault History error: " + e.get_Message(), e);
    }
    monitor.done();
    return history;
  }

  public static VaultClientTreeObject listObjectProperties(VaultServerConnection connection, String repositoryPath, IProgressMonitor monitor)
      throws ScmCommunicationException {
    monitor.beginTask("Get Vault tree object properties", IProgressMonitor.UNKNOWN);
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    VaultClientTreeObject vcto;
    try {
      vcto = ServerOperations.ProcessCommandListObjectProperties(repositoryPath);
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException("Vault ListObjectProperties error: " + e.get_Message(), e);
    }
    monitor.done();
    return vcto;
  }

  /**
   * Returns the login names of all server users, sorted by natural String order. That order is
   * case-sensitive, so "Zed" sorts before "amy".
   */
  public static String[] listUsers(VaultServerConnection connection, IProgressMonitor monitor) throws ScmCommunicationException {
    monitor.beginTask("Get Vault version history", IProgressMonitor.UNKNOWN);
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    String[] usernames;
    try {
      VaultUser[] users = ServerOperations.GetUsers();
      usernames = new String[users.length];
      int i = 0;
      for (VaultUser user : users) {
        usernames[i++] = user.get_Login();
      }
      Arrays.sort(usernames);
    } catch (system.Exception e) {
      ScmUtils.getLog().error(e);
      throw new ScmCommunicationException("Vault GetUsers error: " + e.get_Message(), e);
    }
    monitor.done();
    return usernames;
  }

  /**
   * Synchronized because it replaces the shared static client and writes its login options and the
   * shutdownHooked flag. Validate throws if the connection already holds a client instance.
   * Progress runs 25 for the profile, 50 for the login and 25 to finish. If anything fails, the
   * connection gets no instance and stays logged out.
   */
  public synchronized static void login(VaultServerConnection connection, IProgressMonitor monitor) throws ScmConfigurationException {
    Validate.isTrue(connection.isLoggedIn() == false);
    monitor.beginTask("Connecting to Vault server", 100);
    ClientInstance ci = new ClientInstance();
    ci.Init(0);
    ServerOperations.client.set_ClientInstance(ci);
    // The brander mode is set from fortressMode, 1 when set and 0 otherwise, before any profile or
    // server call.
    Brander.getInstance().setMode(connection.isFortressMode() ? 1 : 0);
    if (StringUtils.isNotBlank(connection.getProfileName())) {
      // If profile is set, that is our priority - override anything else set.
      LoginProfiles.Profile profile = getProfile(ci, connection.getProfileName(), new SubProgressMonitor(monitor, 25));
      // Keeps the profile's stored spelling of its name in place of the requested one.
      connection.setProfileName(profile.get_ProfileName());
      connection.setServerUrl(profile.get_Server());
      connection.setRepositoryName(profile.get_Repository());
      // A profile without a default repository is rejected, because the login options need a
      // repository name.
      if (StringUtils.isBlank(connection.getRepositoryName())) {
        throw new ScmConfigurationException("Profile \"" + connection.getProfileName() + "\" does not have a default repository");
      }
      connection.setUserName(profile.get_UserName());
      connection.setPassword(profile.get_Password());
    } else {
      // Without a profile, the first 25 units are reported here so the total still reaches 100.
      monitor.worked(25);
    }

    try {
      ServerOperations.client.LoginOptions.URL = connection.getServerUrl();
      ServerOperations.client.LoginOptions.User = connection.getUserName();
      ServerOperations.client.LoginOptions.Password = connection.getPassword();
      ServerOperations.client.LoginOptions.Repository = connection.getRepositoryName();
      ServerOperations.client.LoginOptions.AccessLevel = 0;
      // Proxy settings apply only when a proxy server is given; the domain and credentials are set
      // only when they are non-empty.
      if (StringUtils.isNotEmpty(connection.getProxyServer())) {
        if (StringUtils.isNotEmpty(connection.getProxyDomain())) {
          ServerOperations.client.LoginOptions.ProxyDomain = connection.getProxyDomain();
        }
        ServerOperations.client.LoginOptions.ProxyServer = connection.getProxyServer();
        ServerOperations.client.LoginOptions.ProxyPort = connection.getProxyPort();
        if (StringUtils.isNotEmpty(connection.getProxyUser())) {
          ServerOperations.client.LoginOptions.ProxyUser = connection.getProxyUser();
          ServerOperations.client.LoginOptions.ProxyPassword = connection.getProxyPassword();
        }
      }
      if (ScmUtils.getLog().isDebugEnabled()) {
        // Enable PITA logging for all PITA classes, logging to a file if log4j is being debugged
        SimpleLogger.get_Log().EnableClass("all");
        SimpleLogger.get_Log().set_Enabled(true);
        // This is a relative file name, so the log is written to the process's current working
        // directory.
        SimpleLogger.get_Log().set_LogFilePath("ccollab_vault.log");
        ScmUtils.getLog().debug("Logging Vault client output to " + SimpleLogger.get_Log().get_LogFilePath());
      }
      ServerOperations.Login();
      monitor.worked(50);
    } catch (system.Exception e) {
      // Login failures are reported as configuration errors and are not logged here.
      throw new ScmConfigurationException("Vault Login error: " + e.get_Message(), e);
    }
    if (ScmUtils.getLog().isDebugEnabled()) {
      ScmUtils.getLog().debug("Logged into Vault: " + connection);
    }
    // The hook is registered once per process; later logins find the flag already set.
    if (shutdownHooked == false) {
      ShutdownHooks.add(new Runnable() {
        @Override
        public void run() {
          VaultUtils.shutdownPITAThreads(new NullProgressMonitor());
        }
      });
      shutdownHooked = true;
    }
    // The instance is stored only after a successful login. Its presence is what makes isLoggedIn
    // true, and it is what later commands bind to.
    connection.setClientInstance(ServerOperations.client.get_ClientInstance());
    monitor.worked(25);
    monitor.done();
  }

  /**
   * Binds the connection's instance and logs out. The instance stays on the connection, so
   * isLoggedIn still returns true afterwards.
   */
  public static void logout(VaultServerConnection connection, IProgressMonitor monitor) throws ScmCommunicationException {
    monitor.beginTask("Logging off Vault server", IProgressMonitor.UNKNOWN);
    ServerOperations.client.set_ClientInstance(connection.getClientInstance());
    try {
      ServerOperations.Logout();
    } catch (system.Exception e) {
      throw new ScmCommunicationException("Vault Logout error: " + e.get_Message(), e);
    }
    monitor.done();
  }
}
