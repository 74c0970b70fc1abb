package com.welvitro.scm.impl.cmvc;

import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;

import java.io.File;

/**
 * A file under a local root folder that holds a CMVC file version unchanged.
 */
public class CmvcLocalCheckout extends ScmLocalCheckoutFile
{
	private CmvcLocalCheckout(CmvcClientConfiguration clientConfig, File localPath, CmvcScmVersion version)
	{
		super(clientConfig, localPath, version.getDepotPath(), version.getVersion(), false, version);
	}

	/**
	 * @param rootPath The local folder the release's paths are relative to.
	 * @param version  The version the local file holds.
	 */
	public static CmvcLocalCheckout fromRootPath(CmvcClientConfiguration clientConfig, String rootPath, CmvcScmVersion version)
	{
		return new CmvcLocalCheckout(clientConfig, new File(rootPath, version.getDepotPath()), version);
	}
}
