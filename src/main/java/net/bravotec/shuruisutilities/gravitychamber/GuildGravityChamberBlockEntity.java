package net.bravotec.shuruisutilities.gravitychamber;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A placed gravity chamber: the guild that owns it, its gravity setting and the room around the
 * block that counts as inside.
 */
public class GuildGravityChamberBlockEntity extends BlockEntity {
    /** Blocks from the chamber block, each way, that count as inside. */
    static final int RADIUS = 8;
    static final int MAX_GRAVITY = 10;

    private String ownerGuildId = "";
    private int gravity = 1;

    public GuildGravityChamberBlockEntity(BlockPos pos, BlockState state) {
        super(GuildGravityChamberBlock.type(), pos, state);
    }

    /** Null or empty: nobody's chamber. */
    public String getOwnerGuildId() { return ownerGuildId; }

    void setOwnerGuildId(String id) { ownerGuildId = id == null ? "" : id; m_6596_(); }

    int getGravity() { return gravity; }

    void setGravity(int g) { gravity = Math.max(1, Math.min(MAX_GRAVITY, g)); m_6596_(); }

    @Override
    public void m_142466_(CompoundTag tag) {
        setOwnerGuildId(tag.m_128461_("OwnerGuild"));
        setGravity(tag.m_128451_("Gravity"));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        tag.m_128359_("OwnerGuild", ownerGuildId);
        tag.m_128405_("Gravity", gravity);
    }

    public boolean contains(Vec3 p) {
        return Math.abs(p.f_82479_ - (f_58858_.m_123341_() + 0.5)) <= RADIUS
                && Math.abs(p.f_82480_ - f_58858_.m_123342_()) <= RADIUS
                && Math.abs(p.f_82481_ - (f_58858_.m_123343_() + 0.5)) <= RADIUS;
    }
}
