package net.bravotec.shuruisutilities.guilds.network;

/** One row of the admin guild screen. */
public class GuildSummary {
    public String name;
    public String leaderName;
    public int members;
    public int claims;
    public long maxClaims;
    public double power;
    public long bank;
}
