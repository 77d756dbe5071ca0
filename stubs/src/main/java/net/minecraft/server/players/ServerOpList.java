// Stand-in for the host's ops.json.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.File;

public class ServerOpList extends StoredUserList<GameProfile, ServerOpListEntry> {
    public ServerOpList(File file) {
        super(file);
    }

    @Override
    protected String getKeyForUser(GameProfile user) {
        return user.getId().toString();
    }

    @Override
    protected ServerOpListEntry createEntry(JsonObject json) {
        return new ServerOpListEntry(json);
    }
}
