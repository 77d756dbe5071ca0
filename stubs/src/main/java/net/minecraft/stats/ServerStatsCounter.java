// Stand-in for the host's per-player statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** m_13015_: getValue, 0 when never counted. */
    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** m_12297_: increment. */
    public void m_12297_(Stat<?> stat, int by) {
        values.merge(stat, by, Integer::sum);
    }
}
