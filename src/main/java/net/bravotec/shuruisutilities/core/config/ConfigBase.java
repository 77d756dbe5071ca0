package net.bravotec.shuruisutilities.core.config;

import java.nio.file.Path;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * What the SU configs share: the folder they live in, the list-element validators and the joining
 * of a built spec to its .toml file.
 */
public class ConfigBase {

    public static final Predicate<Object> stringValidator = o -> o instanceof String;
    public static final Predicate<Object> intValidator = o -> o instanceof Integer;

    /** {@code config/dmz_ragnarok}, beside the module switchboard. */
    static Path folder() {
        return FMLPaths.CONFIGDIR.get().resolve("dmz_ragnarok");
    }

    /**
     * Reads the file into the spec. The spec corrects what is missing or invalid and writes the
     * file back, so a new file appears with every default and its comments.
     */
    static void attach(ForgeConfigSpec spec, Path path) {
        path.getParent().toFile().mkdirs();
        CommentedFileConfig file = CommentedFileConfig.builder(path)
                .sync()
                .preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE)
                .build();
        file.load();
        spec.setConfig(file);
    }
}
