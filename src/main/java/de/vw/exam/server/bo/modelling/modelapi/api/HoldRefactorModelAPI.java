/*
 * A plain holder that returns the three APIs given to its constructor, so one object can be passed
 * wherever all three are needed.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Holds the three model APIs it is given.
 */
public class HoldRefactorModelAPI implements HasRefactorModelAPI {

    private final IModelAPI modelAPI;
    private final IChangeModelAPI changeModelAPI;
    private final IRefactorModelAPI refactorModelAPI;

    public HoldRefactorModelAPI(final IModelAPI modelAPI, final IChangeModelAPI changeModelAPI,
            final IRefactorModelAPI refactorModelAPI) {
        // Stored as given; nothing here checks for null.
        this.modelAPI = modelAPI;
        this.changeModelAPI = changeModelAPI;
        this.refactorModelAPI = refactorModelAPI;
    }

    @Override
    public IModelAPI modelAPI() {
        return modelAPI;
    }

    @Override
    public IChangeModelAPI changeModelAPI() {
        return changeModelAPI;
    }

    @Override
    public IRefactorModelAPI refactorModelAPI() {
        return refactorModelAPI;
    }
}
