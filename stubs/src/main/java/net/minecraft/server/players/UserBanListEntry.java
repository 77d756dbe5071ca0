// Stand-in for the host's ban of a player profile.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public class UserBanListEntry extends BanListEntry<GameProfile> {
    public UserBanListEntry(@Nullable GameProfile user, @Nullable Date created, @Nullable String source, @Nullable Date expires, @Nullable String reason) {
        super(user, created, source, expires, reason);
    }

    UserBanListEntry(JsonObject json) {
        super(ProfileJson.read(json), json);
    }

    @Override
    protected void serialize(JsonObject out) {
        if (getUser() != null) ProfileJson.write(getUser(), out);
        super.serialize(out);
    }
}
