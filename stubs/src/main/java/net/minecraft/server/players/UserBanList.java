// Stand-in for the host's banned-players.json.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.File;

public class UserBanList extends StoredUserList<GameProfile, UserBanListEntry> {
    public UserBanList(File file) {
        super(file);
    }

    @Override
    protected String getKeyForUser(GameProfile user) {
        return user.getId().toString();
    }

    @Override
    protected UserBanListEntry createEntry(JsonObject json) {
        return new UserBanListEntry(json);
    }

    /** m_11406_: isBanned. */
    public boolean m_11406_(GameProfile profile) {
        return contains(profile);
    }
}
