/*
 * Maps Perforce fstat records to commit-info states and finds the base version a file's change
 * should be compared against. An ActionToCheck strategy chooses whether headAction or action
 * drives each decision. getState looks the chosen action up in a fixed table, refining DELETING
 * through an integration query. getBaseVersion dispatches on the action through a visitor to
 * helpers that read filelog, integration or resolve records, each ending in a
 * P4ClientConf.getVersion lookup. All methods are static and share only the immutable table and
 * the logger.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.SmartBearUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

class P4Utils
{
	private static final Log LOG = LogFactory.getLog(P4Utils.class);

	/**
	 * MOVE_ADD shares BRANCHING with BRANCH, and MOVE_DELETE shares DELETING with DELETE; any
	 * action missing here, or a null action, falls back to CONTROLLED in getState.
	 */
	private static final Map<P4Fstat.Action, IScmCommitInfo.State> ACTION_TO_STATE = ImmutableMap
		.<P4Fstat.Action, IScmCommitInfo.State>builder()
		.put(P4Fstat.Action.ADD, IScmCommitInfo.State.ADDING)
		.put(P4Fstat.Action.BRANCH, IScmCommitInfo.State.BRANCHING)
		.put(P4Fstat.Action.DELETE, IScmCommitInfo.State.DELETING)
		.put(P4Fstat.Action.EDIT, IScmCommitInfo.State.CONTROLLED)
		.put(P4Fstat.Action.INTEGRATE, IScmCommitInfo.State.INTEGRATING)
		.put(P4Fstat.Action.MOVE_ADD, IScmCommitInfo.State.BRANCHING)
		.put(P4Fstat.Action.MOVE_DELETE, IScmCommitInfo.State.DELETING)
		.build();

	/**
	 * PREFER_HEAD_ACTION and PREFER_OPEN_ACTION fall back to the other field when their first
	 * choice is null; OPEN_ACTION has no fallback and may return null.
	 */
	public static enum ActionToCheck
	{
		PREFER_HEAD_ACTION
		{
			@Override
			public P4Fstat.Action accept(P4Fstat fstat)
			{
				return fstat.headAction != null ? fstat.headAction : fstat.action;
			}
		},
		PREFER_OPEN_ACTION
		{
			@Override
			public P4Fstat.Action accept(P4Fstat fstat)
			{
				return fstat.action != null ? fstat.action : fstat.headAction;
			}
		},
		OPEN_ACTION
		{
			@Override
			public P4Fstat.Action accept(P4Fstat fstat)
			{
				return fstat.action;
			}
		};

		public abstract P4Fstat.Action accept( P4Fstat fstat );
	}

	/**
	 * A null or unmapped action is logged with the whole record and treated as CONTROLLED, so the
	 * result is never null.
	 */
	private static IScmCommitInfo.State getState( P4Fstat fstat, ActionToCheck actionToCheck )
	{
		P4Fstat.Action action = actionToCheck.accept(fstat);

		IScmCommitInfo.State s = ACTION_TO_STATE.get(action);
		if( s == null )
		{
			LOG.warn("Unknown state returned from fstat: " + (action != null ? action.toString() : "" ) + "\nContents:\n" + fstat.toString());
			s = IScmCommitInfo.State.CONTROLLED;
		}
		return s;
	}

	public static IScmCommitInfo.State getState( P4ClientConf conf, IP4Conn conn, String changeId, String client, P4Fstat fstat,
			ActionToCheck actionToCheck ) throws ScmCommunicationException
	{
		IScmCommitInfo.State s = getState(fstat, actionToCheck);
		// The extra server query runs only for a DELETING file that has resolve data and only when
		// the configuration has the change-content trigger set.
		if( s == IScmCommitInfo.State.DELETING && fstat.resolved != null && conf.isChangeContentTrigger() )
		{
			P4Fstat integ = conn.fstatInteg(client, fstat.depotFile, changeId);
			// An empty resolveActions list gives null here, which leaves the state DELETING.
			String action = Iterables.getFirst(integ.resolveActions, null);
			if( "delete from".equals(action) )
			{
				s = IScmCommitInfo.State.INTEGRATING;
			}
		}
		return s;
	}

	/**
	 * Returns null when the chosen action is null or maps to visitUnknown. The caller's monitor
	 * gets one unit of work, which the child monitor consumes, and done() is called on it in every
	 * non-throwing path.
	 */
	public static P4Version getBaseVersion( P4ClientConf conf, IP4Conn conn, String changeId, String client, P4Fstat fstat,
			boolean isPending, ActionToCheck actionToCheck, String versionSpec, IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		SubMonitor sub = SubMonitor.convert(monitor, "Loading revision history", 1);

		P4Fstat.Action action = actionToCheck.accept(fstat);
		final SubMonitor child = sub.newChild(1);
		P4Version baseVersion = null;

		if( action != null )
		{
			baseVersion = action.accept(new BaseVersionResolver()
			{
				@Override
				protected P4Version onAdd() throws ScmCommunicationException
				{
					return resolveBaseVersion(conf, conn, changeId, client, fstat, isPending, child);
				}

				@Override
				protected P4Version onChange() throws ScmCommunicationException
				{
					if( isPending )
					{
						String previousRev;
						// With the trigger set, the base is the revision from the first filelog
						// entry; otherwise it is the revision the client has synced.
						if( conf.isChangeContentTrigger() )
						{
							previousRev = SmartBearUtils.getFirstObject(conn.fileLog(1, fstat.depotFile)).rev;
						}
						else
						{
							previousRev = fstat.haveRev;
						}

						return conf.getVersion(Tuple.of(fstat.depotFile, P4System.INSTANCE.formatVersion(previousRev)), child);
					}
					else
					{
						// For submitted files, the base is the revision before the one named by
						// versionSpec.
						return getBaseVersion(conf, conn, fstat, versionSpec, child);
					}
				}

				@Override
				protected P4Version onMove() throws ScmCommunicationException
				{
					if( isPending )
					{
						// A pending move-add is based on the file and revision it was moved from.
						return conf.getVersion(Tuple.of(fstat.movedFile, P4System.INSTANCE.formatVersion(fstat.movedRev)), child);
					}
					else
					{
						return resolveBaseVersion(conf, conn, changeId, client, fstat, false, child);
					}
				}

				@Override
				protected P4Version onIntegrate() throws ScmCommunicationException
				{
					if( isPending )
					{
						// A pending integrate is based on the head revision of the same depot
						// file.
						return conf.getVersion(Tuple.of(fstat.depotFile, P4System.INSTANCE.formatVersion(fstat.headRev)), child);
					}
					else
					{
						return getBaseVersion(conf, conn, fstat, versionSpec, child);
					}
				}
			});
		}
		monitor.done();
		return baseVersion;
	}

	private static P4Version getBaseVersion( P4ClientConf conf, IP4Conn conn, P4Fstat fstat, String versionSpec,
			IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// The entry at index 1 is taken as the predecessor; with fewer than two entries there is
		// none, and null is returned.
		List<P4FileLog> log = conn.fileLog(2, fstat.depotFile + versionSpec);
		P4Version previous = null;
		if( log.size() > 1 )
		{
			P4FileLog fileLog = log.get(1);
			// The filelog revision goes through formatVersion, unlike the integration and resolve
			// revisions below, which are passed as they are.
			previous = conf.getVersion(Tuple.of(fileLog.depotFile, P4System.INSTANCE.formatVersion(fileLog.rev)), monitor);
		}
		return previous;
	}

	/**
	 * Folds seven actions into four handlers: add and branch count as additions, and edit, delete
	 * and move-delete count as changes. Move-add counts as a move, and integrate is handled on its
	 * own. An unknown action yields no base.
	 */
	private abstract static class BaseVersionResolver implements P4Fstat.IP4FstatActionVisitor<P4Version>
	{
		protected abstract P4Version onAdd() throws ScmCommunicationException;

		protected abstract P4Version onMove() throws ScmCommunicationException;

		protected abstract P4Version onChange() throws ScmCommunicationException;

		protected abstract P4Version onIntegrate() throws ScmCommunicationException;

		@Override
		public P4Version visitAdd() throws ScmCommunicationException
		{
			return onAdd();
		}

		@Override
		public P4Version visitBranch() throws ScmCommunicationException
		{
			return onAdd();
		}

		@Override
		public P4Version visitMoveDelete() throws ScmCommunicationException
		{
			return onChange();
		}

		@Override
		public P4Version visitEdit() throws ScmCommunicationException
		{
			return onChange();
		}

		@Override
		public P4Version visitDelete() throws ScmCommunicationException
		{
			return onChange();
		}

		@Override
		public P4Version visitMoveAdd() throws ScmCommunicationException
		{
			return onMove();
		}

		@Override
		public P4Version visitIntegrate() throws ScmCommunicationException
		{
			return onIntegrate();
		}

		@Override
		public P4Version visitUnknown() throws ScmCommunicationException
		{
			return null;
		}
	}

	private static P4Version resolveBaseVersion( P4ClientConf conf, IP4Conn conn, String changeId, String client, P4Fstat fstat,
			boolean isPending, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		P4Version baseVersion = null;

		P4FileLog log = null;
		if( !isPending )
		{
			// Only submitted files consult the filelog at "@changeId", so pending files go
			// straight to the resolve records.
			log = SmartBearUtils.getFirstObject(conn.fileLog(1, fstat.depotFile + "@" + changeId));
		}
		if( log != null && !SmartBearUtils.isEmpty(log.integs) )
		{
			baseVersion = getBaseFromIntegrations(conf, log, monitor);
		}
		else if( fstat.resolved != null )
		{
			baseVersion = getResolvedBase(conf, conn, client, fstat, monitor);
		}
		return baseVersion;
	}

	private static P4Version getBaseFromIntegrations( P4ClientConf conf, P4FileLog log, IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		P4Version baseVersion;
		final String how;
		if( P4Fstat.Action.MOVE_ADD == log.action )
		{
			how = "moved from";
		}
		else
		{
			how = "add from";
		}
		// A single integration record is used whatever its how field says. With several, the first
		// whose how equals "moved from" (for a move-add) or "add from" (otherwise) is used, and no
		// match gives null.
		if( log.integs.size() == 1 )
		{
			P4FileLog.Integration integration = log.integs.get(0);
			baseVersion = conf.getVersion(Tuple.of(integration.file, integration.erev), monitor);
		}
		else
		{
			baseVersion = null;
			for( P4FileLog.Integration integration : log.integs )
				if( how.equals(integration.how) )
				{
					baseVersion = conf.getVersion(Tuple.of(integration.file, integration.erev), monitor);
					break;
				}
		}
		return baseVersion;
	}

	/**
	 * Uses the same selection rule over the client file's resolve records: a single record wins
	 * regardless of how, otherwise the first "add from". An empty list or no match returns null.
	 */
	public static P4Version getResolvedBase( P4ClientConf conf, IP4Conn conn, String client, P4Fstat fstat,
			IProgressMonitor monitor ) throws ScmCommunicationException
	{
		P4Version resolvedBase = null;
		List<P4ResolvedFile> resolves = conn.resolved(client, fstat.clientFile);
		if( resolves.size() == 1 )
		{
			P4ResolvedFile resolve = resolves.get(0);
			resolvedBase = conf.getVersion(Tuple.of(resolve.fromFile, resolve.endFromRev), monitor);
		}
		else
		{
			for( P4ResolvedFile resolve : resolves )
			{
				if( "add from".equals(resolve.how) )
				{
					resolvedBase = conf.getVersion(Tuple.of(resolve.fromFile, resolve.endFromRev), monitor);
					break;
				}
			}
		}
		return resolvedBase;
	}
}
