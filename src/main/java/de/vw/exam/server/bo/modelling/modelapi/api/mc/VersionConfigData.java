/*
 * Models a model configuration as its own lines plus a list of base configurations, and works out
 * which lines take effect. getEffectiveMappings starts from the own lines and asks
 * getInheritedMappings, which in turn asks every base for its effective lines, so inheritance
 * resolves through bases of bases to any depth. Bases are added after construction through
 * addBase, and their order decides which inherited line comes first.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.mc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model configuration: its own lines and its base configurations, whose lines it inherits for
 * the domains it has no line of its own for.
 */
public class VersionConfigData {

    private final long id;
    private final String name;
    private final List<DomainPickerMapping> mappings;
    private final List<VersionConfigData> bases = new ArrayList<>();

    /**
     * @param mappings the configuration's own lines
     */
    public VersionConfigData(final long id, final String name, final List<DomainPickerMapping> mappings) {
        this.id = id;
        this.name = name;
        // Copied and wrapped, so later changes to the caller's list do not reach this
        // configuration and getMappings cannot be used to alter it.
        this.mappings = Collections.unmodifiableList(new ArrayList<>(mappings));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return the configuration's own lines */
    public List<DomainPickerMapping> getMappings() {
        return mappings;
    }

    public void addBase(final VersionConfigData base) {
        bases.add(base);
    }

    /**
     * @return by domain (null for no domain), the lines that the bases provide for it, one per base
     *         and picker
     */
    public Map<Long, List<DomainPickerMapping>> getInheritedMappings() {
        final Map<Long, List<DomainPickerMapping>> result = new LinkedHashMap<>();
        for (final VersionConfigData base : bases) {
            for (final DomainPickerMapping m : base.getEffectiveMappings()) {
                // Lines keep base order within a domain. The same picker reaching a domain through
                // two bases appears twice here and is only deduplicated in getEffectiveMappings.
                result.computeIfAbsent(m.getDomainId(), d -> new ArrayList<>()).add(m);
            }
        }
        return result;
    }

    /**
     * @return the own lines, then the inherited lines of the domains without an own line (each
     *         picker once)
     */
    public List<DomainPickerMapping> getEffectiveMappings() {
        final List<DomainPickerMapping> result = new ArrayList<>(mappings);
        final Set<Long> ownDomains = new HashSet<>();
        final Set<Long> pickers = new HashSet<>();
        for (final DomainPickerMapping m : mappings) {
            ownDomains.add(m.getDomainId());
            pickers.add(m.getPickerId());
        }
        // Example: own line (domain 5, picker 10); base A gives (5, 20) and (6, 21), base B gives
        // (6, 22). Domain 5 is skipped as owned, so the result is (5, 10), (6, 21), (6, 22).
        for (final Map.Entry<Long, List<DomainPickerMapping>> e : getInheritedMappings().entrySet()) {
            if (ownDomains.contains(e.getKey())) {
                continue;
            }
            for (final DomainPickerMapping m : e.getValue()) {
                // A picker already used by an own line or an earlier inherited line is skipped,
                // even when it comes under another domain.
                if (pickers.add(m.getPickerId())) {
                    result.add(m);
                }
            }
        }
        return result;
    }
}
