// Stand-in for the host's whitelist.json.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.File;

public class UserWhiteList extends StoredUserList<GameProfile, UserWhiteListEntry> {
    public UserWhiteList(File file) {
        super(file);
    }

    @Override
    protected String getKeyForUser(GameProfile user) {
        return user.getId().toString();
    }

    @Override
    protected UserWhiteListEntry createEntry(JsonObject json) {
        // Unreadable profile gives null, not the host's entry holding no user.
        GameProfile p = ProfileJson.read(json);
        return p == null ? null : new UserWhiteListEntry(p);
    }

    /** Whether a profile is on the list. */
    public boolean isWhiteListed(GameProfile profile) {
        return contains(profile);
    }
}
