package net.bravotec.shuruisutilities.core.moduleLauncher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an SU module: a class the {@link ModuleLauncher} finds on the classpath, builds through
 * its public no-arg constructor and registers on the Forge event bus.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SUModule {

    /** The module's name: its key in the launcher's map and, through ModuleCatalog, its switch. */
    String name();

    /** The mod the module belongs to; the launcher builds only the modules of its own mod. */
    Class<?> parentMod();

    /** False for a module that runs whatever the switchboard says. */
    boolean canDisable() default true;

    /** Whether the module is part of the default set. */
    boolean defaultModule() default true;

    int version();
}
