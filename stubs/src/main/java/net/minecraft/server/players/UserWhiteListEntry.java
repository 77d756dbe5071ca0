// Stand-in for the host's whitelist entry.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class UserWhiteListEntry extends StoredUserEntry<GameProfile> {
    public UserWhiteListEntry(GameProfile user) {
        super(user);
    }

    @Override
    protected void serialize(JsonObject out) {
        if (getUser() != null) ProfileJson.write(getUser(), out);
    }
}
