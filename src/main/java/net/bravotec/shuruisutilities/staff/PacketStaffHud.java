package net.bravotec.shuruisutilities.staff;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/**
 * Server to client: the staff duty HUD (role, on duty since, the task held). Sent on login and
 * whenever the duty or the held task changes.
 */
public record PacketStaffHud(String role, boolean onDuty, long shiftStart, String task) {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketStaffHud.class, PacketStaffHud::encode, PacketStaffHud::decode);
    }

    public static void encode(PacketStaffHud msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.role);
        buf.writeBoolean(msg.onDuty);
        buf.writeLong(msg.shiftStart);
        buf.writeUtf(msg.task);
    }

    public static PacketStaffHud decode(FriendlyByteBuf buf) {
        return new PacketStaffHud(buf.readUtf(), buf.readBoolean(), buf.readLong(), buf.readUtf());
    }

    /** Sends the player's current duty state; a player off the roster gets an empty HUD. */
    public static void push(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        StaffRole role = StaffRoster.roleOf(id);
        StaffRoster.Record r = StaffRoster.record(id);
        StaffTask held = StaffTaskManager.acceptedBy(id);
        NetworkUtils.sendTo(new PacketStaffHud(role == null ? "" : role.display(),
                StaffRoster.isClockedIn(id), r == null ? 0 : r.shiftStart,
                held == null ? "" : held.title), player);
    }

    /** {@link #push} if the player is online here. */
    public static void pushTo(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (id == null || server == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) push(player);
    }
}
