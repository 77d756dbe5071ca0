// Stand-in for the host's structure template store: data-pack templates (data/<ns>/structures/<path>.nbt), read once.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class StructureTemplateManager {
    private final ResourceManager resourceManager;
    private final Path generatedDir;
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new ConcurrentHashMap<>();

    public StructureTemplateManager(ResourceManager resourceManager, Path generatedDir) {
        this.resourceManager = resourceManager;
        this.generatedDir = generatedDir;
    }

    /** m_230404_: readStructure, a template from its saved form. */
    public StructureTemplate m_230404_(CompoundTag tag) {
        // Unlike the game, which upgrades the tag from its stored data version before loading,
        // this stub loads it as is.
        StructureTemplate t = new StructureTemplate();
        t.load(tag);
        return t;
    }

    /** m_230407_: get; the world's generated folder first, then the data packs. */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return templates.computeIfAbsent(id, this::read);
    }

    /** m_230359_: getOrCreate, an empty template for an unknown id. */
    public StructureTemplate m_230359_(ResourceLocation id) {
        // Unlike the game, the new empty template is not stored, so a later get for the same id
        // still gives empty.
        return m_230407_(id).orElseGet(StructureTemplate::new);
    }

    private Optional<StructureTemplate> read(ResourceLocation id) {
        Path generated = generatedDir.resolve(id.m_135827_()).resolve("structures").resolve(id.m_135815_() + ".nbt");
        try {
            if (Files.isRegularFile(generated)) {
                try (InputStream in = Files.newInputStream(generated)) {
                    return Optional.of(m_230404_(NbtIo.m_128939_(in)));
                }
            }
            Optional<Resource> res = resourceManager.m_213713_(new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt"));
            if (res.isEmpty()) return Optional.empty();
            try (InputStream in = res.get().m_215507_()) {
                return Optional.of(m_230404_(NbtIo.m_128939_(in)));
            }
        } catch (IOException e) {
            System.err.println("Could not read structure " + id + ": " + e);
            return Optional.empty();
        }
    }
}
