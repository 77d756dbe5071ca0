package net.bravotec.shuruisutilities.tasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** One task definition of the pool (tasks.json), with its goal and rewards. */
public class TaskDef {
    public String id = "";
    public String name = "";
    public TaskPeriod period = TaskPeriod.DAILY;
    /** Draw weight; 0 or below takes the task out of the draw. */
    public int weight = 1;
    public TaskGoal goal = TaskGoal.KILL_MOB;
    /** Entity or block id for goals that use one; blank = any. */
    public String target = "";
    public int amount = 1;
    public long rewardZeni;
    public int rewardTp;
    /** Run as the server on claim, {@code %player%} replaced by the player's name. */
    public List<String> rewardCommands = new ArrayList<>();

    /** Fills what a hand-edited file left out; returns this. */
    public TaskDef normalise() {
        if (name == null || name.isBlank()) name = id;
        if (period == null) period = TaskPeriod.DAILY;
        if (goal == null) goal = TaskGoal.KILL_MOB;
        if (target == null) target = "";
        if (amount < 1) amount = 1;
        if (rewardZeni < 0) rewardZeni = 0;
        if (rewardTp < 0) rewardTp = 0;
        if (rewardCommands == null) rewardCommands = new ArrayList<>();
        return this;
    }

    public CompoundTag toNbt() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("name", name);
        t.m_128359_("period", period.key);
        t.m_128405_("weight", weight);
        t.m_128359_("goal", goal.name());
        t.m_128359_("target", target);
        t.m_128405_("amount", amount);
        t.m_128356_("rewardZeni", rewardZeni);
        t.m_128405_("rewardTp", rewardTp);
        ListTag cmds = new ListTag();
        for (String c : rewardCommands) cmds.add(StringTag.m_129297_(c));
        t.m_128365_("rewardCommands", cmds);
        return t;
    }

    /** An unknown goal name throws, so a bad synced entry is refused as a whole. */
    public static TaskDef fromNbt(CompoundTag t) {
        TaskDef d = new TaskDef();
        d.id = t.m_128461_("id");
        d.name = t.m_128461_("name");
        d.period = TaskPeriod.byKey(t.m_128461_("period"));
        d.weight = t.m_128451_("weight");
        d.goal = TaskGoal.valueOf(t.m_128461_("goal"));
        d.target = t.m_128461_("target");
        d.amount = t.m_128451_("amount");
        d.rewardZeni = t.m_128454_("rewardZeni");
        d.rewardTp = t.m_128451_("rewardTp");
        ListTag cmds = t.m_128437_("rewardCommands", 8); // 8 = string tag type
        for (int i = 0; i < cmds.size(); i++) d.rewardCommands.add(cmds.m_128778_(i));
        return d.normalise();
    }
}
