package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;

import java.util.List;
import java.util.Map;

/**
 * Refactorings of the model. Each computes its changes into a SaveContext and writes nothing;
 * {@link IChangeModelAPI#saveOnImport} saves the context.
 */
public interface IRefactorModelAPI {

    /** Converts a class into an interface or back; children that the new kind may not contain refuse it. */
    SaveContext convertClass(String sessionId, ElementKind newKind, Long elementId);

    /**
     * Converts parameter groups into parameter classes or back. Children that the new kind may not
     * contain are deleted with mayDelete, otherwise the conversion is refused.
     */
    SaveContext convertParameterContainer(String sessionId, ElementKind newKind, List<Long> elementIds,
            boolean mayDelete);

    /** Gives operation implementations another implementation type. */
    SaveContext convertOperationImplType(String sessionId, List<Long> elementIds, ImplementationType implAs);

    /** Converts test flows into the given kind and diagram type. */
    SaveContext convertTestFlows(String sessionId, ElementKind kind, ImplementationDiagramType implDgm,
            List<Long> elementIds);

    /**
     * Deletes the elements with everything they contain, and removes the relations of the remaining
     * elements to them.
     */
    SaveContext deleteElements(String sessionId, List<String> elementIds, IJobProgressMonitor monitor);

    /**
     * Moves the elements under the new parent, which may be neither one of them nor lie below one.
     *
     * @param skipContainmentCheck whether elements are moved even where the parent's kind may not
     *            contain their kind; otherwise such a move is refused
     * @param refactor whether the references to the moved elements are refactored too; the moves are
     *            made either way, since the import changes the parent of an element it updates in
     *            place only through this move. This model holds no references a move must follow.
     */
    SaveContext moveElementsTo(String sessionId, String newParentId, List<String> elementIds,
            boolean skipContainmentCheck, boolean refactor, IJobProgressMonitor monitor);

    /**
     * Renames the elements, adding the new names to the given context.
     *
     * @param idsToName new name by element id (XML form)
     * @return the given context
     */
    SaveContext rename(String sessionId, SaveContext ctx, Map<String, String> idsToName);
}
