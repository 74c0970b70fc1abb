/*
 * Holds the settings for one server connection in one of two forms. One form has a profile name,
 * and VaultCommands.login later fills the server, repository, user and password from that profile.
 * The other form has an explicit URL, repository, user and password. Proxy settings and
 * fortressMode are fixed at construction. After login the object also carries the library
 * ClientInstance, whose presence isLoggedIn reports and which VaultCommands binds before each
 * call.
 */
package com.welvitro.scm.impl.vault;

import VaultClientOperationsLib.ClientInstance;

import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.ScmConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class VaultServerConnection {

  private String profileName;
  private String serverUrl;
  private String repositoryName;
  private String userName;

  /**
   * transient keeps the password out of Java serialization and out of toString.
   */
  private transient String password;
  
  private final String proxyDomain;
  private final String proxyServer;
  private final String proxyPort;
  private final String proxyUser;
  private final boolean fortressMode;
  private final transient String proxyPassword;
  
  private ClientInstance clientInstance;

  /**
   * Leaves the URL, repository, user and password null until login copies them from the profile.
   */
  private VaultServerConnection(String profileName, String proxyDomain, String proxyServer, String proxyPort, String proxyUser,
      String proxyPassword, boolean fortressMode) {
    this.profileName = profileName;
    this.proxyDomain = proxyDomain;
    this.proxyServer = proxyServer;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    this.fortressMode = fortressMode;
  }

  /**
   * Normalizes the URL through fixupUrl. The profile name stays null, so validate checks these
   * explicit fields.
   */
  private VaultServerConnection(String url, String repository, String username, String password,
    String proxyDomain, String proxyServer, String proxyPort, String proxyUser, String proxyPassword, boolean fortressMode) {
    this.serverUrl = fixupUrl(url);
    this.repositoryName = repository;
    this.userName = username;
    this.password = password;
    this.proxyDomain = proxyDomain;
    this.proxyServer = proxyServer;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    this.fortressMode = fortressMode;
  }

  public static VaultServerConnection fromOptions(IScmOptions options) throws ScmConfigurationException {
    // A non-blank profile wins, and the explicit server, repository, user and password in the
    // options are then ignored.
    if (StringUtils.isNotBlank(options.getVaultProfile())) {
      return new VaultServerConnection(options.getVaultProfile(),
          options.getVaultProxyDomain(),
          options.getVaultProxyServer(),
          options.getVaultProxyPort(),
          options.getVaultProxyUser(),
          options.getVaultProxyPasswd(),
          options.isVaultFortressMode());
    } else {
      return new VaultServerConnection(options.getVaultServer(), 
          options.getVaultRepo(),
          options.getVaultUser(), 
          options.getVaultPasswd(),
          options.getVaultProxyDomain(),
          options.getVaultProxyServer(),
          options.getVaultProxyPort(),
          options.getVaultProxyUser(),
          options.getVaultProxyPasswd(),
          options.isVaultFortressMode());
    }
  }

  public boolean isFortressMode() {
    return fortressMode;
  }

  public String getProfileName() {
    return profileName;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getProxyDomain() {
    return proxyDomain;
  }

  public String getProxyServer() {
    return proxyServer;
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public ClientInstance getClientInstance() {
    return clientInstance;
  }

  public void setClientInstance(ClientInstance clientInstance) {
    this.clientInstance = clientInstance;
  }

  /**
   * Becomes true once login stores a client instance, and false again only if
   * setClientInstance(null) is called.
   */
  public boolean isLoggedIn() {
    return (clientInstance != null);
  }

  @Override
  public String toString() {
    // Passing false omits transient fields, so neither password appears in the output.
    return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE, false);
  }

  /**
   * Checks only when no profile is set, because a profile supplies these values at login. Every
   * missing item is collected into one message separated by CRLF. For example, a blank URL and a
   * blank user give "Vault server URL not configured\r\nVault username not configured". The
   * password is not checked.
   */
  public void validate() throws ScmConfigurationException {
    if (StringUtils.isBlank(profileName)) {
      StringBuilder errorMsg = new StringBuilder();
      if (StringUtils.isBlank(serverUrl)) {
        errorMsg.append("Vault server URL not configured");
      }
      if (StringUtils.isBlank(repositoryName)) {
        if (errorMsg.length() > 0) {
          errorMsg.append("\r\n");
        }
        errorMsg.append("Vault repository not configured");
      }
      if (StringUtils.isBlank(userName)) {
        if (errorMsg.length() > 0) {
          errorMsg.append("\r\n");
        }
        errorMsg.append("Vault username not configured");
      }
      if (errorMsg.length() > 0) {
        throw new ScmConfigurationException(errorMsg.toString());
      }
    }
  }
  
  static String fixupUrl(String url) {
    if (StringUtils.isNotBlank(url)) {
      // If no scheme, assume HTTP
      if (url.indexOf("://") < 0) {
        url = "http://" + StringUtils.stripStart(url, "/");
      }
      // Add in VaultService folder, if necessary
      if (url.toLowerCase().indexOf("/vaultservice") < 0) {
        // Trailing slashes are stripped first, so exactly one slash comes before the service
        // folder.
        url = StringUtils.stripEnd(url, "/") + "/VaultService/";
      }
    }
    return url;
  }
}
