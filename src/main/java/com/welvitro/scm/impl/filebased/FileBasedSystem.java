package com.welvitro.scm.impl.filebased;

import com.welvitro.scm.impl.none.NoneSystem;

/**
 * Base of the systems that compare files on disk rather than ask a server. Subclasses give the
 * names; like no version control, they support nothing else. The folders to compare are not among
 * the options, so the caller builds the {@link FileBasedConfiguration} itself and both
 * getClientConfiguration forms return null.
 */
public abstract class FileBasedSystem extends NoneSystem
{
	protected FileBasedSystem()
	{
	}
}
