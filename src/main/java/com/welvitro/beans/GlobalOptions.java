/*
 * Holds the global client settings that are not SCM-specific: server URL, credentials, proxy,
 * editor and UI flags. They are exposed as annotated setters that the ValidateBean machinery
 * reads. Getters resolve defaults: a null field falls back to a legacy alias field, an environment
 * variable or system property, or FALSE. The deprecated alias setters write to their own fields,
 * while their getters return the resolved modern value. copy duplicates every instance field
 * reflectively, so a caller can change the copy without affecting the source.
 */
package com.welvitro.beans;

import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public final class GlobalOptions extends ConfigOptions implements ISettableGlobalOptions {
	private static final long serialVersionUID = -934493710227646749L;

	/**
	 * The cast throws ClassCastException for any other IGlobalOptions implementation. Field.set
	 * assigns each field's reference as is, so the copy and the source share objects such as the
	 * URL.
	 */
	public static ISettableGlobalOptions copy(IGlobalOptions oldOptions) {
		GlobalOptions source = (GlobalOptions) oldOptions;
		GlobalOptions options = new GlobalOptions();
		for (Field field : GlobalOptions.class.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Skips serialVersionUID and any other static field, so only per-instance settings are
			// transferred, including fields added later.
			if (!Modifier.isStatic(modifiers)) { // Not a global constant
				try {
					field.set(options, field.get(source));
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Could not copy global option " + field.getName());
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Could not copy global option " + field.getName());
				}
			}
		}
		return options;
	}

	@Override
	@Optional
	@Description("Profile config name")
	@Undocumented
	public void setProfile(String profile) {
		this.profile = profile;
	}

	@Override
	public String getProfile() {
		return profile;
	}

	private String profile = null;

	@Override
	@Optional
	@Description("Do not pop up a web browser when the command completes")
	public void setNoBrowser(Boolean noBrowser) {
		this.noBrowser = noBrowser;
	}

	@Override
	public Boolean isNoBrowser() {
		// Resolution order is no-browser, then the legacy "nobrowser" alias, then FALSE. For
		// example, noBrowser null with noBrowserLegacy TRUE gives TRUE.
		return (Boolean) ObjectUtils.defaultIfNull(ObjectUtils.defaultIfNull(this.noBrowser, this.noBrowserLegacy), Boolean.FALSE);
	}

	private Boolean noBrowser = null;

	private String password;

	@Override
	@Optional
	@Password(secureKeyNameOverride = "serverPassKey")
	@Description("Password to use when connecting to the application server")
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	@Optional
	@Description("Don't interact with user")
	public void setNonInteractive(Boolean nonInteractive) {
		this.nonInteractive = nonInteractive;
	}

	@Override
	public Boolean isNonInteractive() {
		return (Boolean) ObjectUtils.defaultIfNull(nonInteractive, Boolean.FALSE);
	}

	private Boolean nonInteractive = null;

	private URL url;

	@Override
	@Optional
	@Description("URL to use when connecting to the application server")
	public void setUrl(URL url) {
		this.url = url;
	}

	@Override
	public URL getUrl() {
		// An explicitly set url wins; otherwise the deprecated server-url alias is used, which may
		// itself be null.
		return (URL) ObjectUtils.defaultIfNull(url, serverUrl);
	}

	private String user;

	@Override
	@Optional
	@Description("Username to use when connecting to the application server")
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getUser() {
		// A user set to "" is kept, because only null falls through. After that, an empty
		// server-login counts as unset, then the JVM user.name property, then "".
		return (String) ObjectUtils.defaultIfNull(user, StringUtils.defaultIfEmpty(serverLogin, System.getProperty("user.name", "")));
	}

	@Override
	@Optional
	@Description("Don't display progress messages")
	public void setQuiet(Boolean quiet) {
		this.quiet = quiet;
	}

	@Override
	public Boolean isQuiet() {
		return (Boolean) ObjectUtils.defaultIfNull(quiet, Boolean.FALSE);
	}

	private Boolean quiet = null;

	@Optional
	@Description("External editor to use for editing file list")
	public void setEditor(String editor) {
		this.editor = editor;
	}

	@Override
	public String getEditor() {
		// An empty editor, which is the initial value, defers to the SMARTBEAR_VISUAL_EDITOR
		// environment variable, trimmed. A blank or absent variable yields null, meaning no editor
		// is configured.
		if (!StringUtils.isEmpty(editor)) {
			return editor;
		}
		String environmentEditor = EnvironmentUtils.getEnv("SMARTBEAR_VISUAL_EDITOR");
		if (!StringUtils.isBlank(environmentEditor)) {
			return environmentEditor.trim();
		}
		return null;
	}

	/**
	 * Starts as "" rather than null; getEditor treats both the same way.
	 */
	private String editor = "";

	@Optional
	@Description("Prompt user for input to signal editing of file list complete")
	public void setEditorPrompt(Boolean editorPrompt) {
		this.editorPrompt = editorPrompt;
	}

	@Override
	public Boolean isEditorPrompt() {
		return (Boolean) ObjectUtils.defaultIfNull(editorPrompt, Boolean.FALSE);
	}

	private Boolean editorPrompt = null;

	@Override
	@Optional
	@Description("Proxy server URL to use to connect to the application server")
	public void setServerProxyHost(String serverProxyHost) {
		this.serverProxyHost = serverProxyHost;
	}

	@Override
	public String getServerProxyHost() {
		return serverProxyHost;
	}

	/**
	 * Proxy host and port start as "" and their getters return the field unchanged, with no
	 * further fallback.
	 */
	private String serverProxyHost = "";

	@Override
	@Optional
	@Description("Proxy server port number to use to connect to the application server")
	public void setServerProxyPort(String serverProxyPort) {
		this.serverProxyPort = serverProxyPort;
	}

	@Override
	public String getServerProxyPort() {
		return serverProxyPort;
	}

	private String serverProxyPort = "";

	@Optional
	@Undocumented
	@Description("Prompt for keystroke before exiting if there was an error")
	public void setPauseOnError(Boolean pauseOnError) {
		this.pauseOnError = pauseOnError;
	}

	@Override
	public Boolean isPauseOnError() {
		// Returns the field directly. It starts false, but a null passed to the setter comes back
		// as null; isUserProvidedAuth behaves the same way.
		return pauseOnError;
	}

	private Boolean pauseOnError = false;

	@Override
	@Optional
	@Undocumented
	@Description("User provided authentication credentials - use them")
	public void setUserProvidedAuth(Boolean userProvidedAuth) {
		this.userProvidedAuth = userProvidedAuth;
	}

	@Override
	public Boolean isUserProvidedAuth() {
		return userProvidedAuth;
	}

	private Boolean userProvidedAuth = false;

	private Boolean debug;

	@Optional
	@Description("Run in debug mode, create a ccollab.log file in current directory")
	public void setDebug(Boolean debug) {
		this.debug = debug;
	}

	@Override
	public Boolean isDebug() {
		return (Boolean) ObjectUtils.defaultIfNull(debug, Boolean.FALSE);
	}

	// Legacy options

	@Deprecated
	@Undocumented
	@Optional
	@Description("Alias for 'debug'")
	public void setVerbose(Boolean verbose) {
		// Writes straight into debug, so whichever of setDebug and setVerbose runs last decides
		// the value.
		setDebug(verbose);
	}

	@Deprecated
	public Boolean isVerbose() {
		return isDebug();
	}

	private URL serverUrl;

	@Deprecated
	@Optional
	@Undocumented
	@Description("Alias for 'url'")
	public void setServerUrl(URL serverUrl) {
		// Kept in its own field; getUrl consults it only while url is null, so url takes
		// precedence whatever the call order.
		this.serverUrl = serverUrl;
	}

	@Deprecated
	public URL getServerUrl() {
		// Returns the resolved URL, not the raw server-url field.
		return getUrl();
	}

	private String serverLogin;

	@Deprecated
	@Optional
	@Undocumented
	@Description("Alias for 'user'")
	public void setServerLogin(String serverLogin) {
		this.serverLogin = serverLogin;
	}

	@Deprecated
	public String getServerLogin() {
		// Returns getUser's resolved value, not the raw server-login field.
		return getUser();
	}

	// Legacy options

	@Deprecated
	@Undocumented
	@Optional
	@Token("nobrowser")
	@Description("Alias for 'no-browser'")
	public void setNoBrowserLegacy(Boolean noBrowserLegacy) {
		this.noBrowserLegacy = noBrowserLegacy;
	}

	@Deprecated
	public Boolean isNoBrowserLegacy() {
		return isNoBrowser();
	}

	private Boolean noBrowserLegacy = null;

	@Override
	@Optional
	@Undocumented
	public void setUseJsonApi(Boolean useJsonApi) {
		this.useJsonApi = useJsonApi;
	}
	
	@Override
	@Optional
	@Undocumented
	public void setUseLegacyApi(Boolean useLegacyApi) {
		this.useLegacyApi = useLegacyApi;
	}

	@Override
	public Boolean isUseJsonApi() {
		// The legacy flag takes priority: useLegacyApi TRUE gives false even when useJsonApi is
		// TRUE. Only an explicit FALSE for useJsonApi also disables it, so null for both flags
		// gives true.
		if (Boolean.TRUE.equals(this.useLegacyApi) || Boolean.FALSE.equals(this.useJsonApi)) {
			return false;
		} 
		
		return true;
	}

	@Override
	public Boolean isUseLegacyApi() {
		// Returns the raw field, which can be null; isUseJsonApi holds the combined decision.
		return this.useLegacyApi;
	}

	/**
	 * With these defaults the JSON API is used until either setter changes them.
	 */
	private Boolean useJsonApi = true;
	private Boolean useLegacyApi = false;
}
