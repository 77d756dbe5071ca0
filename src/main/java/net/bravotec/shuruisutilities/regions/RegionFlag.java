/*
 * Keeps the region flags as one table of key and label pairs, which all() turns into Flag records
 * in display order and exists() scans for a key. A second list, STATE, holds the seven keys that
 * take allow or deny, and isState() checks only that list.
 */
package net.bravotec.shuruisutilities.regions;

import java.util.ArrayList;
import java.util.List;

/**
 * The region flags. State flags take allow or deny; the others hold text (messages, numbers,
 * command lists, a game mode). {@link RegionEventHandler} enforces build, interact and pvp;
 * {@link RegionResidencyHandler} the rest.
 */
public final class RegionFlag {
    private RegionFlag() {}

    /** {key, label}, in display order. */
    public static final String[][] ALL = {
            {"build", "Build and break"},
            {"interact", "Use blocks"},
            {"pvp", "Player combat"},
            {"entry", "Entry"},
            {"exit", "Exit"},
            {"notify-enter", "Notify ops on entry"},
            {"notify-leave", "Notify ops on exit"},
            {"entry-deny-message", "Entry denied message"},
            {"exit-deny-message", "Exit denied message"},
            {"greeting", "Greeting"},
            {"greeting-title", "Greeting title"},
            {"farewell", "Farewell"},
            {"farewell-title", "Farewell title"},
            {"game-mode", "Game mode"},
            {"weather-lock", "Weather lock"},
            {"time-lock", "Time lock"},
            {"heal-amount", "Heal amount"},
            {"heal-delay", "Heal delay"},
            {"heal-min-health", "Heal min health"},
            {"heal-max-health", "Heal max health"},
            {"feed-amount", "Feed amount"},
            {"feed-delay", "Feed delay"},
            {"feed-min-hunger", "Feed min hunger"},
            {"feed-max-hunger", "Feed max hunger"},
            {"blocked-cmds", "Blocked commands"},
            {"allowed-cmds", "Allowed commands"},
    };

    /**
     * Each key here is also in ALL; a new allow/deny flag must go in both lists, since exists()
     * reads only ALL and isState() only this one.
     */
    private static final List<String> STATE = List.of("build", "interact", "pvp", "entry", "exit", "notify-enter", "notify-leave");

    public record Flag(String id, String label) {}

    /**
     * Builds a new list on each call, so a caller may change it without touching ALL; the first
     * entry becomes Flag("build", "Build and break").
     */
    public static List<Flag> all() {
        List<Flag> out = new ArrayList<>();
        for (String[] f : ALL) out.add(new Flag(f[0], f[1]));
        return out;
    }

    /**
     * Matches exactly and case-sensitively: "Build" is not found, and null gives false because
     * f[0].equals(null) is false.
     */
    public static boolean exists(String key) {
        for (String[] f : ALL) if (f[0].equals(key)) return true;
        return false;
    }

    /**
     * isState("pvp") is true; isState("heal-amount") and unknown keys give false.
     */
    public static boolean isState(String key) {
        return STATE.contains(key);
    }
}
