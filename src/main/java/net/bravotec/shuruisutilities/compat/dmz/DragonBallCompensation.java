package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.dragonminez.common.wish.wishes.TPSWish;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.bravotec.shuruisutilities.audit.AuditLog;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * One shot rescatter confiscation: removes every dragon ball stack from a
 * player's inventory and ender chest and compensates with training points.
 *
 * <p>Compensation contract: <b>exactly one TP lump per (player, ball set)</b>
 * per confiscation, amount = that set's TP wish value, fallback 5000 when the
 * wish is absent or unreadable. Never per ball.
 */
public final class DragonBallCompensation {

    /** Fallback TP amount when a set has no readable TP wish. */
    public static final int FALLBACK_TPS = 5000;

    /** Resolved once via reflection. */
    private static Field tpsAmountField;
    /**
     * Set true before the reflective lookup, so a failed lookup is never retried; the field then
     * stays null and every read falls back.
     */
    private static boolean tpsFieldResolved;

    private DragonBallCompensation() {
    }

    /**
     * Strips every dragon ball stack from the player's inventory and ender
     * chest and grants compensation training points -- exactly once per ball
     * set that lost any balls.
     *
     * @return the number of balls removed (0 = nothing to do)
     */
    public static int processPlayer(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        // Per-set totals in first-seen order (inventory, then ender chest). For example, stacks of
        // 3 and 4 from set "x" become x=7, paid once.
        Map<String, Integer> perSet = new LinkedHashMap<>();
        int removed = 0;
        // Inventory is swept before the ender chest; both feed the same per-set map.
        removed += sweep(player, player.m_150109_(), perSet);
        removed += sweep(player, player.m_36327_(), perSet);
        if (removed == 0) {
            return 0; // no ball stacks -> no compensation, no audit noise
        }
        // One grant per set regardless of count: 7 balls of one set earn one payment of that set's
        // amount.
        for (Map.Entry<String, Integer> e : perSet.entrySet()) {
            String set = e.getKey();
            int count = e.getValue();
            int amount = tpsAmountForSet(set);
            // Grant failures are logged inside grantTrainingPoints, so the audit line below is
            // written either way.
            grantTrainingPoints(player, set, amount);
            AuditLog.log("dragonball one-shot confiscation: took {} '{}' ball(s) from {} at {},"
                            + " compensated {} training point(s) (once per set).",
                    count, set, AuditLog.name(player), AuditLog.where(player), amount);
        }
        // Counts balls (summed stack sizes), not stacks or sets.
        return removed;
    }

    private static int sweep(ServerPlayer player, Container container, Map<String, Integer> perSet) {
        if (container == null) {
            return 0;
        }
        int removed = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            String set = ballSetOf(stack);
            if (set == null) {
                continue;
            }
            AuditLog.log("dragonball one-shot confiscation: removing {} from {}'s inventory (set '{}').",
                    AuditLog.describe(stack), AuditLog.name(player), set);
            // The stack size is read before the slot is emptied.
            perSet.merge(set, stack.m_41613_(), Integer::sum);
            removed += stack.m_41613_();
            container.m_6836_(i, ItemStack.f_41583_);
        }
        // The container is flagged changed only when something was removed.
        if (removed > 0) {
            container.m_6596_();
        }
        return removed;
    }

    /**
     * The ball set a stack belongs to, or null when it is not a dragon ball.
     */
    private static String ballSetOf(ItemStack stack) {
        try {
            // Non-block items map to a block that is not a DragonBallBlock. Any exception counts
            // as "not a ball", so that stack is kept.
            Block block = Block.m_49814_(stack.m_41720_());
            if (!(block instanceof DragonBallBlock db)) {
                return null;
            }
            return db.getBallSetId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The set's TP wish amount, or {@link #FALLBACK_TPS} when the set has no
     * readable TP wish. The fallback is always logged.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int tpsAmountForSet(String setId) {
        try {
            String wishScreenId = wishScreenIdForSet(setId);
            if (wishScreenId != null) {
                // Wishes are looked up by the dragon's wish screen id, not by set id.
                List<Wish> wishes = (List) WishManager.getAllWishes().get(wishScreenId);
                if (wishes != null) {
                    for (Wish wish : wishes) {
                        // Only "tps" wishes count. The first with a positive amount wins; zero,
                        // negative or unreadable amounts move on to the next wish.
                        if (wish == null || !"tps".equals(wish.getType())) {
                            continue;
                        }
                        Integer amount = readTpsAmount(wish);
                        if (amount != null && amount > 0) {
                            return amount;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read the TP wish amount for set '{}';"
                    + " paying the fallback {}. Cause: {}", setId, FALLBACK_TPS, t.toString());
        }
        // Reached after the warning above too, so a failed read logs both lines.
        LoggingHandler.sulog.info("[shard] Set '{}' has no readable TP wish; compensating the"
                + " fallback {} training point(s) per affected player.", setId, FALLBACK_TPS);
        return FALLBACK_TPS;
    }

    /** Wish screen id of the first dragon that supports the set, or null. */
    private static String wishScreenIdForSet(String setId) {
        if (setId == null) {
            return null;
        }
        // When several dragons support the set, the first in getDragons order decides.
        for (DragonDefinition def : DragonBallDefinitions.getDragons()) {
            if (def != null && def.supportsBallSet(setId)) {
                return def.getWishScreenId();
            }
        }
        return null;
    }

    private static Integer readTpsAmount(Wish wish) {
        try {
            // Lookup happens on first use only.
            if (!tpsFieldResolved) {
                tpsFieldResolved = true;
                Field f = TPSWish.class.getDeclaredField("amount");
                f.setAccessible(true);
                tpsAmountField = f;
            }
            // A wish typed "tps" that is not a TPSWish yields null, and the search continues.
            if (tpsAmountField == null || !(wish instanceof TPSWish)) {
                return null;
            }
            return tpsAmountField.getInt(wish);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void grantTrainingPoints(ServerPlayer player, String setId, int amount) {
        try {
            // Keys derive from the set id, e.g. set "x" gives "wish.x.confiscation.tps.name".
            new TPSWish("wish." + setId + ".confiscation.tps.name",
                    "wish." + setId + ".confiscation.tps.desc", amount).grant(player);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not grant {} confiscation training point(s) to {} for set '{}': {}",
                    amount, AuditLog.name(player), setId, t.toString());
        }
    }
}
