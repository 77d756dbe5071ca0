// Stand-in for the host's jigsaw pool: elements with weights, drawn at random.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructureTemplatePool {
    /** Each element as many times as its weight. */
    private final List<StructurePoolElement> templates = new ArrayList<>();

    /** The fallback pool is the host's for dead ends; the stand-in's generator ends branches with the empty element. */
    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> elements) {
        for (Pair<StructurePoolElement, Integer> e : elements) {
            for (int i = 0; i < e.getSecond(); i++) templates.add(e.getFirst());
        }
    }

    /** m_210590_: size, weights counted. */
    public int m_210590_() {
        return templates.size();
    }

    /** m_227355_: getRandomTemplate; the empty element for an empty pool. */
    public StructurePoolElement m_227355_(RandomSource random) {
        return templates.isEmpty() ? EmptyPoolElement.f_210175_ : templates.get(random.m_188503_(templates.size()));
    }

    /** m_227362_: getShuffledTemplates, weights counted. */
    public List<StructurePoolElement> m_227362_(RandomSource random) {
        List<StructurePoolElement> out = new ArrayList<>(templates);
        for (int i = out.size() - 1; i > 0; i--) Collections.swap(out, i, random.m_188503_(i + 1));
        return out;
    }

    public enum Projection {
        TERRAIN_MATCHING,
        RIGID
    }
}
