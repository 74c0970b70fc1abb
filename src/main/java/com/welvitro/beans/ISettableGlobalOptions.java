/*
 * Also read through getters, as for the other options here.
 */
package com.welvitro.beans;

import java.net.URL;

/**
 * Adds setters only for the global options callers may change. The editor, debug, pause-on-error
 * and legacy-alias setters exist only on GlobalOptions. GlobalOptions.copy returns this type, so a
 * copy can be adjusted without touching its source.
 */
public interface ISettableGlobalOptions extends IGlobalOptions {
	public void setProfile(String profile);

	public void setNoBrowser(Boolean noBrowser);

	public void setPassword(String password);

	public void setNonInteractive(Boolean nonInteractive);

	public void setUrl(URL url);

	public void setUser(String user);

	public void setQuiet(Boolean quiet);

	public void setServerProxyHost(String serverProxyHost);

	public void setServerProxyPort(String serverProxyPort);

	public void setUseJsonApi(Boolean useJsonApi);
	
	public void setUseLegacyApi(Boolean useLegacyApi);
}
