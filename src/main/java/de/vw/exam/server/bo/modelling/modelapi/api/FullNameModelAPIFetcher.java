/*
 * Defers the name lookup. createFullNameFetchers only pairs each id with the model API, and each
 * getFullName call walks the parent chain through the API, with one element lookup per ancestor.
 * The returned map fits the fullNameFetchers parameter of filterSoftLocks.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the full name of an element through the model API when it is asked for: the names of its
 * ancestors and its own, joined by "/".
 */
public final class FullNameModelAPIFetcher implements IFullNameFetcher {

    private final IModelAPI modelAPI;
    private final Long elementId;

    private FullNameModelAPIFetcher(final IModelAPI modelAPI, final Long elementId) {
        this.modelAPI = modelAPI;
        this.elementId = elementId;
    }

    /** @return one fetcher per element, by element id */
    public static Map<Long, IFullNameFetcher> createFullNameFetchers(final IModelAPI modelAPI,
            final Collection<Long> elementIds) {
        final Map<Long, IFullNameFetcher> result = new LinkedHashMap<>();
        for (final Long id : elementIds) {
            // A duplicate id keeps one entry, and the order follows the input.
            result.put(id, new FullNameModelAPIFetcher(modelAPI, id));
        }
        return result;
    }

    /**
     * @return the full name; an element without a visible version shows as its XML id
     */
    @Override
    public String getFullName() {
        final StringBuilder name = new StringBuilder();
        final Set<Long> seen = new HashSet<>();
        Long id = elementId;
        // The seen set stops a cyclic parent chain once each element has been named.
        while (id != null && seen.add(id)) {
            final IElement e = modelAPI.getElementsById(Collections.singletonList(id)).get(id);
            final boolean named = e != null && e.hasVersion();
            // Each step prepends "/" and a name. Example: element 7 "C" under 4 "B" under root 1
            // "A" gives "/A/B/C". An element that is missing or has no version shows as its XML id
            // and ends the walk.
            name.insert(0, named ? e.getName() : IdUtil.asXML(id)).insert(0, '/');
            id = named ? e.getParentId() : null;
        }
        // Drops the leading separator, so the example gives "A/B/C".
        return name.substring(1);
    }
}
