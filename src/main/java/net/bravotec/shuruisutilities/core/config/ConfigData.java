package net.bravotec.shuruisutilities.core.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * A module's config: its name (which names its file), the builder its values are defined on and,
 * once built, the spec. Modules hand in no spec; {@link ConfigLoaderBase} builds it from the builder.
 */
public class ConfigData {

    private final String name;
    private final ForgeConfigSpec.Builder builder;
    private ForgeConfigSpec spec;

    public ConfigData(String name, ForgeConfigSpec spec, ForgeConfigSpec.Builder builder) {
        this.name = name;
        this.spec = spec;
        this.builder = builder;
    }

    public String getName() {
        return name;
    }

    public ForgeConfigSpec.Builder getBuilder() {
        return builder;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    void setSpec(ForgeConfigSpec spec) {
        this.spec = spec;
    }
}
