/*
 * Hands out new, empty RelationSO and ChangeLogEntrySO objects through the shared eINSTANCE. Each
 * create call builds a fresh object and keeps no reference to it.
 */
package de.vw.exam.server.data.design.so.gen.impl;

import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.RelationSO;

/**
 * Creates the change-log SOs, empty.
 */
public class GenFactoryImpl {

    /**
     * The constructor is protected, so other code uses this instance or a subclass.
     */
    public static final GenFactoryImpl eINSTANCE = new GenFactoryImpl();

    protected GenFactoryImpl() {
    }

    public RelationSO createRelationSO() {
        return new RelationSO();
    }

    public ChangeLogEntrySO createChangeLogEntrySO() {
        return new ChangeLogEntrySO();
    }
}
