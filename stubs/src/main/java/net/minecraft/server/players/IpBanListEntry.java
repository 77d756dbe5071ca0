// Stand-in for the host's ban of an address.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public class IpBanListEntry extends BanListEntry<String> {
    public IpBanListEntry(String ip, @Nullable Date created, @Nullable String source, @Nullable Date expires, @Nullable String reason) {
        super(ip, created, source, expires, reason);
    }

    IpBanListEntry(JsonObject json) {
        super(json.has("ip") ? json.get("ip").getAsString() : null, json);
    }

    @Override
    protected void serialize(JsonObject out) {
        // An entry without an ip is still written here; the host writes nothing for it.
        out.addProperty("ip", getUser());
        super.serialize(out);
    }
}
