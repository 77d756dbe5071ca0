package net.bravotec.dev.sdu.buff;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

/**
 * Buffs from SDU tokens, kept in the player's persistent data: one list per {@link Category}, each
 * entry a fraction ({@code value}, 0.25 = +25%) and the wall-clock end in millis ({@code until}).
 * Buffs of one category do not add up: the strongest one still running counts.
 */
public final class TokenBuffStore {

    /** What a buff raises. */
    public enum Category {
        /** Training points gained. */
        TP("sdu_token_buff_tp"),
        /** DragonMineZ stats. */
        STAT("sdu_token_buff_stat");

        public final String nbtKey;

        Category(String nbtKey) {
            this.nbtKey = nbtKey;
        }
    }

    private TokenBuffStore() {
    }

    /** The strongest buff of the category that has not run out, 0 with none. */
    public static double strongestActive(Player player, Category category) {
        double best = 0.0;
        long now = System.currentTimeMillis();
        for (CompoundTag buff : buffs(player, category)) {
            if (buff.m_128454_("until") > now) best = Math.max(best, buff.m_128459_("value"));
        }
        return best;
    }

    /** Millis until the strongest running buff of the category ends, 0 with none. */
    public static long remainingMillis(Player player, Category category) {
        double best = strongestActive(player, category);
        long now = System.currentTimeMillis();
        long until = 0;
        for (CompoundTag buff : buffs(player, category)) {
            if (buff.m_128454_("until") > now && buff.m_128459_("value") >= best) {
                until = Math.max(until, buff.m_128454_("until"));
            }
        }
        return best <= 0.0 ? 0 : until - now;
    }

    private static java.util.List<CompoundTag> buffs(Player player, Category category) {
        ListTag list = player.getPersistentData().m_128437_(category.nbtKey, 10);
        java.util.List<CompoundTag> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i));
        return out;
    }
}
