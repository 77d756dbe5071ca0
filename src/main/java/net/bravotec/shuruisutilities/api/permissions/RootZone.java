package net.bravotec.shuruisutilities.api.permissions;

/**
 * The last zone a check reaches. Its {@code _ALL_} and {@code _OPS_} groups hold the defaults and
 * property values the modules register at start, so it is rebuilt on every start and never stored
 * or shared between servers.
 */
public class RootZone extends Zone {

    public RootZone() {
        super(0);
    }
}
