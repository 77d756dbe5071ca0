package net.bravotec.dev.shuruis_raid_bosses;

/**
 * The raid addon's view of the suite's licence gate. It asks the suite's gate and nothing else,
 * so the addon can never be more unlocked than the suite.
 */
public final class KeyGate {

    private KeyGate() {}

    public static boolean unlocked() {
        return net.bravotec.shuruisutilities.KeyGate.unlocked();
    }
}
