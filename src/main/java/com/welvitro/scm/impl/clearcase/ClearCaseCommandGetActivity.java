/*
 * Runs a ClearCase "lsact -long" query for the given activity names. The command runner takes its
 * arguments from getArgs and hands the output to processStdout, which parses it into activities
 * through ClearCaseActivity.parse. getActivities then returns that parsed result, so it is only
 * meaningful after processStdout has run.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandGetActivity extends ClearCaseCommandLineBase implements IScmCommandLineText
{
    private ClearCaseActivity[] activities;
    private final String[] activityNames;


    public ClearCaseCommandGetActivity( ClearCaseClientConfiguration clientConfig, String[] activityNames )
    {
        super( clientConfig );

        this.activityNames = activityNames;
    }

    public List<String> getArgs()
    {
        List<String> args = new ArrayList<String>();

        args.add( "lsact" );
        args.add( "-long" );

        // A null name array adds no names, so the arguments stay "lsact -long".
        if( activityNames != null )
        {
            args.addAll( Arrays.asList( activityNames ) );
        }

        return args;
    }

    public void processStdout( String[] stdout, IProgressMonitor monitor ) throws ScmCommunicationException
    {
        monitor.beginTask( "Query activity information", 100 );

        // Parsing is a single call, so progress is reported as one 100-unit step.
        activities = ClearCaseActivity.parse( stdout );

        monitor.worked( 100 );

        monitor.done();
    }

    /**
     * Null until processStdout has run.
     */
    public ClearCaseActivity[] getActivities()
    {
        return activities;
    }
}
