// Stand-in for the host's data-pack resources: the mods' data/<namespace>/<path> files on the classpath.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

public class ResourceManager {
    /** m_213713_: getResource, data/<namespace>/<path>. */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        // Only the classpath is searched, and where several jars hold the same data path the first
        // one the class loader finds wins; the game's resource manager also reads the world's data
        // packs and lets later packs override earlier ones.
        URL url = ResourceManager.class.getClassLoader().getResource("data/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /**
     * m_214159_: listResources, every data/<namespace>/<path>/... file on the classpath (folders and
     * jars), by namespace and the path under data/<namespace>/.
     */
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        files.filter(Files::isRegularFile).forEach(f -> {
                            String rel = data.relativize(f).toString().replace('\\', '/');
                            add(out, rel, path, filter);
                        });
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    for (Enumeration<JarEntry> e = jar.getJarFile().entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.startsWith("data/") && !name.endsWith("/")) add(out, name.substring(5), path, filter);
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not list data/*/" + path, e);
        }
        return out;
    }

    private void add(Map<ResourceLocation, Resource> out, String rel, String path, Predicate<ResourceLocation> filter) {
        int slash = rel.indexOf('/');
        if (slash < 0 || !rel.startsWith(path + "/", slash + 1)) return;
        ResourceLocation id = new ResourceLocation(rel.substring(0, slash), rel.substring(slash + 1));
        if (filter.test(id)) m_213713_(id).ifPresent(r -> out.put(id, r));
    }
}
