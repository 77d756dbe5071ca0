package net.bravotec.shuruisutilities.tasks;

import net.minecraft.nbt.CompoundTag;

/** One of a board's three slots: the task offered in it, its state and progress. */
public class TaskSlot {

    public enum State { OFFERED, ACTIVE, COMPLETE, CLAIMED }

    public State state = State.OFFERED;
    public int progress;
    public String defId = "";
    /** The period stamp the task was rolled under. */
    public long rolledStamp;

    public boolean isEmpty() { return defId == null || defId.isEmpty(); }

    /** Rolled in an earlier period. */
    public boolean expiredBy(long stamp) { return !isEmpty() && rolledStamp != stamp; }

    /** Only an offer that is not being worked on may be swapped. */
    public boolean canReroll() { return !isEmpty() && state == State.OFFERED; }

    public void fill(String defId, long stamp) {
        this.defId = defId;
        this.rolledStamp = stamp;
        this.state = State.OFFERED;
        this.progress = 0;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("State", state.name());
        t.m_128405_("Progress", progress);
        t.m_128359_("Def", defId == null ? "" : defId);
        t.m_128356_("Stamp", rolledStamp);
        return t;
    }

    /** An unknown state reads as OFFERED. */
    public static TaskSlot load(CompoundTag t) {
        TaskSlot s = new TaskSlot();
        try {
            s.state = State.valueOf(t.m_128461_("State"));
        } catch (IllegalArgumentException e) {
            s.state = State.OFFERED;
        }
        s.progress = t.m_128451_("Progress");
        s.defId = t.m_128461_("Def");
        s.rolledStamp = t.m_128454_("Stamp");
        return s;
    }
}
