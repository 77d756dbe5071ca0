// Stand-in for the host's entry of a JSON user list (ops, bans, whitelist).
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import org.jetbrains.annotations.Nullable;

public abstract class StoredUserEntry<T> {
    @Nullable
    private final T user;

    protected StoredUserEntry(@Nullable T user) {
        this.user = user;
    }

    @Nullable
    public T getUser() {
        return user;
    }

    /** Writes this entry's fields into its JSON object. */
    protected abstract void serialize(JsonObject out);

    /** Whether the entry no longer counts (a ban that has run out). */
    boolean hasExpired() {
        return false;
    }
}
