// Stand-in for Forge's list of loaded mods, filled by the stand-in loader in net.minecraft.server.Main.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The mods the loader found, by id. */
public class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Called by the loader for each mod it finds; a later container for the same id replaces the first. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
