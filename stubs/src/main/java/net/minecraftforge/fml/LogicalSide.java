// Stand-in for Forge's logical side of a tick or event.
package net.minecraftforge.fml;

/** Which logical side an event runs on; the stand-in host is a server, so its events say SERVER. */
public enum LogicalSide {
    CLIENT, SERVER
}
