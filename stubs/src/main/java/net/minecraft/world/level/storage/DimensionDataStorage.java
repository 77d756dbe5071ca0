// Stand-in for the host's store of a level's saved data, by name.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** One level's saved data, each kept in {@code <name>.dat} of the level's data folder. */
public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** m_164861_: computeIfAbsent; the data of that name, read from its file through load, or made new. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            File file = file(n);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    return load.apply(NbtIo.m_128939_(in).m_128469_("data"));
                } catch (IOException e) {
                    System.err.println("Could not load data " + file + ": " + e);
                }
            }
            return create.get();
        });
    }

    /** m_78151_: save; writes each data that changed. */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }
}
