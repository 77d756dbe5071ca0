package net.bravotec.shuruisutilities.guilds.raid;

/**
 * Lifecycle phases of a {@link GuildRaid}.
 *
 * <pre>
 * IDLE       — no phase running.
 * OPT_IN     — online defenders may call {@code /guild raiddefend} to
 *              volunteer. Skipped if the opt-in window is 0 or no
 *              defenders are online when the raid is declared.
 * COUNTDOWN  — wait before the fight starts.
 * ACTIVE     — raiders and volunteers are on the surface, clones
 *              fill in for missing defenders.
 * FINISHED   — outcome decided; the raid lingers briefly before the
 *              {@link GuildRaidManager} drops it.
 * </pre>
 */
public enum GuildRaidState {
    /**
     * GuildRaid never enters this phase. Its tick treats it as a no-op.
     */
    IDLE,
    OPT_IN,
    COUNTDOWN,
    ACTIVE,
    /**
     * Terminal: finish refuses to run again once a raid is here.
     */
    FINISHED
}
