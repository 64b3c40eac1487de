/*
 * Collects what it takes to create one model domain. The package version is fixed at construction,
 * and rights and circle ids are added one at a time before the data is handed on.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import de.vw.exam.server.data.design.po.structure.XmPackagePO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A model domain to be created: its unsaved package version, the rights on it and the circles it is
 * placed in.
 */
public class ModelDomainData {

    private final XmPackagePO packagePO;
    /**
     * Kept in add order; duplicates are not merged.
     */
    private final List<AssignSubjectData> rightsData = new ArrayList<>();
    private final List<Integer> circleIds = new ArrayList<>();

    public ModelDomainData(final XmPackagePO packagePO) {
        this.packagePO = packagePO;
    }

    public XmPackagePO getPackagePO() {
        return packagePO;
    }

    public void addRightsData(final AssignSubjectData data) {
        rightsData.add(data);
    }

    public List<AssignSubjectData> getRightsData() {
        // A read-only view: later adds show through it, but callers cannot add through it.
        return Collections.unmodifiableList(rightsData);
    }

    public void addCircleId(final int circleId) {
        // Stored boxed in add order, so a circle added twice appears twice.
        circleIds.add(Integer.valueOf(circleId));
    }

    public List<Integer> getCircleIds() {
        return Collections.unmodifiableList(circleIds);
    }
}
