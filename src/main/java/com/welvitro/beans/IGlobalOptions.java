/*
 * Read-only view of the global client settings; the implementation applies defaults and legacy
 * fallbacks in these getters.
 */
package com.welvitro.beans;

import java.net.URL;

public interface IGlobalOptions {
	public String getProfile();

	public Boolean isNoBrowser();

	public String getPassword();

	public Boolean isNonInteractive();

	public URL getUrl();

	public String getUser();

	public Boolean isQuiet();

	public String getServerProxyHost();

	public String getServerProxyPort();

	public String getEditor();

	public Boolean isEditorPrompt();

	public Boolean isPauseOnError();

	public Boolean isUserProvidedAuth();

	/**
	 * The one mutator here, letting holders of the read-only view still record that credentials
	 * came from the user.
	 */
	public void setUserProvidedAuth(Boolean userAuth);

	public Boolean isDebug();

	public Boolean isUseJsonApi();

	public Boolean isUseLegacyApi();
}
