package com.welvitro.scm.impl.vss;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * VSS command line diff executor.
 */
public class VssCommandDiff extends VssCommandBase implements IScmCommandLineText {

    public VssCommandDiff( VssClientConfiguration clientConfig ) {
        super(clientConfig, "diff");
    }

    /**
     * Parse a list of arguments and add them to this diff command.
     *
     * @param userArgs
     * @throws ScmCommunicationException
     *             if no argument, an invalid argument or an invalid option is given.
     */
    public void addUserArgs( List<String> userArgs ) throws ScmCommunicationException {
        // userArgs is replaced only at the end, so a rejected list keeps the previous arguments,
        // though width, context count or override login may already have changed.
        if (userArgs.isEmpty()) {
            throw new ScmCommunicationException( "No diff arguments given" );
        }
        List<String> args = new ArrayList<String>();
        boolean foundOptions = false;
        for (String userArg : userArgs) {
            // A quoted argument of length two or more loses its surrounding quotes; a bare "" then
            // becomes empty and is rejected below.
            if (userArg.length() > 1 && userArg.charAt(0) == '\"' && userArg.charAt(userArg.length()-1) == '\"') {
                userArg = userArg.substring(1, userArg.length()-1);
            }
            if (StringUtils.isEmpty(userArg)) {
                throw new ScmCommunicationException( "Invalid diff argument given" );
            }
            // Paths and versions must come first and options last; an option before any path, or a
            // path after an option, is rejected.
            if (isOption( userArg )) {
                if (args.isEmpty()) {
                    throw new ScmCommunicationException( "Must specify a path as the first diff argument" );
                }
                foundOptions = true;
                if (userArg.length() < 2) {
                    throw new ScmCommunicationException( "Invalid diff option given" );
                }
                // Process options
                char ch = Character.toLowerCase(userArg.charAt(1));
				switch (ch) {
				case 'd':	// Do not include text like: -dw512x32000
					// Not forwarded, because getArgs always adds its own width and context option.
					// The leading dash or slash is dropped so the patterns start at 'd'.
					getWidthFromArg(userArg.substring(1));
					getContextFromArg(userArg.substring(1));
					break;
				case 'i':   // Do not add prompts: -i-
					// A plain "-i-" is dropped because the standard options already add it; other
					// -i forms pass through.
					if (userArg.length() > 2 && userArg.charAt(2) != '-') {
						args.add(userArg);
					}
					break;
				case 'n':
				case 'v':
					args.add(userArg);
					break;
				case 'y':
					// Replaces the configured login for this command; the option is kept with its
					// prefix.
					overrideLogin = userArg;
					break;
				default:
					// Any other option is dropped, not passed to ss.exe.
					ScmUtils.getLog().info("Ignoring diff option " + userArg);
				}
            }
            else {
                // A path or version number must not appear after an option
                if (foundOptions) {
                    throw new ScmCommunicationException( "Diff arguments must precede options" );
                }
                // PATH or VERSION argument, just add it in order
                args.add(userArg);
            }
        }

        this.userArgs = args;
    }

    @Override
    public List<String> getArgs() {
        // Resulting order: executable, diff, user paths and options, output file, width and
        // context option, then -i- and the login.
        List<String> args = super.getArgs();
        args.addAll(userArgs);
        if (outputFile != null) {
            args.add("-o@" + outputFile);
        }
        // Always added, with the defaults width 512 and 32000 context lines unless a -d option or
        // a setter changed them.
        args.add( Strings.substitute("-du{0}x{1}", new String[] { Integer.toString(width), Integer.toString(contextCount) }) );
        args.addAll(super.getStandardOptions(overrideLogin));
        return args;
    }

    public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException,
            ScmCommunicationException {
    }

    int getContextCount() {
        return contextCount;
    }

    /**
     * Unlike values parsed from -d options, no minimum is enforced here.
     */
    public void setContextCount( int contextCount ) {
        this.contextCount = contextCount;
    }

    int getWidth() {
        return width;
    }

    public void setWidth( int width ) {
        this.width = width;
    }

    public void setOutputFile( File outputFile ) {
        this.outputFile = outputFile;
    }

    /**
     * If the given string is an option, parse and set width from it if it is a valid
     * value.
     *
     * @param arg
     */
    final void getWidthFromArg( String arg ) {
    	// For example "du200x50" sets width 200; a value below WIDTH_MIN leaves the width
    	// unchanged. Digits beyond int range make Integer.valueOf throw NumberFormatException.
    	Matcher matcher = patternWidth.matcher( arg.toLowerCase() );
    	if (matcher.matches()) {
    		int width = Integer.valueOf(matcher.group( 1 ));
    		if (width >= WIDTH_MIN) {
    			this.width = width;
    		}
    	}
	}

    private static final Pattern patternWidth = Pattern.compile( "d[^u]*u(\\d+).*" );

    /**
     * If the given string is an option, parse and set context count from it if it
     * is a valid value.
     *
     * @param arg
     */
    final void getContextFromArg( String arg ) {
    	// For example "du200x50" sets a context count of 50; a value below CONTEXT_COUNT_MIN
    	// leaves it unchanged.
    	Matcher matcher = patternContext.matcher( arg.toLowerCase() );
    	if (matcher.matches()) {
    		int contextCount = Integer.valueOf(matcher.group( 1 ));
    		if (contextCount >= CONTEXT_COUNT_MIN) {
    			this.contextCount = contextCount;
    		}
    	}
    }

    private static final Pattern patternContext = Pattern.compile( "d[^x]*x(\\d+).*" );

    public static final int CONTEXT_COUNT_DEFAULT = 32000;
    public static final int CONTEXT_COUNT_MIN = 10;
    public static final int WIDTH_DEFAULT = 512;
    public static final int WIDTH_MIN = 128;

    private List<String> userArgs = Collections.emptyList();
    private int contextCount = CONTEXT_COUNT_DEFAULT;
    private int width = WIDTH_DEFAULT;
    private File outputFile;
    private String overrideLogin;

}
