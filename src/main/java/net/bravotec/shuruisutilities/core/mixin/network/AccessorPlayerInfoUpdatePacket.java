package net.bravotec.shuruisutilities.core.mixin.network;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

/**
 * Write access to the entries of a tab-list update packet. The packet builds its entries from
 * ServerPlayers only; players on other shards are not ServerPlayers here, so their entries are set
 * through this view of the packet, which the packet class takes on at load.
 */
public interface AccessorPlayerInfoUpdatePacket {

    void su$setEntries(List<ClientboundPlayerInfoUpdatePacket.Entry> entries);
}
