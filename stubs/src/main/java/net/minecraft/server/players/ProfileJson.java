// Stand-in helper: the uuid/name pair the host's user lists store for a profile.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

final class ProfileJson {
    private ProfileJson() {
    }

    static void write(GameProfile p, JsonObject out) {
        out.addProperty("uuid", p.getId() == null ? "" : p.getId().toString());
        out.addProperty("name", p.getName());
    }

    @Nullable
    static GameProfile read(JsonObject in) {
        if (!in.has("uuid") || !in.has("name")) return null;
        try {
            return new GameProfile(UUID.fromString(in.get("uuid").getAsString()), in.get("name").getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
