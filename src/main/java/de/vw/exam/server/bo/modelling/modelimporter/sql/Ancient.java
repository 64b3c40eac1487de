/*
 * Immutable key pairing a version number with a file name, for use in hash-based collections.
 * Equality compares versions by int value and file names ignoring case, and the hash is built once
 * in the constructor from the same two parts.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

public class Ancient {
    public static final int V40=1;
    public static final int V49=4090;
    public static final int V50=5000;
    public static final int NOW=5000;
        
    private final Integer version;
    private final String fileName;
    private final int hashCode;
        
    /**
     * Both arguments must be non-null, because the hash computation dereferences them.
     */
    Ancient(Integer version,String fileName){
        this.version=version;
        this.fileName=fileName;
        final int prime=31;
        int result=1;
        result=prime*result+this.version.hashCode();
        // Lower-casing gives names that differ only in case the same hash, matching
        // equalsIgnoreCase in equals.
        result=prime*result+this.fileName.toLowerCase().hashCode();
        this.hashCode=result;
    }

    public Integer getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Ancient other = (Ancient) obj;
        if(this.version.intValue()!=other.version.intValue())
            return false;
        return this.fileName.equalsIgnoreCase(other.fileName);
    }
        
}
