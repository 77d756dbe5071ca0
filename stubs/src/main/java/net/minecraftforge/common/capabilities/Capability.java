// Stand-in for Forge's capability key: names one kind of data that providers attach to game objects.
package net.minecraftforge.common.capabilities;

/** The key a provider answers to; compared by identity, as each capability has one instance. */
public final class Capability<T> {

    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
