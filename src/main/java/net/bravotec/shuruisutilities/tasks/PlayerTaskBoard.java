package net.bravotec.shuruisutilities.tasks;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One player's three slots for a single period. Pure logic plus NBT; the manager adds persistence
 * and UI concerns. {@link #refresh} keeps empty and expired slots rolled with fresh distinct tasks.
 */
public class PlayerTaskBoard {

    public final TaskPeriod period;

    /** Always exactly three slots in a stable order. */
    public final TaskSlot[] slots = new TaskSlot[3];

    public PlayerTaskBoard(TaskPeriod period) {
        // A null period becomes DAILY, so save() always has a period key to write.
        this.period = period == null ? TaskPeriod.DAILY : period;
        for (int i = 0; i < slots.length; i++) slots[i] = new TaskSlot();
    }

    // -- queries --------------------------------------------------------------

    /** Index of the single ACTIVE slot, or -1 if none is being worked on. */
    public int activeIndex() {
        for (int i = 0; i < slots.length; i++) if (slots[i].state == TaskSlot.State.ACTIVE) return i;
        return -1;
    }

    public boolean hasActive() {
        return activeIndex() >= 0;
    }

    private boolean valid(int index) {
        return index >= 0 && index < slots.length;
    }

    // -- refresh --------------------------------------------------------------

    /**
     * Rolls every empty or expired slot a new task, excluding the ids the other slots already hold
     * so no two slots duplicate. Returns true if anything changed.
     */
    public boolean refresh(long stamp, Random random) {
        boolean changed = false;
        for (int i = 0; i < slots.length; i++) {
            TaskSlot slot = slots[i];
            // An offered or active task since removed from the pool can be neither taken nor held:
            // the slot is emptied, to be rolled anew. A finished one stays to be claimed.
            if ((slot.state == TaskSlot.State.OFFERED || slot.state == TaskSlot.State.ACTIVE)
                    && !slot.isEmpty() && TaskPool.get(slot.defId) == null) {
                slot.fill("", stamp);
                changed = true;
            }
            // The fill runs only for an expired or empty slot. Each fill sees the slots already
            // changed earlier in this loop, so the three picks stay distinct.
            if ((slot.expiredBy(stamp) || slot.isEmpty()) && fill(i, stamp, random)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Rolls {@code index} fresh, excluding every task the other slots currently hold so no two slots
     * ever duplicate.
     */
    private boolean fill(int index, long stamp, Random random) {
        TaskDef def = TaskPool.roll(period, occupiedIds(index), random);
        // With nothing rollable, the slot keeps its old task and state, and refresh reports no
        // change for it.
        if (def == null) return false;
        slots[index].fill(def.id, stamp);
        return true;
    }

    /** Definition ids currently held by every slot except {@code ignoreIndex}. */
    private Set<String> occupiedIds(int ignoreIndex) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < slots.length; i++) {
            // Empty slots add nothing. The slot being filled is skipped, so its own current task
            // can come up again.
            if (i == ignoreIndex || slots[i].isEmpty()) continue;
            out.add(slots[i].defId);
        }
        return out;
    }

    // -- actions --------------------------------------------------------------

    /** Makes the slot the active one. Refuses (returns false) if any slot is already active. */
    public boolean accept(int index) {
        if (!valid(index) || slots[index].state != TaskSlot.State.OFFERED || slots[index].isEmpty()) return false;
        // At most one slot per board is ever ACTIVE.
        if (hasActive()) return false;
        slots[index].state = TaskSlot.State.ACTIVE;
        // Progress starts from zero on accept. Abandon also zeroes it, so abandoned work is lost.
        slots[index].progress = 0;
        return true;
    }

    /** Puts an active slot back to offered so the player can work elsewhere. */
    public boolean abandon(int index) {
        if (!valid(index) || slots[index].state != TaskSlot.State.ACTIVE) return false;
        slots[index].state = TaskSlot.State.OFFERED;
        slots[index].progress = 0;
        return true;
    }

    /**
     * Rerolls a slot for a fresh task. The caller charges {@link TaskPool#rerollCost} first and only
     * calls this when the cost was paid.
     */
    public boolean reroll(int index, long stamp, Random random) {
        if (!valid(index) || !slots[index].canReroll()) return false;
        return fill(index, stamp, random);
    }

    /**
     * Marks a completed slot claimed and, if it was rolled in an earlier period, rolls a fresh task
     * into it. Returns true only when a new roll was attempted.
     */
    public boolean claim(int index, long stamp, Random random) {
        if (!valid(index) || slots[index].state != TaskSlot.State.COMPLETE) return false;
        slots[index].state = TaskSlot.State.CLAIMED;
        // A task rolled in the current period stays CLAIMED here. Only one rolled in an earlier
        // period is replaced. The return value reports the attempt, even when fill found nothing.
        if (slots[index].rolledStamp != stamp) {
            fill(index, stamp, random);
            return true;
        }
        return false;
    }

    // -- persistence ----------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Period", period.key);
        ListTag list = new ListTag();
        for (TaskSlot s : slots) list.add(s.save());
        t.m_128365_("Slots", list);
        return t;
    }

    public static PlayerTaskBoard load(CompoundTag t) {
        PlayerTaskBoard b = new PlayerTaskBoard(TaskPeriod.byKey(t.m_128461_("Period")));
        ListTag list = t.m_128437_("Slots", 10);
        // Missing saved entries keep the fresh empty slots and extra entries are ignored, so the
        // board always has exactly three slots.
        for (int i = 0; i < b.slots.length && i < list.size(); i++) b.slots[i] = TaskSlot.load(list.m_128728_(i));
        return b;
    }
}
