/*
 * Marks a place in the world that belongs to one Rift, named by the rift id it holds. A
 * server-side player who uses it is handed to RiftManager.tryEnter. The id is written to the
 * entity's tag under "RiftId" and read back from it, so it is kept across saves.
 */
package net.bravotec.dev.shuruis_raid_bosses.entity;

import net.bravotec.dev.shuruis_raid_bosses.rift.RiftManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The tear a Rift opens in the world; a player steps in by using it. */
public class DimensionalTear extends Entity {

    /**
     * Stays empty until setRiftId is called.
     */
    private String riftId = "";

    public DimensionalTear(EntityType<? extends DimensionalTear> type, Level level) {
        super(type, level);
    }

    public void setRiftId(String riftId) {
        this.riftId = riftId;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        RiftManager manager = RiftManager.get();
        // On the client the player is not a ServerPlayer, so this passes. It also passes while
        // RiftManager.get() returns null.
        if (!(player instanceof ServerPlayer sp) || manager == null) return InteractionResult.PASS;
        manager.tryEnter(sp, this);
        // SUCCESS is returned whatever tryEnter decides.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("RiftId", riftId);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Reads the same key that the save method writes above.
        riftId = tag.m_128461_("RiftId");
    }
}
