package net.bravotec.shuruisutilities.patreon;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Patreon reward grants: entries of {@code <SU dir>/patreon_grants.json}, each matching a player by
 * UUID or name with the reward keys they get. On a shard network the shared list replaces the file's.
 */
public final class PatreonGrants {

    /** One grant: {@code uuid} or {@code name} says who, {@code rewards} what. */
    public static class GrantEntry {
        public String uuid;
        public String name;
        public List<String> rewards = new ArrayList<>();
    }

    private static volatile List<GrantEntry> active;

    private PatreonGrants() {
    }

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "patreon_grants.json");
    }

    /** The grants written in this server's file; empty without one. */
    public static List<GrantEntry> fileGrants() {
        GrantEntry[] read = DataManager.load(GrantEntry[].class, file());
        return read == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(read));
    }

    /** Makes the network's shared list the one in force. */
    public static void applyShared(List<GrantEntry> shared) {
        active = List.copyOf(shared);
        LoggingHandler.sulog.info("[patreon] {} shared grant(s) in force", shared.size());
    }

    /** The grants in force: the shared list once one arrived, else the file's. */
    public static List<GrantEntry> grants() {
        List<GrantEntry> current = active;
        return current != null ? current : fileGrants();
    }
}
