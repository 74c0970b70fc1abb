package com.welvitro.scm.impl.tfs;

import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TfsCommandCheckin extends TfsCommandText
{
    private final String notes;

    private final String comment;
    private final List<File> files;

    /**
     * Set once the files and options are added, so a second call does not add them again.
     */
    private boolean argsAdded;

    public TfsCommandCheckin( TfsClientConfiguration clientConf, List<File> files, String notes, String comment )
    {
        super( clientConf, "checkin" );

        this.notes = notes;
        this.comment = comment;

        // Copied, so later changes to the caller's list do not alter what gets checked in.
        this.files = new ArrayList<>( files );
    }

    public TfsCommandCheckin( TfsClientConfiguration clientConf, File file )
    {
        this( clientConf, Collections.singletonList( file ), null, null );
    }

    public TfsCommandCheckin( TfsClientConfiguration clientConf, List<File> files )
    {
        this( clientConf, files, null, null );
    }

    @Override
    public List<String> getArgs()
    {
        // Items and options are added here, on the first request for the arguments, not in the
        // constructor. Each file is canonicalized first, which can throw IOException.
        if( argsAdded )
            return super.getArgs();
        argsAdded = true;
        try
        {
            for( File file : files )
            {
                addItem( PathUtils.canonicalize( file ) );
            }
            // A blank notes or comment value adds no option at all.
            if( StringUtils.isNotBlank( notes ) )
                notesOption( notes );
            if( StringUtils.isNotBlank( comment ) )
                commentOption( comment );
        }
        catch( IOException e )
        {
            // getArgs declares no checked exceptions, so a canonicalization failure is rethrown
            // unchecked.
            throw new RuntimeException( e );
        }

        return super.getArgs();
    }
}
