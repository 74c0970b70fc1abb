/*
 * Base class for "si" subcommands. It adds shared option names and a helper that names a member's
 * project on the command.
 */
package com.welvitro.scm.impl.mks;

import org.apache.commons.lang.StringUtils;

abstract class MksCommandSi extends MksCommand {
    protected static final String OPTION_CWD = "cwd";
    protected static final String OPTION_FILTER = "filter";
    private static final String OPTION_PROJECT = "project";
    private static final String OPTION_DEVPATH = "devpath";

    public MksCommandSi( MksClientConfiguration clientConfig, String command ) {
        super( clientConfig, "si", command );
    }

    protected final void addMemberProjectOption( MksMember member ) {
        addOption( OPTION_PROJECT, member.getProject() );
        // devpath is added only when isProjectSourceConfigurationPath is false and the variant is
        // non-empty. For example, variant "dev1" adds devpath=dev1, while an empty variant adds
        // nothing.
        if( !member.isProjectSourceConfigurationPath() && StringUtils.isNotEmpty(member.getVariant())) {
            addOption( OPTION_DEVPATH, member.getVariant() );
        }
    }
}
