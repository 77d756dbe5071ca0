package net.bravotec.shuruisutilities.core.moduleLauncher;

/**
 * One built SU module: its annotation and the instance on the event bus.
 */
public class ModuleContainer {

    public final SUModule module;
    public final Object instance;

    /** False once something (limited mode) withholds the module for the rest of the run. */
    public boolean isLoadable = true;

    public ModuleContainer(SUModule module, Object instance) {
        this.module = module;
        this.instance = instance;
    }

    public String getName() {
        return module.name();
    }
}
