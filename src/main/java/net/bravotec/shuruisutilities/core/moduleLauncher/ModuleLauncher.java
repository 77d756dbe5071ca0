package net.bravotec.shuruisutilities.core.moduleLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.bravotec.dev.sdu.modules.ModuleCatalog;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Finds the {@link SUModule} classes of a mod on its classpath, builds those the operator's
 * switchboard lets run, registers each instance on the Forge event bus and loads the configs of
 * those that carry one. The modules then take the SU lifecycle events it posts.
 */
public class ModuleLauncher {

    public static ModuleLauncher instance;

    /** The built modules by name, in the order they were built. */
    private static final Map<String, ModuleContainer> containerMap = new LinkedHashMap<>();

    /** The annotation as it appears in a class file's constant pool; a cheap filter before loading. */
    private static final byte[] ANNOTATION_DESCRIPTOR =
            ("L" + SUModule.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);

    private final Class<?> parentMod;

    public ModuleLauncher(Class<?> parentMod) {
        this.parentMod = parentMod;
    }

    public static Map<String, ModuleContainer> getModuleMap() {
        return Collections.unmodifiableMap(containerMap);
    }

    public static ModuleContainer getModuleContainer(String name) {
        return containerMap.get(name);
    }

    /**
     * Builds and registers every module of the parent mod that its switch allows, and logs what
     * was built and what the switchboard withheld.
     */
    public void init() {
        List<String> built = new ArrayList<>();
        List<String> withheld = new ArrayList<>();
        for (Class<?> c : findModuleClasses()) {
            SUModule info = c.getAnnotation(SUModule.class);
            if (info.canDisable() && !switchedOn(info.name())) {
                withheld.add(info.name());
                continue;
            }
            Object module;
            try {
                module = c.getConstructor().newInstance();
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[modules] Could not build SU module {} ({}).", info.name(), c.getName(), t);
                continue;
            }
            // A module that registered itself while being built is not registered twice: the bus
            // ignores a second registration of the same object.
            MinecraftForge.EVENT_BUS.register(module);
            containerMap.put(info.name(), new ModuleContainer(info, module));
            built.add(info.name());
        }
        LoggingHandler.sulog.info("[modules] Built {} SU module(s): {}", built.size(), built);
        if (!withheld.isEmpty()) {
            LoggingHandler.sulog.info("[modules] Switched off in config/dmz_ragnarok/modules.cfg, not built: {}", withheld);
        }
    }

    /** Takes a module off the event bus and out of the map; it takes no further event this run. */
    public void unregister(String moduleName) {
        ModuleContainer container = containerMap.remove(moduleName);
        if (container == null) return;
        MinecraftForge.EVENT_BUS.unregister(container.instance);
    }

    /** Loads, or creates, the .toml file of every built module that has a config. */
    public void loadConfigs() {
        for (ModuleContainer container : containerMap.values()) {
            if (!container.isLoadable || !(container.instance instanceof ConfigLoaderBase loader)) continue;
            try {
                loader.loadConfig(false);
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[modules] Could not load the config of SU module {}.", container.getName(), t);
            }
        }
    }

    /**
     * Posts an SU lifecycle event to the modules. A module that throws is logged, so the server
     * start is not ended by one module's fault.
     */
    public void post(Event event) {
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[modules] An SU module failed while handling {}.", event.getClass().getSimpleName(), t);
        }
    }

    /** The operator's switch for a module; a module with no catalog key always counts as on. */
    private static boolean switchedOn(String name) {
        String key = ModuleCatalog.suModuleKey(name);
        return key == null || SuiteModules.on(key);
    }

    // ---- classpath scan ------------------------------------------------------

    /** The SU module classes of the parent mod, sorted by class name so the build order is stable. */
    private List<Class<?>> findModuleClasses() {
        TreeSet<String> candidates = new TreeSet<>();
        try {
            Path root = Path.of(parentMod.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                scanDirectory(root, candidates);
            } else {
                scanJar(root, candidates);
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            LoggingHandler.sulog.error("[modules] Could not scan the classpath for SU modules.", e);
        }
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = parentMod.getClassLoader();
        for (String name : candidates) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                SUModule info = c.getAnnotation(SUModule.class);
                if (info != null && info.parentMod() == parentMod) out.add(c);
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[modules] Could not load SU module class {}.", name, t);
            }
        }
        return out;
    }

    private static void scanDirectory(Path root, TreeSet<String> out) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String rel = root.relativize(p).toString().replace('\\', '/');
                if (rel.endsWith(".class") && mentionsAnnotation(Files.readAllBytes(p))) out.add(className(rel));
            }
        }
    }

    private static void scanJar(Path jar, TreeSet<String> out) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (!e.getName().endsWith(".class")) continue;
                try (InputStream in = file.getInputStream(e)) {
                    if (mentionsAnnotation(in.readAllBytes())) out.add(className(e.getName()));
                }
            }
        }
    }

    private static String className(String classFilePath) {
        return classFilePath.substring(0, classFilePath.length() - ".class".length()).replace('/', '.');
    }

    private static boolean mentionsAnnotation(byte[] classFile) {
        outer:
        for (int i = 0; i <= classFile.length - ANNOTATION_DESCRIPTOR.length; i++) {
            for (int j = 0; j < ANNOTATION_DESCRIPTOR.length; j++) {
                if (classFile[i + j] != ANNOTATION_DESCRIPTOR[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
