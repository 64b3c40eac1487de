/*
 * Validates a configuration's inheritance from several bases and reports problems as message
 * strings rather than exceptions, with null meaning no problem. Both checks ignore domains that
 * the configuration covers with a line of its own, found by hasOwnLine. Both work on the lines
 * that VersionConfigData.getInheritedMappings groups by domain.
 */
package de.vw.exam.server.bo.modelling.modelapi.checker;

import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Checks what a model configuration inherits from several base configurations. A line of the
 * configuration itself overrides the inherited lines of its domain, so such a domain is never in
 * conflict.
 */
public final class VersionConfigInheritanceChecker {

    private VersionConfigInheritanceChecker() {
    }

    /**
     * @param configData the configuration
     * @param entry a domain with the lines its bases provide for it
     * @return an error message if the bases provide different pickers for the domain, else null
     */
    public static String checkForConflictedDomain(final VersionConfigData configData,
            final Map.Entry<Long, List<DomainPickerMapping>> entry) {
        if (hasOwnLine(configData, entry.getKey())) {
            return null;
        }
        // A sorted set, so a picker offered by several bases counts once and the message lists ids
        // in ascending order. For example, bases giving pickers 21, 20 and 21 yield [20, 21] and a
        // conflict.
        final Set<Long> pickers = new TreeSet<>();
        for (final DomainPickerMapping m : entry.getValue()) {
            pickers.add(m.getPickerId());
        }
        if (pickers.size() <= 1) {
            return null;
        }
        return String.format("ModelConfiguration \"%s\" (I%s) inherits different versions of ModelDomain %s from its bases: pickers %s",
                configData.getName(), configData.getId(), entry.getKey() == null ? "(none)" : IdUtil.asXML(entry.getKey()),
                pickers);
    }

    /**
     * @param configData the configuration
     * @return an error message if a picker is inherited both as writable and as read-only, else null
     */
    public static String checkForConflictingEncodings(final VersionConfigData configData) {
        final Map<Long, Boolean> writable = new TreeMap<>();
        final Set<Long> conflicting = new TreeSet<>();
        for (final Map.Entry<Long, List<DomainPickerMapping>> e : configData.getInheritedMappings().entrySet()) {
            if (hasOwnLine(configData, e.getKey())) {
                continue;
            }
            for (final DomainPickerMapping m : e.getValue()) {
                // putIfAbsent keeps the first flag seen for each picker, across all domains, and a
                // later line for that picker with the other flag marks it. Example: picker 20
                // writable via base A and read-only via base B gives conflicting [20].
                final Boolean before = writable.putIfAbsent(m.getPickerId(), m.isWritable());
                if (before != null && before.booleanValue() != m.isWritable()) {
                    conflicting.add(m.getPickerId());
                }
            }
        }
        if (conflicting.isEmpty()) {
            return null;
        }
        return String.format("ModelConfiguration \"%s\" (I%s) inherits pickers %s both writable and read-only",
                configData.getName(), configData.getId(), conflicting);
    }

    /**
     * Scans the own lines one by one. Objects.equals lets a null domain id match the own line for
     * elements without a domain.
     */
    private static boolean hasOwnLine(final VersionConfigData configData, final Long domainId) {
        for (final DomainPickerMapping m : configData.getMappings()) {
            if (Objects.equals(m.getDomainId(), domainId)) {
                return true;
            }
        }
        return false;
    }
}
