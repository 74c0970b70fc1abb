/*
 * Static helpers for p4 -G records held as string maps: they gather list values spread over
 * numbered keys and turn fstat records into P4Fstat objects.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.util.List;
import java.util.Map;

public class P4CmdUtil {
    /**
     * Collects prefix0, prefix1 and so on in order, stopping at the first missing index; e.g.
     * resolveAction0 and resolveAction1 with no resolveAction2 give two entries, and a missing
     * prefix0 gives an empty list.
     */
    public static final List<String> slurpAll(String prefix, Map<String, String> map) {
        List<String> vals = Lists.newArrayList();
        for (int i = 0; map.containsKey(prefix + i); i++) {
            vals.add(map.get(prefix + i));
        }
        return vals;
    }

    /**
     * Reads two-level keys of the form prefix i,j; each outer index that has a ,0 key gets the
     * list of its values. E.g. keys rev0,0, rev0,1 and rev1,0 give {0: two values, 1: one value},
     * and the outer loop stops at the first i without an i,0 key.
     */
    public static final Map<Integer, List<String>> slurpSubLevel(String prefix, Map<String, String> map) {
        Map<Integer, List<String>> vals = Maps.newHashMap();
        for(int i = 0; map.containsKey(subLevelKey(prefix, i, 0)); i++) {
            List<String> sub = Lists.newArrayList();
            vals.put(i, sub);
            String key = "";
            for(int j = 0; map.containsKey(key = subLevelKey(prefix, i, j)); j++) {
                sub.add(map.get(key));
            }
        }
        return vals;
    }

    private static final String subLevelKey(String prefix, int i, int j) {
        return String.format("%s%d,%d", prefix, i, j);
    }

    public static final List<P4Fstat> parseFstat(List<Map<String, String>> maps) {
        List<P4Fstat> results = Lists.newArrayListWithCapacity(maps.size());
        for(Map<String, String> fstat : maps) {
            // Records that carry desc are skipped, so only per-file records become results and the
            // returned list can be shorter than the input.
            if (fstat.containsKey("desc")) continue;
            P4Fstat r = new P4Fstat();
            r.clientFile = fstat.get("clientFile");
            r.depotFile = fstat.get("depotFile");
            r.movedFile = fstat.get("movedFile");
            r.shelved = fstat.get("shelved");
            r.headAction = P4Fstat.Action.fromString(fstat.get("headAction"));
            r.headChange = fstat.get("headChange");
            r.headRev = fstat.get("headRev");
            r.headType = fstat.get("headType");
            r.movedRev = fstat.get("movedRev");
            r.haveRev = fstat.get("haveRev");
            r.action = P4Fstat.Action.fromString(fstat.get("action"));
            r.type = fstat.get("type");
            r.change = fstat.get("change");
            r.resolved = fstat.get("resolved");
            r.resolveActions = P4CmdUtil.slurpAll("resolveAction", fstat);
            results.add(r);
        }
        return results;
    }
}
