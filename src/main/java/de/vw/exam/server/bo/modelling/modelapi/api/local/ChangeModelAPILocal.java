package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;

/**
 * Local business interface of the change model API bean, bound as java:global/exam/ChangeModelAPILocal.
 */
public interface ChangeModelAPILocal extends IChangeModelAPI {
}
