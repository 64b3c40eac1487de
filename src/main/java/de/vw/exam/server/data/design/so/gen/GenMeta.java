/*
 * Offers one static access point to the singleton factory of the change-log SOs; the class itself
 * cannot be instantiated.
 */
package de.vw.exam.server.data.design.so.gen;

import de.vw.exam.server.data.design.so.gen.impl.GenFactoryImpl;

/**
 * Entry point of the change-log SOs.
 */
public final class GenMeta {

    /** The factory of the change-log SOs. */
    public static final GenFactoryImpl FACTORY = GenFactoryImpl.eINSTANCE;

    private GenMeta() {
    }
}
