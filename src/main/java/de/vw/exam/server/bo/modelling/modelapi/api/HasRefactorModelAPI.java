package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Gives access to the model APIs that a refactoring import works with.
 */
public interface HasRefactorModelAPI {

    /** @return the read access to the model */
    IModelAPI modelAPI();

    /** @return the API that saves changes of the model */
    IChangeModelAPI changeModelAPI();

    /** @return the API that computes refactorings of the model */
    IRefactorModelAPI refactorModelAPI();
}
