package net.bravotec.shuruisutilities.core.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * An SU module with a config file of its own. The module defines its values on the builder in
 * {@link #load}, copies them into its fields in {@link #bakeConfig}, and {@link #loadConfig} joins
 * the two to the file {@code config/dmz_ragnarok/<name>.toml}.
 */
public abstract class ConfigLoaderBase {

    public abstract void load(ForgeConfigSpec.Builder BUILDER, boolean isReload);

    public abstract void bakeConfig(boolean reload);

    public abstract ConfigData returnData();

    /**
     * Defines the values and builds the spec the first time, then reads the module's file (writing
     * it, with every missing or invalid value at its default, when it is new or incomplete) and bakes.
     */
    public void loadConfig(boolean reload) {
        ConfigData data = returnData();
        // The builder is the module's own static; its values are defined on it once per process.
        if (data.getSpec() == null) {
            load(data.getBuilder(), reload);
            data.setSpec(data.getBuilder().build());
        }
        ConfigBase.attach(data.getSpec(), file(data.getName()));
        bakeConfig(reload);
    }

    static Path file(String name) {
        return ConfigBase.folder().resolve(name + ".toml");
    }
}
