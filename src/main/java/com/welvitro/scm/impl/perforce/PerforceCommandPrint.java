/*
 * Runs p4 print -o with the given revision path, so the file content is written to localPath with
 * ztag output switched on. The type field of the returned record is kept as the file type.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class PerforceCommandPrint extends PerforceCommandZtagBase
{
    private String revision;
    private File localPath;
	private String type;

	private static final String DEPOT_FILE_KEY = "depotFile";
	private static final String TYPE_KEY = "type";
	private static final String REV_KEY = "rev";
	private static final List<String> ALL_KEYS = Arrays.asList(DEPOT_FILE_KEY, TYPE_KEY, REV_KEY);

    public PerforceCommandPrint( CommandLineClientOptions options, String revisionPath, File localPath )
    {
        super( options );
        this.revision = revisionPath;
        this.localPath = localPath;
    }

    @Override
    public List<String> getCommandArguments()
    {
        // localPath must be non-null, since getAbsolutePath is called on it here.
        return Arrays.asList( "-o", localPath.getAbsolutePath(), revision );
    }

    @Override
    public boolean useSwitchZtag()
    {
        return true;
    }

    @Override
    public String getCommand()
    {
        return "print";
    }

	/**
	 * Null until a record arrives; when several records arrive, the type of the last one wins, and
	 * a record without a type resets it to null.
	 */
	public String getFileType() {
		return type;
	}

	@Override
	protected String getNewRecordKey()
	{
		return DEPOT_FILE_KEY;
	}

	@Override
	protected Collection<String> getKeys()
	{
		return ALL_KEYS;
	}

	@Override
	protected void addZtagRecord( Map<String, String> record ) throws ScmCommunicationException {
		type = record.get(TYPE_KEY);
	}
}
