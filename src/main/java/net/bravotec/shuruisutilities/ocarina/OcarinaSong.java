package net.bravotec.shuruisutilities.ocarina;

/** The songs of the Ocarina: Minor Healing mends allies, Valour buffs them, Discord weakens enemies. */
public enum OcarinaSong {
    MENDING,
    VALOUR,
    DISCORD
}
