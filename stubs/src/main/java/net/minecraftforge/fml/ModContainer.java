// Stand-in for Forge's record of one loaded mod.
package net.minecraftforge.fml;

/** One loaded mod: its id and, once constructed, the instance of its {@code @Mod} class. */
public class ModContainer {

    private final String modId;
    private final Object mod;

    public ModContainer(String modId, Object mod) {
        this.modId = modId;
        this.mod = mod;
    }

    public String getModId() {
        return modId;
    }

    /** The constructed {@code @Mod} instance, or null for a mod declared without one. */
    public Object getMod() {
        return mod;
    }
}
