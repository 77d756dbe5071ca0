// Stand-in for the host's marker of hostile mobs.
package net.minecraft.world.entity.monster;

/** Marks a mob that attacks players on sight. */
public interface Enemy {
}
