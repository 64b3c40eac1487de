package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.util.List;

/** Data object for merging the arguments of an operation. */
public class MergeArgumentsData {
    private final long id;
    private final boolean isDeclaration;
    private final OpOperationSO importOperation;
    private final List< OpArgumentSO > existingArgs;
    private final List<OpArgumentSO> toBeDeletedArgs;



    /** Data object for simple transport
     *
     * @param operationId The operation id
     * @param isDeclaration Is declaration or only implementation
     * @param importOperation The new content
     * @param existingArgs The old content, copied.
     * @param toBeDeletedArgs The deleted arguments or an empty list.
     */
    public MergeArgumentsData( long operationId, boolean isDeclaration, OpOperationSO importOperation,
            List<OpArgumentSO> existingArgs, List<OpArgumentSO> toBeDeletedArgs )
    {
        super();
        this.id = operationId;
        this.isDeclaration = isDeclaration;
        this.importOperation = importOperation;
        // existingArgs is not stored as the caller's own reference.
        this.existingArgs = CollectionUtil.newList(existingArgs);
        // toBeDeletedArgs is the caller's own list, so later changes to it on either side are
        // visible here.
        this.toBeDeletedArgs = toBeDeletedArgs;
    }

    /** The operationId */
    public long getOperationID() {
        return this.id;
    }

    /** Is declaration or only implementation */
    public boolean isDeclaration() {
        return this.isDeclaration;
    }

    /** The new content */
    public OpOperationSO getImportOperation() {
        return this.importOperation;
    }

    /** The old content. */
    public List<OpArgumentSO> getExistingArgs() {
        // Returns the stored list itself, so changes made by callers change this object.
        return this.existingArgs;
    }

    /** The deleted arguments or an empty list. */
    public List<OpArgumentSO> getToBeDeletedArgs() {
        return this.toBeDeletedArgs;
    }

    @Override
    public String toString() {
        // Both lists are printed in full, so the output grows with the argument count.
        return "MergeArgumentsData(id=" + this.id
                + ",isDecl=" + ( this.isDeclaration ? "t" : "f" )
                + ",so=" + this.importOperation
                + ",existArgs=" + this.existingArgs
                + ",toBeDel=" + this.toBeDeletedArgs
              + ")";
    }

}
