/*
 * Carries one crate reel from server to client: a block position, the candidate stacks, the
 * winning stack and a tick count. encode writes the fields in a fixed order and decode reads them
 * back in that same order, so the two methods must always change together.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Server to client: the crate reel to play at a crate, its candidate items, the winner and the reel length. */
public final class CrateRollPacket {

    private final BlockPos pos;
    private final List<ItemStack> candidates;
    private final ItemStack winner;
    private final int ticks;

    public CrateRollPacket(BlockPos pos, List<ItemStack> candidates, ItemStack winner, int ticks) {
        this.pos = pos;
        this.candidates = candidates;
        this.winner = winner;
        this.ticks = ticks;
    }

    static void encode(CrateRollPacket msg, FriendlyByteBuf buf) {
        buf.writeBlockPos(msg.pos);
        // The count goes first so decode knows how many stacks to read; an empty list writes 0 and
        // decodes to an empty list.
        buf.writeVarInt(msg.candidates.size());
        for (ItemStack s : msg.candidates) buf.writeItem(s);
        buf.writeItem(msg.winner);
        buf.writeVarInt(msg.ticks);
    }

    static CrateRollPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int n = buf.readVarInt();
        List<ItemStack> candidates = new ArrayList<>();
        for (int i = 0; i < n; i++) candidates.add(buf.readItem());
        // Java evaluates arguments left to right, so the winner is read before the tick count,
        // matching encode's order.
        return new CrateRollPacket(pos, candidates, buf.readItem(), buf.readVarInt());
    }

}
