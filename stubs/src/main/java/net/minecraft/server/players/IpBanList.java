// Stand-in for the host's banned-ips.json.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class IpBanList extends StoredUserList<String, IpBanListEntry> {
    public IpBanList(File file) {
        super(file);
    }

    @Override
    protected String getKeyForUser(String ip) {
        return ip;
    }

    @Override
    protected IpBanListEntry createEntry(JsonObject json) {
        return new IpBanListEntry(json);
    }

    private static String ip(SocketAddress address) {
        // Keys by the full host address; the host's list cuts the address text at its first colon.
        return address instanceof InetSocketAddress in ? in.getAddress().getHostAddress() : address.toString();
    }

    /** m_11041_: isBanned. */
    public boolean m_11041_(SocketAddress address) {
        return contains(ip(address));
    }

    /** m_11043_: get. */
    public IpBanListEntry m_11043_(SocketAddress address) {
        return m_11388_(ip(address));
    }
}
