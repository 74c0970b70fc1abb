package com.welvitro.scm.impl.local;

import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.filebased.FileBasedSystem;

import java.util.Collections;
import java.util.Set;

/**
 * SCM system implementation that uses a File or Folder on the local filesystem. 
 */
public class LocalSystem extends FileBasedSystem implements IScmSystem
{
	/**
	 * The private constructor keeps this the only instance.
	 */
	public static final LocalSystem INSTANCE = new LocalSystem();
	
	private LocalSystem()
	{
		super();
	}

	public String getName()
	{
		return "Local Filesystem";
	}

	public String getToken()
	{
		return "local";
	}

	public Set<String> getTokenAliases()
	{		
		// The token "diff" also selects this system, alongside "local".
		return Collections.singleton("diff");
	}

	public String getVendorName()
	{		
		return "Smart Bear, Inc";
	}

}
