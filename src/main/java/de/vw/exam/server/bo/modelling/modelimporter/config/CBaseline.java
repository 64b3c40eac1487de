/*
 * Holds one baseline read from a model export: its name and raw id, descriptive values set in one
 * chained call, and either a mapped database id or a baseline kind. ConvertModelExport sets the
 * kind when the raw id is one of the letters N, W, L or P and the mapped id otherwise, so mappedId
 * stays 0 for kinded baselines and baselineKind stays null for mapped ones.
 */
package de.vw.exam.server.bo.modelling.modelimporter.config;

public class CBaseline {

    private long mappedId; // the ID in the EXAM-VS DB (baselineid)
    private String baselineKind;
    private final String name; // the logical name of the baseline
    private final String rawBaselineId; // the ID in the model
    private Long creationDate;
    private String author;
    private String description;
    private String properties;

    public CBaseline(String name, String rawBaselineId) {
        this.name = name;
        this.rawBaselineId = rawBaselineId;
    }

    /**
     * Replaces all four descriptive values at once and returns this, so it can follow the
     * constructor directly.
     */
    public CBaseline set(Long newCreationDate, String newAuthor, String newDescription, String newProperties) {
        this.creationDate = newCreationDate;
        this.author = newAuthor;
        this.description = newDescription;
        this.properties = newProperties;
        return this;
    }
    
    public long getMappedId() {
        return mappedId;
    }
    
    public void setMappedId(long mappedId) {
        this.mappedId = mappedId;
    }

    public String getBaselineKind() {
        return baselineKind;
    }

    public void setBaselineKind(String baselineKind) {
        this.baselineKind = baselineKind;
    }

    public String getName() {
        return name;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getProperties() {
        return properties;
    }

    public String getRawBaselineId() {
        return rawBaselineId;
    }

    @Override
    public String toString() {
        return "CBaseline [name=" + name + ", rawId=" + rawBaselineId
                + ", kind=" + baselineKind + ", id=" + mappedId + "]";
    }
}
