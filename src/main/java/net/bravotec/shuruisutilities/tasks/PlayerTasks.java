package net.bravotec.shuruisutilities.tasks;

import java.time.ZoneId;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Gateway for one player's task boards. Stores per-player NBT in the player's persistent data
 * ({@code PlayerPersisted.su_tasks}).
 */
public final class PlayerTasks {

    private static final String KEY = "su_tasks";

    private PlayerTasks() {}

    /** The player's {@code PlayerPersisted} bag, created on demand. */
    private static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        // Creates the bag on first access, so even a read leaves it in the player's data.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /** All three period boards, created empty for any period never opened before. */
    public static Map<TaskPeriod, PlayerTaskBoard> load(Player player) {
        Map<TaskPeriod, PlayerTaskBoard> boards = new EnumMap<>(TaskPeriod.class);
        CompoundTag store = persisted(player).m_128469_(KEY);
        for (TaskPeriod period : TaskPeriod.values()) {
            // A period with no stored board gets a new empty one, which is written only when
            // save() is called.
            PlayerTaskBoard board = store.m_128441_(period.key)
                    ? PlayerTaskBoard.load(store.m_128469_(period.key))
                    : new PlayerTaskBoard(period);
            boards.put(period, board);
        }
        return boards;
    }

    /** Loads just one board. */
    public static PlayerTaskBoard board(Player player, TaskPeriod period) {
        CompoundTag store = persisted(player).m_128469_(KEY);
        // Each call builds a new board from NBT. Changes to it persist only through save().
        return store.m_128441_(period.key)
                ? PlayerTaskBoard.load(store.m_128469_(period.key))
                : new PlayerTaskBoard(period);
    }

    /** Persists one board back, leaving the other periods untouched. */
    public static void save(Player player, PlayerTaskBoard board) {
        CompoundTag root = persisted(player);
        CompoundTag store = root.m_128469_(KEY);
        store.m_128365_(board.period.key, board.save());
        // Putting the store back under KEY keeps it attached to the bag on the first save as well.
        root.m_128365_(KEY, store);
    }

    /**
     * Rolls fresh tasks into every empty or expired slot across all three periods for {@code player}.
     * Boards are created on demand, so this is also what seeds a brand-new player. Returns true if
     * anything changed.
     */
    public static boolean refreshAll(Player player, ZoneId zone, Random random) {
        boolean changed = false;
        for (TaskPeriod period : TaskPeriod.values()) {
            PlayerTaskBoard board = board(player, period);
            // Each period uses its own stamp. Only boards that changed are written back.
            if (board.refresh(period.stamp(zone), random)) {
                save(player, board);
                changed = true;
            }
        }
        return changed;
    }
}
