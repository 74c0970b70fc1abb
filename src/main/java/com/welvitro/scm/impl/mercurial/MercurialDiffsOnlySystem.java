/*
 * Singleton that describes Mercurial as a diffs-only source control system. It reports fixed name,
 * token and vendor strings and a separate alias set, and always returns the one shared Mercurial
 * client configuration.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.diffsonly.DiffsOnlySystem;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class MercurialDiffsOnlySystem extends DiffsOnlySystem {

	public static final String TOKEN = "mercurial";
	/**
	 * The alias set holds only "hg", not the token "mercurial" itself. Being a
	 * Collections.singleton, it is immutable and is shared by every caller.
	 */
	private static final Set<String> TOKEN_ALIASES = Collections.singleton("hg");
	public static final MercurialDiffsOnlySystem INSTANCE = new MercurialDiffsOnlySystem();

	private MercurialDiffsOnlySystem() {
		// Do nothing.
	}

	public String getName() {
		return "Mercurial";
	}

	public String getToken() {
		return TOKEN;
	}

	public Set<String> getTokenAliases() {
		return TOKEN_ALIASES;
	}

	public String getVendorName() {
		return "Open Source";
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException {
		// The options, prompt and monitor arguments are ignored; every call yields the same
		// configuration.
		return MercurialDiffsOnlyClientConfiguration.INSTANCE;
	}
}
