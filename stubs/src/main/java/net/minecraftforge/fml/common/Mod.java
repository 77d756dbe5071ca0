// Stand-in for Forge's mod annotations, read by the stand-in loader in net.minecraft.server.Main.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mod's main class; the loader constructs it once. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as declared in META-INF/mods.toml. */
    String value();

    /** Marks a class whose static {@code @SubscribeEvent} methods the loader registers on a bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** The mod the class belongs to; empty means the mod being loaded. */
        String modid() default "";

        /** The game bus, or the mod's own bus that takes its loading events. */
        Bus bus() default Bus.FORGE;

        enum Bus { FORGE, MOD }
    }
}
