package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;

/**
 * Local business interface of the refactor model API bean, bound as
 * java:global/exam/RefactorModelAPILocal.
 */
public interface RefactorModelAPILocal extends IRefactorModelAPI {
}
