/*
 * Holds one model configuration after id mapping, either in a full form with name, domain
 * versions, parent configurations and descriptive texts, or in a reduced form that keeps only the
 * ids and is flagged as duplicate. ConvertModelExport builds the reduced form when the
 * configuration's cannot-be-imported text is not empty, and it builds parents recursively, so a
 * parent may itself be reduced.
 */
package de.vw.exam.server.bo.modelling.modelimporter.config;

import java.util.Arrays;

/**
 * 
 * The ModelConfig entity bean.
 * 
 */
public class CModelConfig {

    /**
     * Empty array, used when no parents are set.
     */
    public static final CModelConfig[] NONE = new CModelConfig[0];
    
    private final Long mappedID;
    private final String rawId;
    /**
     * Fixed by the chosen constructor; the reduced constructor sets it true and leaves name,
     * group, description and properties null.
     */
    private final boolean isDuplicate;
    private String name; // can be changed if creating unique name
    private String group;
    private String description;
    private String properties;
    // read from model
    private final CDomainVersion[] domains; // = NONE if not set
    private final CModelConfig[] parents; // = NONE if not set

    /**
     * Constructor for duplicate config.
     */
    public CModelConfig(Long mappedID, String rawId) {
        this.mappedID = mappedID;
        this.rawId = rawId;
        this.isDuplicate = true;
        this.name = null;
        // The reduced form gets the shared empty arrays, so callers can iterate domains and
        // parents without null checks.
        this.domains = CDomainVersion.NONE;
        this.parents = NONE;
    }

    /**
     * Constructor for new config.
     */
    public CModelConfig(Long mappedID, String rawId, String name, CDomainVersion[] domains, CModelConfig[] parents) {
        this.mappedID = mappedID;
        this.rawId = rawId;
        this.isDuplicate = false;
        this.name = name;
        this.domains = domains;
        this.parents = parents;
    }

    /**
     * Sets the three descriptive texts at once and returns this for chaining after the full
     * constructor.
     */
    public CModelConfig setGroupDescriptionProperties(String newGroup, String newDescription, String newProperties) {
        this.group = newGroup;
        this.description = newDescription;
        this.properties = newProperties;
        return this;
    }

    public Long getMappedID() {
        return mappedID;
    }
    
    /**
     * Unboxes mappedID, so a null id would throw NullPointerException here.
     */
    public long getMappedId() {
        return mappedID;
    }

    public String getRawId() {
        return rawId;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public String getDescription() {
        return description;
    }

    public String getProperties() {
        return properties;
    }

    public CDomainVersion[] getDomains() {
        return domains;
    }

    /**
     * Don't expect null but maybe empty.
     * 
     * @return zero or more parents
     */
    public CModelConfig[] getParents() {
        return parents;
    }

    @Override
    public String toString() {
        // The reduced form prints only its ids, as its name and arrays carry nothing.
        if (isDuplicate) {
            return "CModelConfig [rawId=" + rawId + ", id=" + mappedID + " (duplicate)]";
        }
        return "CModelConfig [rawId=" + rawId + ", name=\"" + name + "\", id=" + mappedID + ", group=" + group
                + ", domains=" + Arrays.toString(domains) + ", parents=" + Arrays.toString(parents) + "]";
    }
}
