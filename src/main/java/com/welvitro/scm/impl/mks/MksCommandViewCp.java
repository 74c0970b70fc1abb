/*
 * Queries a change package with "si viewcp" and turns the first returned work item into an
 * MksChangePackage, with its entries grouped by member server path. process reads the package
 * fields and builds one MksCpItem for each entry that has a revision. convertItems then groups
 * those items and, when any rename is present, folds the items of a file's earlier path into the
 * list of its later path so that one history spans both names. getChangePackage builds and
 * executes the command, then processes the response, splitting its progress evenly.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.mks.api.response.impl.ItemImpl;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksCommandViewCp extends MksCommandSi {
    private static final String SUMMARY_FIELDS = "id,state,user,creationdate,summary,description";
    private static final String MEMBER_FIELDS = "member,project,sandbox,type,revision,variant,timestamp";

    private MksCommandViewCp( MksClientConfiguration clientConfig, String id ) {
        super( clientConfig, "viewcp" );
        // Only servers reporting 2009 or later get an explicit field list. Older servers return
        // their default fields, which may lack configpath; the contains check further down handles
        // that.
        if( clientConfig.is2009OrLater() ) {
            addOption( "fields",
                    StringUtils.join( new String[] { SUMMARY_FIELDS, MEMBER_FIELDS, "configpath" }, ","));
        }
        addSelection( id );
    }

    private MksChangePackage process( IProgressMonitor monitor  ) throws ScmCommunicationException {
        try {
            String id;
            String state;
            String user;
            Date creationDate;
            String summary;
            String description;
            MksMember member;

            List<MksCpItem> cpItems = new ArrayList<MksCpItem>();
            WorkItemIterator iter = getResponse().getWorkItems();
            // Only the first work item is read. With none, control falls through to the "Change
            // package not found" exception.
            if( iter.hasNext() ) {
                WorkItem item = iter.next();
                id = item.getId();
                state = item.getField( "state" ).getValueAsString();
                user = item.getField( "user" ).getValueAsString();
                creationDate = item.getField( "creationdate" ).getDateTime();
                summary = item.getField( "summary" ).getValueAsString();
                description = item.getField( "description" ).getValueAsString();
                MksChangePackage cp = new MksChangePackage( getClientConfiguration(), id, user, state, creationDate, summary, description );
                if(ScmUtils.getLog().isDebugEnabled()) ScmUtils.getLog().debug(cp.toString());

                // MKSEntries holds one item per member entry in the package.
                Field mksEntries = item.getField( "MKSEntries" );
                for( Object mksEntryObject : mksEntries.getList() ) {
                    ItemImpl mksEntry = (ItemImpl) mksEntryObject;
                    String memberName = mksEntry.getField( "member" ).getValueAsString();
                    String project = mksEntry.getField( "project" ).getValueAsString();
                    String sandbox = mksEntry.getField( "sandbox" ).getValueAsString();
                    String oldRevision = null;
                    ItemImpl typeItem = (ItemImpl) mksEntry.getField( "type" ).getValue();
                    boolean isCommitted = typeItem.getField( "isCommitted" ).getBoolean();
                    String action = typeItem.getField( "action" ).getValueAsString();
                    // previousState and oldRevision can be absent. A missing field surfaces here
                    // as NoSuchElementException, which only leaves oldRevision null.
                    try {
                        Field previousState = typeItem.getField( "previousState" );
                        Item previousStateItem = previousState.getItem();
                        if (previousStateItem != null) {
                            Field fieldOldRevision = previousStateItem.getField("oldRevision");
                            if (fieldOldRevision != null ) {
                                // The old revision is the id of the item nested in the oldRevision
                                // field.
                                oldRevision = fieldOldRevision.getItem().getId();
                                ScmUtils.getLog().debug("oldRevision found for action " + action);
                            }
                        }
                    } catch( NoSuchElementException e ) {
                        ScmUtils.getLog().debug("oldRevision not available for action " + action, e);
                    }
                    String revision = mksEntry.getField( "revision" ).getValueAsString();
                    String variant = mksEntry.getField( "variant" ).getValueAsString();
                    Date date = mksEntry.getField( "timestamp" ).getDateTime();
                    String configPath = mksEntry.contains( "configpath" )
                            ? mksEntry.getField( "configpath" ).getValueAsString() : "";

                    // Without a sandbox, the member is built from its name and project alone. For
                    // an uncommitted entry this case is only logged, not rejected.
                    if (StringUtils.isEmpty(sandbox)) {
                        member = new MksMember(memberName, project);
                        if(!isCommitted) {
                            ScmUtils.getLog().debug("Sandbox empty for uncommitted member " + member);
                        }
                    } else {
                        member = new MksMember(memberName, project, null, sandbox);
                    }
                    if( StringUtils.isNotEmpty(variant) ) {
                        member.setVariant(variant);
                    }
                    if( StringUtils.isNotEmpty(configPath) ) {
                        member.setConfigPath(configPath);
                    }

                    // Entries with an empty revision are dropped and never reach convertItems.
                    if( StringUtils.isNotEmpty(revision) ) {
                        MksCpItem cpItem = new MksCpItem( member, revision, date, action );
                        if (oldRevision != null) {
                            cpItem.oldRevision = oldRevision;
                        }
                        cpItems.add(cpItem);
                        ScmUtils.getLog().debug("Adding change package item " + cpItem);
                    } else {
                        ScmUtils.getLog().debug("Ignoring empty revision member " + member);
                    }
                }

                cp.setItems( convertItems(getClientConfiguration(), cpItems, monitor) );
                ScmUtils.getLog().debug("Created MksChangePackage " + cp);
                return cp;
            }
        } catch( APIException e ) {
            throw new ScmCommunicationException( "Error processing change package", e );
        }
        throw new ScmCommunicationException( "Change package not found" );
    }

    /**
     * Groups items by server path, sorts each list by revision, and cuts each list to begin at its
     * first rename. If any rename was found, lists are taken in order of their earliest revision.
     * For a list whose head is a rename, the version of that revision names the previous path, and
     * that path's items are moved to the front under the current member. For example, /b has 1.2
     * (a rename) and 1.3, and /a has 1.1. If revision 1.2 of /b names /a, then /b becomes [1.1,
     * 1.2, 1.3] and /a is removed.
     */
    static Map<String, List<MksCpItem>> convertItems(MksClientConfiguration clientConfig, List<MksCpItem> itemList, IProgressMonitor monitor ) throws ScmCommunicationException {
        monitor.beginTask("Finding MKS version in change package", IProgressMonitor.UNKNOWN);
        Map<String, List<MksCpItem>> itemsByPath = new HashMap<String, List<MksCpItem>>();
        for( MksCpItem item : itemList ) {
            // Items of the same file share one list, keyed by the member's server path.
            List<MksCpItem> items = itemsByPath.get(item.member.getServerPath());
            if( items == null ) {
                items = new ArrayList<MksCpItem>();
                itemsByPath.put( item.member.getServerPath(), items );
            }
            items.add( item );
        }

        // See if any of the items have rename actions. If not we can skip the final
        // rename processing step.
        boolean foundRename = false;
        for( Map.Entry<String, List<MksCpItem>> entry : itemsByPath.entrySet() ) {
            final List<MksCpItem> items = entry.getValue();
            // Sort by revision so the earliest rename in each list can be found
            Collections.sort( items, MksCpItem.COMPARATOR_BY_REVISION_AND_CHECKOUT );
            for( int i = 0; i < items.size(); i++ ) {
                MksCpItem item = items.get( i );
                if( item.isRename() ) {
                    foundRename = true;
                    // Keep only the items from the first rename onwards for this path
                    if( i > 0 ) {
                        // subList is a view of the sorted list, so items before the first rename
                        // drop out of the result for this path.
                        itemsByPath.put( entry.getKey(), items.subList( i, items.size() ) );
                    }
                    break;
                }
            }
        }

        if( foundRename ) {
            // Sort lists by the earliest revision for processing ordering.
            List<List<MksCpItem>> itemLists = new ArrayList<List<MksCpItem>>( itemsByPath.values() );
            // Lists whose earliest revision comes first are handled first, so the start of a
            // rename chain is met before the paths it leads to.
            Collections.sort( itemLists, MksCpItem.COMPARATOR_REVISION_LISTS );
            for( int i = 0; i < itemLists.size(); i++ ) {
                List<MksCpItem> items = itemLists.get( i );
                if( items != null && !items.isEmpty() ) {
                    // Get earliest revision
                    while( true ) {
                        MksCpItem item = items.get( 0 );
                        if( item.isRename() ) {
                            // The last item's member is the newest name in the list. getVersion
                            // queries against it, and merged predecessors take it on.
                            MksMember currentMember = items.get(items.size() - 1).member;
                            MksScmVersion version;
                            try {
                                version = MksScmVersion.getVersion(clientConfig, currentMember, item.getRevision(), new SubProgressMonitor(monitor, 1));
                            } catch( ScmUncontrolledFileException e ) {
                                ScmUtils.getLog().debug(e);
                                version = null;
                            }
                            // If the version lookup fails, the file is uncontrolled, or no
                            // previous name is recorded, the list is left as it stands.
                            if( version == null || StringUtils.isEmpty( version.getRename() ) ) {
                                ScmUtils.getLog().debug("Rename not found for " + currentMember + " revision " + item.getRevision());
                                break;
                            }

                            List<MksCpItem> predecessorList = itemsByPath.get( version.getRename() );
                            if( predecessorList == null ) {
                                // No predecessors in the change package, or already processed
                                ScmUtils.getLog().debug("No predecessors in change package for " + version.getRename());
                                break;
                            }

                            // Update the predecessor items to have the same member, then copy into the beginning of the successor list
                            for( MksCpItem predecessor : predecessorList ) {
                                predecessor.member = currentMember;
                            }
                            // After prepending, the head is the predecessor's earliest item. The
                            // loop then checks whether that item is also a rename, which follows a
                            // chain such as A to B to C into C's list.
                            items.addAll( 0, predecessorList );
                            // Clear and drop the merged predecessor entry
                            predecessorList.clear();
                            // Removing the key keeps the old path out of the result. It also makes
                            // a later lookup of the same name return null, which stops that chain.
                            itemsByPath.remove( version.getRename() );
                        } else {
                            // Stop the loop if the current item isn't a rename
                            break;
                        }
                    }
                }
            }
        }
        monitor.done();

        return itemsByPath;
    }

    /**
     * Entry point for one package id: builds the command, executes it with half the progress, and
     * processes the response with the other half.
     */
    public static MksChangePackage getChangePackage( MksClientConfiguration clientConfig, String id, IProgressMonitor monitor ) throws ScmCommunicationException {
        monitor.beginTask( "Querying MKS change package", 2 );
        MksCommandViewCp cmd = new MksCommandViewCp( clientConfig, id );
        cmd.execute( new SubProgressMonitor( monitor, 1 ) );
        MksChangePackage cp = cmd.process( new SubProgressMonitor( monitor, 1 ) );
        monitor.done();
        return cp;
    }
}
