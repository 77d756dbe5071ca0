package net.bravotec.shuruisutilities.guilds.raid.clone;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/**
 * Server to client: how a copied fighter (a raid clone, a sparring partner) looks, as the DMZ stats
 * of the player it copies; or, for a remove, that the entity's copied look is to be dropped.
 */
public class PacketCloneAppearance {

    /** 0 = appearance, 1 = remove. */
    public final byte action;
    public final int entityId;
    public final CompoundTag appearance;

    public PacketCloneAppearance(byte action, int entityId, CompoundTag appearance) {
        this.action = action;
        this.entityId = entityId;
        this.appearance = appearance;
    }

    public static PacketCloneAppearance remove(int entityId) {
        return new PacketCloneAppearance((byte) 1, entityId, new CompoundTag());
    }

    /** Puts the packet on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketCloneAppearance.class, PacketCloneAppearance::encode, PacketCloneAppearance::decode);
    }

    public static void encode(PacketCloneAppearance msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.writeInt(msg.entityId);
        buf.writeNbt(msg.appearance);
    }

    public static PacketCloneAppearance decode(FriendlyByteBuf buf) {
        return new PacketCloneAppearance(buf.readByte(), buf.readInt(), buf.readNbt());
    }
}
