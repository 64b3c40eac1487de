/*
 * Turns a parsed model export into the CModelExport, CModelConfig, CModelDomain, CDomainVersion
 * and CBaseline objects used by the importer. Each raw id is parsed as a number and replaced
 * through mapElements, with 0 for ids the map lacks, while the baseline ids N, W, L and P are kept
 * as a kind instead. The public convert walks the configuration, including its parents
 * recursively, then each domain with its baseline, parent hierarchy and references.
 */
package de.vw.exam.server.bo.modelling.modelimporter.config;

import de.vw.exam.server.common.medc.Baseline;
import de.vw.exam.server.common.medc.DomainRef;
import de.vw.exam.server.common.medc.DomainVersion;
import de.vw.exam.server.common.medc.ModelConfiguration;
import de.vw.exam.server.common.medc.ModelDomain;
import de.vw.exam.server.common.medc.ModelDomainKind;
import de.vw.exam.server.common.medc.ModelExport;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.List;
import java.util.Map;

public class ConvertModelExport {
    
    /**
     * Shared empty arrays for domains without references or parents, so no empty array is
     * allocated per domain.
     */
    public static final Long[] NO_LONG = new Long[0];
    public static final long[] NO_PLONG = new long[0];

    /**
     * Raw numeric id to mapped id; only read here.
     */
    private Map<Long,Long> mapElements;

    public ConvertModelExport(Map<Long,Long> mapElements) {
        this.mapElements = mapElements;
    }
    
    /**
     * Long.valueOf throws NumberFormatException for a null or non-numeric id, which is why callers
     * filter the letter baseline ids first. With a map {12=500}, "12" gives 500 and "13" gives 0.
     */
    private long convertId(String id) {
        Long parsed = Long.valueOf(id);
        Long mapped = mapElements.get(parsed);
        return (mapped != null) ? mapped.longValue() : 0;
    }

    /**
     * Boxed form of convertId, never null.
     */
    private Long convertID(String id) {
        return convertId(id);
    }

    /**
     * Returns the id itself for N, W, L and P and null for anything else, including null; callers
     * read null as a numeric id that must be mapped.
     */
    private static String getBaselineKind(String unmappedBaselineId) {
        if (unmappedBaselineId == null) {
            return null;
        }
        switch (unmappedBaselineId) {
            case "N":
            case "W":
            case "L":
            case "P":
                return unmappedBaselineId;
        }
        return null;
    }
    
    /**
     * Dot-separated raw ids. For example, "12.34" gives {map(12), map(34)}, with 0 for each id
     * that is not mapped. An empty string gives an empty array.
     */
    private long[] convertIds(String parentHierarchy) {
        // The empty check is needed because "".split gives one empty string, which convertId could
        // not parse.
        String[] parents = parentHierarchy.isEmpty() ? new String[0] : parentHierarchy.split("\\.");
        long[] mappedParents = (parents.length == 0) ? NO_PLONG : new long[parents.length];
        for (int i = 0; i < parents.length; ++i) {
            mappedParents[i] = convertId(parents[i]);
        }
        return mappedParents;
    }

    /**
     * Returns null for a null export; the configuration is converted before the domains, which
     * keep their list order.
     */
    public CModelExport convert(ModelExport modelExport) {
        if (modelExport == null) {
            return null;
        }
        CModelConfig cmodelConfig = convert(modelExport.getConfig());
        List<ModelDomain> modelDomains = modelExport.getDomains();
        int size = modelDomains.size();
        CModelDomain[] cmodelDomains = (size == 0) ? CModelDomain.NONE : new CModelDomain[size];
        for (int i = 0; i < size; ++i) {
            cmodelDomains[i] = convert(modelDomains.get(i));
        }
        return new CModelExport(cmodelConfig, cmodelDomains);
    }

    private CModelDomain convert(ModelDomain domain) {
        CBaseline baseline = convert(domain.getBaseline());
        
        String rawDomainId = domain.getPackageId(); // domain.id
        Long mappedId = convertID(rawDomainId);

        long[] parentHierarchy = convertIds(domain.getParentHierarchy());
        
        int size = domain.getRefs().size();
        Long[] domainRefs = (size == 0) ? NO_LONG : new Long[size];
        for (int i = 0; i < size; ++i) {
            domainRefs[i] = convert(domain.getRefs().get(i));
        }
        
        // Any domain type other than TEST_LOGIC becomes LIBRARY.
        ElementKind kind = (domain.getType() == ModelDomainKind.TEST_LOGIC) ? ElementKind.TEST_LOGIC : ElementKind.LIBRARY;
        return new CModelDomain(mappedId, baseline, domainRefs, parentHierarchy, rawDomainId)
                .setElementKind(kind);
        
    }

    /**
     * A non-empty cannot-be-imported text yields the reduced form with no domains, parents or
     * descriptive texts. Otherwise parents are converted by recursion, so the depth of the parent
     * chain sets the recursion depth.
     */
    private CModelConfig convert(ModelConfiguration config) {
        String rawId = config.getId();
        Long mappedId = convertID(rawId);
        if (!StringUtil.isEmpty(config.getCannotBeImported())) {
            return new CModelConfig(mappedId, rawId);
        }
        
        List<DomainVersion> domains = config.getDomains();
        int size = domains.size();
        CDomainVersion[] cdomains = (size == 0) ? CDomainVersion.NONE : new CDomainVersion[size];
        for(int i = 0; i < size; ++i) {
            cdomains[i] = convert(domains.get(i));
        }
        
        List<ModelConfiguration> parents = config.getParent();
        size = parents.size();
        CModelConfig[] cparents = (size == 0) ? CModelConfig.NONE : new CModelConfig[size];
        for (int i = 0; i < size; ++i) {
            cparents[i] = convert(parents.get(i));
        }
        
        return new CModelConfig(mappedId, rawId, config.getName(), cdomains, cparents)
                .setGroupDescriptionProperties(config.getGroup(), config.getDescription(), config.getProperties());
    }

    /**
     * A kinded baseline keeps mapped baseline id 0; a numeric one is looked up, so an unmapped
     * numeric baseline also gives 0.
     */
    private CDomainVersion convert(DomainVersion domain) {
        long mappedBaselineId = 0;
        String rawBaseline = domain.getBaseline();
        String baselineKind = getBaselineKind(rawBaseline);
        if (baselineKind == null) {
            mappedBaselineId = convertId(rawBaseline);
        }
        String rawDomainId = domain.getPackageId();
        Long mappedDomainId = convertID(rawDomainId);
            return new CDomainVersion(mappedDomainId, baselineKind, rawDomainId, rawBaseline)
                    .setMappedBaselineId(mappedBaselineId);
    }
    
    private Long convert(DomainRef domainRef) {
        return convertID(domainRef.getPackageId());
    }

    /**
     * Sets exactly one of baseline kind or mapped id, depending on whether the raw id is one of
     * the letters.
     */
    private CBaseline convert(Baseline baseline) {
        CBaseline cbaseline = new CBaseline(baseline.getName(), baseline.getId())
                .set(baseline.getCreationDate(), baseline.getAuthor(), baseline.getDescription(), baseline.getProperties());
        String baselineKind = getBaselineKind(baseline.getId());
        if (baselineKind == null) {
            cbaseline.setMappedId(convertId(baseline.getId()));
        } else {
            cbaseline.setBaselineKind(baselineKind);
        }
        return cbaseline;
    }
}
