// Stand-in for the host's AI goal; the stand-in runs no AI, goals are only listed.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
