// Stand-in for the host's local difficulty, handed to a mob when it first appears; the stand-in's levels run at normal difficulty.
package net.minecraft.world;

public class DifficultyInstance {
}
