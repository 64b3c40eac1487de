package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;

/**
 * Local business interface of the model API bean, bound as java:global/exam/ModelAPILocal.
 */
public interface ModelAPILocal extends IModelAPI {
}
