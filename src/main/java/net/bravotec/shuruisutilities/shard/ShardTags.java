package net.bravotec.shuruisutilities.shard;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The server tag shown after a player's name in the tab list, switched by shard.json's {@code serverTags}. */
public final class ShardTags {

    private ShardTags() {}

    public static boolean enabled() {
        return ShardSync.active() && ShardConfig.get().serverTags;
    }

    /** The name followed by the server in grey brackets, e.g. "Steve [smp]". */
    public static Component decorate(Component name, String serverId) {
        if (serverId == null || serverId.isBlank()) return name;
        return Component.m_237119_().m_7220_(name)
                .m_7220_(Component.m_237113_(" [" + serverId + "]").m_130940_(ChatFormatting.GRAY));
    }
}
