/*
 * Holds the export file version numbers the importer accepts, in ascending order. List.of makes
 * the list unmodifiable, so supporting another format means editing the declaration itself.
 */
package de.vw.exam.shared.common.constants;

import java.util.List;

/**
 * Constants of the model export file.
 */
public final class ExportConstants {

    /**
     * The export file versions the importer accepts (the "Version" entry of the ZIP's Properties).
     * 1 is the version of a file without that entry (Exam 4.0); 4060, 4080 and 4090 are the 4.6,
     * 4.8 and 4.9 formats; 5000 is the current format. ImportFile registers the file names of
     * each number, so no number may be above 5000.
     */
    public static final List<Integer> IMPORT_MAGIC_NUMBERS = List.of(1, 4060, 4080, 4090, 5000);

    /**
     * Private, so the class cannot be instantiated.
     */
    private ExportConstants() {
    }
}
