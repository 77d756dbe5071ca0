package net.bravotec.shuruisutilities.guilds.network;

import java.util.ArrayList;
import java.util.List;

/** What the player guild screen shows, sent as JSON inside {@link PacketGuildGui}. */
public class GuildView {
    public boolean hasGuild;
    public String currency = "";
    public String name = "";
    public String description = "";
    public String motd = "";
    public String leaderName = "";
    public String myRole = "";
    public boolean open;
    public long bank;
    public double power;
    public int claimCount;
    public long maxClaims;
    public boolean homeSet;
    /** {name, role} */
    public List<String[]> members = new ArrayList<>();
    /** {guild, declared, effective, raid check, lockout left} */
    public List<String[]> relations = new ArrayList<>();
    /** {flag id, "true"/"false"} */
    public List<String[]> flags = new ArrayList<>();
    /** {permission id, recruit, member, officer, leader} */
    public List<String[]> permissions = new ArrayList<>();
    public List<String> warps = new ArrayList<>();
    public String ownedPlanetName = "";
    public boolean onPlanet;
    public String hereName = "";
    public int hereSurfaceSize;
    public String hereOwner = "";
    /** {item name, count} */
    public List<String[]> salvage = new ArrayList<>();
    public int salvageTotal;
    public boolean canWithdrawSalvage;
}
