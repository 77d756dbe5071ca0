package net.bravotec.shuruisutilities.shard;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.util.FakePlayer;
import net.bravotec.shuruisutilities.api.UserIdent;

/**
 * Stands in for a player of another server while a command they forwarded runs here: it carries
 * their profile, so the command acts as them, and keeps what the command tells them, so the output
 * can be sent back to the server they are on.
 */
public class ForwardedCommandSender extends FakePlayer {

    private final List<Component> captured = new ArrayList<>();

    /** {@code ident} is the sender the destination has already checked the command's nodes against. */
    public ForwardedCommandSender(ServerLevel level, GameProfile profile, UserIdent ident) {
        super(level, profile);
    }

    @Override
    public void m_213846_(Component message) {
        captured.add(message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (!actionBar) captured.add(message);
    }

    /** What the command said to the sender, in order. */
    public List<Component> captured() {
        return captured;
    }
}
