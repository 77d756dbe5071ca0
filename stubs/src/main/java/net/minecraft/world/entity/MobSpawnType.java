// Stand-in for the host's reasons a mob came to be.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    SPAWNER,
    COMMAND,
    EVENT
}
