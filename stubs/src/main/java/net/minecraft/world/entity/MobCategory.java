// Stand-in for the host's mob categories, the spawn groups an entity kind belongs to.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
