package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Versioning of the model: version pickers, model domains and model configurations.
 */
public interface IVersionConfigAPI {

    /**
     * @param elementIds the elements
     * @param kinds the kinds of the versions to return, or null for all kinds
     * @param includeDeleted whether versions deleted in their picker are returned too
     * @param pickerIds the pickers whose versions count
     * @return the versions of the elements and of everything they contain, as the pickers hold them
     */
    List<IdObjBranchVersion> getContainedPOs(String sessionId, List<Long> elementIds, Set<ElementKind> kinds,
            boolean includeDeleted, List<Long> pickerIds);

    /**
     * Compares the latest ('W') with the published ('P') picker of each domain on its branch.
     *
     * @param elementsByDomain the elements to compare, by domain
     * @param branchByDomain the branch of each domain
     * @return the elements whose latest version is not the published one; empty if none
     */
    List<Long> compareLatest(String sessionId, Map<Long, List<Long>> elementsByDomain, Map<Long, Integer> branchByDomain);

    /**
     * Makes the target picker hold the versions that the source picker holds, deleted ones included.
     *
     * @param elementIds the elements to copy, or null for all elements of the source picker
     */
    void copyPickedElementVersions(String sessionId, long fromPickerId, long toPickerId, Collection<Long> elementIds);

    /**
     * Creates the model domains, each on a new branch of its own with its latest ('W') picker, its
     * rights and its circles. The parents of the domains must exist as elements or be in the
     * hierarchy.
     *
     * @return the new domains, with their versions
     */
    List<IElement> saveModelDomainsOnImport(String sessionId, List<ModelDomainData> domains,
            ParentHierarchy parentHierarchy);

    /** @return the branches on which each existing domain has versions, by domain */
    Map<Long, List<Integer>> getDomainBranchIds(String sessionId, List<Long> domainIds);

    /**
     * Publishes elements of a domain: the domain's published ('P') picker on the latest picker's
     * branch, created if there is none, gets the versions that the latest picker holds of them
     * (see {@link #copyPickedElementVersions}) and the comment as its description.
     *
     * @return the published picker
     */
    long publishElements(String sessionId, long domainId, long latestPickerId, Collection<Long> elementIds,
            String comment);

    /** @return the model configuration with its lines and bases */
    VersionConfigData loadVersionConfiguration(String sessionId, long configId);
}
