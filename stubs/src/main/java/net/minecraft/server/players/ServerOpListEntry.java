// Stand-in for the host's operator entry: a profile and its permission level.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class ServerOpListEntry extends StoredUserEntry<GameProfile> {
    private final int level;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        super(user);
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    ServerOpListEntry(JsonObject json) {
        this(ProfileJson.read(json), json.has("level") ? json.get("level").getAsInt() : 0,
                json.has("bypassesPlayerLimit") && json.get("bypassesPlayerLimit").getAsBoolean());
    }

    /** m_11644_: getLevel. */
    public int m_11644_() {
        return level;
    }

    @Override
    protected void serialize(JsonObject out) {
        if (getUser() != null) ProfileJson.write(getUser(), out);
        // Level and limit flag are written even without a profile; the host writes nothing for
        // such an entry.
        out.addProperty("level", level);
        out.addProperty("bypassesPlayerLimit", bypassesPlayerLimit);
    }
}
