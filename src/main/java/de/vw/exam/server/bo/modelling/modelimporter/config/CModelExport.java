/*
 * Pairs the converted configuration with the converted domains of one model export;
 * ConvertModelExport fills both, using CModelDomain.NONE when there are no domains.
 */
package de.vw.exam.server.bo.modelling.modelimporter.config;

import java.util.Arrays;

public class CModelExport {

    private final CModelConfig modelConfig;
    private final CModelDomain[] modelDomains;

    public CModelExport(CModelConfig modelConfig, CModelDomain[] modelDomains) {
        this.modelConfig = modelConfig;
        this.modelDomains = modelDomains;
    }

    public CModelConfig getModelConfig() {
        return modelConfig;
    }
    public CModelDomain[] getModelDomains() {
        return modelDomains;
    }
    @Override
    public String toString() {
        return "CModelExport [mc=" + modelConfig + ", md=" + Arrays.toString(modelDomains) + "]";
    }
}
