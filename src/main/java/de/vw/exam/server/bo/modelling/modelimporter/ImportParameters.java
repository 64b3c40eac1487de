/*
 * Import options extended with the mutable state that is handed between import steps: the model
 * export, the id map, the config lines, the deleted element ids, and sets of version config ids
 * and model domain ids. The collections are final and returned directly, so steps fill them in
 * place.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelExport;
import de.vw.exam.server.common.util.ImportIdMap;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportParameters extends ImportOptions {

    /**
     * Null until set; ImportModelAPI skips publishing and config import while it is null.
     */
    private CModelExport modelExport;
    private boolean exportedBefore48 = false;
    private final ImportIdMap idMap = new ImportIdMap();
    private final List<XmVersionConfigLinePO> configLinePOs = new ArrayList<>();
    private final List<String> elementsDeleted = new ArrayList<>();
    private final IJobProgressMonitor monitor;

    /**
     * Like the other collections, returned as is by its getter, so callers change the held set.
     */
    private final Set<Long> allVersionConfigIds = new HashSet<>();
    private final Set<Long> allModelDomainIds = new HashSet<>();

    public ImportParameters(final ImportOptions importOptions, final IJobProgressMonitor monitor) {
        super(importOptions);
        this.monitor = monitor;
    }

    public CModelExport getModelExport() {
        return modelExport;
    }

    public void setModelExport(final CModelExport modelExport) {
        this.modelExport = modelExport;
    }

    public boolean isExportedBefore48() {
        return exportedBefore48;
    }

    public void setExportedBefore48(final boolean exportedBefore48) {
        this.exportedBefore48 = exportedBefore48;
    }

    public ImportIdMap getIdMap() {
        return idMap;
    }

    public List<XmVersionConfigLinePO> getConfigLinePOs() {
        return configLinePOs;
    }

    public List<String> getElementsDeleted() {
        return elementsDeleted;
    }

    public IJobProgressMonitor getMonitor() {
        return monitor;
    }

    public Set<Long> getAllVersionConfigIds() {
        return allVersionConfigIds;
    }

    public Set<Long> getAllModelDomainIds() {
        return allModelDomainIds;
    }

    @Override
    public String toString() {
        // Wraps the field text from toStringImpl in "ImportParameters [ ... ]".
        final StringBuilder sb = new StringBuilder(222).append("ImportParameters [");
        return toStringImpl(sb).append("]").toString();
    }

    @Override
    public StringBuilder toStringImpl(final StringBuilder sb) {
        // Appends after the parent's fields; the config lines, the monitor and the two id sets are
        // left out.
        return super.toStringImpl(sb).append(", modelExport=").append(modelExport).append(", exportedBefore48=")
                .append(exportedBefore48).append(", idMap=").append(idMap).append(", elementsDeleted=")
                .append(elementsDeleted);
    }
}
