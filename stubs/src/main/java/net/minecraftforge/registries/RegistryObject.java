// Stand-in for Forge's handle on a registered entry.
package net.minecraftforge.registries;

import java.util.function.Supplier;

/** An entry made on first use and the same one ever after. */
public final class RegistryObject<T> implements Supplier<T> {

    private final Supplier<T> factory;
    private T value;

    private RegistryObject(Supplier<T> factory) {
        this.factory = factory;
    }

    public static <T> RegistryObject<T> of(Supplier<T> factory) {
        return new RegistryObject<>(factory);
    }

    @Override
    public synchronized T get() {
        if (value == null) value = factory.get();
        return value;
    }
}
