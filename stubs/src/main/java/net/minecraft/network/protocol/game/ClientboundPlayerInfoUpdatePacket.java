// Stand-in for the host's tab-list update packet; it takes on the suite's entries accessor, as the host's loader gives it.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.bravotec.shuruisutilities.core.mixin.network.AccessorPlayerInfoUpdatePacket;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener>, AccessorPlayerInfoUpdatePacket {
    private final EnumSet<Action> actions;
    private List<Entry> entries;

    /** Entries for these players as they are now. */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        this.entries = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Latency is fixed at 0 and the chat session is null here, where the game fills both
            // from the player's connection and chat session.
            entries.add(new Entry(p.m_20148_(), p.m_36316_(), true, 0, p.f_8941_.m_9290_(), p.m_5446_(), null));
        }
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public void su$setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public String toString() {
        return "actions=" + actions + " entries=" + entries;
    }

    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    /** One player's line in the tab list. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        @Nullable Component displayName, @Nullable Object chatSession) {
    }
}
