/*
 * Fetches revision histories with `p4 -G -x - filelog -m <n>`, feeding file specs through stdin
 * and keeping the parsed records. Each record holds one depot file with its revisions spread over
 * numbered keys. result unpacks every record into one P4FileLog per revision, together with that
 * revision's integration entries. The revisions of several files end up in one flat list, and
 * result needs handleStdOut to have run first.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.scm.impl.newp4.P4FileLog;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class P4FilelogCmd extends ConfigableCmd implements IScmStreamCmd<List<P4FileLog>> {
	private final String numRevisionsWanted;
	private final List<Pair<String, String>> specs;
	private List<Map<String, String>> maps;
	
	public P4FilelogCmd(String numRevisionsWanted, List<Pair<String, String>> specs) {
		this.numRevisionsWanted = numRevisionsWanted;
		this.specs = specs;
	}
	@Override
	public File getWorkingDirectory() {
		return null;
	}
	
	@Override
	public Map<String, String> getEnvironment() {
		return p4env;
	}

	@Override
	public List<String> getCommand() {
		return Arrays.asList(p4exe, "-G", "-x", "-", "filelog", "-m", numRevisionsWanted);
	}

	@Override
	public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
		this.maps = new P4DashGParser().parse(stdout);
	}

	@Override
	public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
		ScmCmds.throwIfNotEmpty(stderr);
	}

	@Override
	public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {
		PrintStream wrap = new PrintStream(stdin);
		for (Pair<String, String> spec : specs) {
			// Each line is the spec's A part followed directly by B when B is present:
			// ("//depot/a.c", "#3") writes //depot/a.c#3, and a null B writes only the A part.
			if (spec.getB() == null) {
				wrap.println(spec.getA());
			} else {
				wrap.println(spec.getA() + spec.getB());
			}
		}
		wrap.flush();
	}

	@Override
	public void handleExit(int exitCode) throws ScmCommunicationException {
		ScmCmds.throwIfNonZeroExitCode(exitCode);
	}

	@Override
	public List<P4FileLog> result() throws ScmCommunicationException {
		List<P4FileLog> results = Lists.newArrayListWithCapacity(maps.size());
		for (Map<String,String> log : maps) {
			// These lists are walked in lockstep, with revs driving the loop. Every other list
			// must have at least as many entries as revs, or next throws NoSuchElementException.
			Iterator<String> revs = P4CmdUtil.slurpAll("rev", log).iterator();
			Iterator<String> changes = P4CmdUtil.slurpAll("change", log).iterator();
			// Lists.transform gives a lazy view, so each action string is converted by
			// P4Fstat.Action.fromString only when the iterator reaches it.
			Iterator<P4Fstat.Action> actions = Lists.transform(P4CmdUtil.slurpAll("action", log), 
					new Function<String, P4Fstat.Action>() {
						@Override
						public P4Fstat.Action apply(String input) {
							return P4Fstat.Action.fromString(input);
						}
					}).iterator();
			Iterator<String> types = P4CmdUtil.slurpAll("type", log).iterator();
			Iterator<String> times = P4CmdUtil.slurpAll("time", log).iterator();
			Iterator<String> users = P4CmdUtil.slurpAll("user", log).iterator();
			Iterator<String> clients = P4CmdUtil.slurpAll("client", log).iterator();
			// These maps are looked up with the revision index i below. A revision gets
			// integrations only when erevs has an entry for its index.
			Map<Integer, List<String>> erevs = P4CmdUtil.slurpSubLevel("erev", log);
			Map<Integer, List<String>> files = P4CmdUtil.slurpSubLevel("file", log);
			Map<Integer, List<String>> hows = P4CmdUtil.slurpSubLevel("how", log);
			Map<Integer, List<String>> srevs = P4CmdUtil.slurpSubLevel("srev", log);
			String depotFile = log.get("depotFile");
			
			int i = 0;
			while (revs.hasNext()) {
				P4FileLog r = new P4FileLog();
				r.rev = revs.next();
				r.changeId = changes.next();
				r.action = actions.next();
				r.type = types.next();
				r.time = times.next();
				r.user = users.next();
				r.client = clients.next();
				// Every revision from one record shares that record's single depotFile.
				r.depotFile = depotFile;

				if (erevs.containsKey(i)) {
					r.integs = Lists.newArrayList();
					Iterator<String> _erevs, _srevs, _files, _hows;
					_erevs = erevs.get(i).iterator();
					// When erevs has index i, files, hows and srevs must have it too; otherwise
					// get returns null and the iterator() call fails. erevs decides how many
					// integrations are built.
					_files = files.get(i).iterator();
					_hows = hows.get(i).iterator();
					_srevs = srevs.get(i).iterator();
					while (_erevs.hasNext()) {
						P4FileLog.Integration integration = new P4FileLog.Integration();
						integration.erev = _erevs.next();
						integration.srev = _srevs.next();
						integration.file = _files.next();
						integration.how  = _hows.next();
						r.integs.add(integration);
					}
				}
				results.add(r);
				// i restarts at 0 for each record, because the index keys are counted per record.
				i++;
			}
		}
		return results;
	}
}
