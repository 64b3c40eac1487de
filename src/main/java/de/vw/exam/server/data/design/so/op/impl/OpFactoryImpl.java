/*
 * Hands out new, empty OpOperationSO objects through the shared eINSTANCE. The protected
 * constructor leaves only that instance or a subclass.
 */
package de.vw.exam.server.data.design.so.op.impl;

import de.vw.exam.server.data.design.so.op.OpOperationSO;

/**
 * Creates the operation SOs, empty.
 */
public class OpFactoryImpl {

    public static final OpFactoryImpl eINSTANCE = new OpFactoryImpl();

    protected OpFactoryImpl() {
    }

    /** @return an operation without arguments */
    public OpOperationSO createOpOperationSO() {
        return new OpOperationSO();
    }
}
