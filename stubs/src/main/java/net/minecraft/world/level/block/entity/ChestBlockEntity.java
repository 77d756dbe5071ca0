// Stand-in for the host's chest (and barrel) contents: 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(27) {
        @Override
        public void m_6596_() {
            ChestBlockEntity.this.m_6596_();
        }
    };

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58918_, pos, state);
    }

    @Override
    public int m_6643_() {
        return items.m_6643_();
    }

    @Override
    public boolean m_7983_() {
        return items.m_7983_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.m_8020_(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int n) {
        return items.m_7407_(slot, n);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return items.m_8016_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.m_6836_(slot, stack);
    }

    /**
     * Only distance counts (8 blocks from the centre); the host also refuses once its level no
     * longer holds this block entity there.
     */
    @Override
    public boolean m_6542_(Player player) {
        return player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        items.m_6211_();
    }

    /**
     * Slots missing from the tag keep their items; the host's chest empties every slot first.
     */
    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.m_128728_(i);
            items.m_6836_(entry.m_128451_("Slot"), ItemStack.m_41712_(entry));
        }
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < items.m_6643_(); slot++) {
            if (items.m_8020_(slot).m_41619_()) continue;
            net.minecraft.nbt.CompoundTag entry = items.m_8020_(slot).m_41739_(new net.minecraft.nbt.CompoundTag());
            entry.m_128405_("Slot", slot);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
    }
}
