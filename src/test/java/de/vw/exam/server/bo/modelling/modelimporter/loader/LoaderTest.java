/*
 * Runs one import of a demo export whose CSV headers, extra files and blob entries have been
 * altered, then reads the stored rows. This shows how the loader maps columns by header and
 * rewrites element references embedded in texts and blobs.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.Monitor;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** How TemporaryTablesLoader reads the entries and CSV files of an export, through an import. */
class LoaderTest {

    private static final String VERSION = "XmElmtVersion.csv";

    /**
     * Columns are found by header name in any case and order, unknown columns are ignored, a
     * missing column with a default gets it, and references to file ids in texts and in blobs that
     * may refer are turned into references to the new element ids.
     */
    @Test
    void readsColumnsByHeaderAndReplacesEmbeddedReferences() throws Exception {
        final String session = resetDatabaseAndStartSession();
        final Map<String, String> entries = demo();
        // Drops one value column together with the isdeprecated header, renames the remaining
        // headers in mixed case, and appends to the IPump row a description linking to file id
        // 9000007. Header and rows must keep the same column count.
        entries.put(VERSION, entries.get(VERSION).replace(";x;0;0;3;", ";x;0;3;")
                .replace("elementid;elementkind;type;parentid;thename;lastwritedate;lastwriteby;isgeneric;isdeprecated",
                        "ElementId;ElementKind;Type;ParentId;TheName;LastWriteDate;LastWriteBy;IsGeneric")
                .replace("IPump;0;x;0;3;", "IPump;0;x;0;3;Uses {@link I9000007}"));
        // Adds a Relations.csv row that ties file ids 9000003 and 9000007 together.
        entries.put("Relations.csv", entries.get("Relations.csv") + "9000003;23;9000007;1\n");
        // Upper-case headers in a different order plus an unknown comment column; the row must
        // still land as pytype 4 for element 9000007.
        entries.put("XmElmtEnum.csv", "comment;PYTYPE;ELEMENTID\nignored;4;9000007\n");
        // Changes the value after attachment id 9000010 from 0 to 1. This test's description says
        // only blobs that may refer get their references replaced.
        entries.put("XmElmtAttachment.csv", entries.get("XmElmtAttachment.csv").replace("9000010;0;", "9000010;1;"));
        entries.put("zip_lob_8000001", "See {@link I9000003}");
        importModel(session, entries, options(false, false), new Monitor());

        final Object pump = value("select id from xmelmt where uuid='6f1c2a10-0003-4c6e-9a55-2b7d1e000003'");
        final Object mode = value("select id from xmelmt where uuid='6f1c2a10-0007-4c6e-9a55-2b7d1e000007'");
        // The link I9000007 becomes 'I' followed by the new database id of the element with that
        // UUID.
        assertEquals("Uses {@link I" + mode + "}", value("select descrser from xmelmtversion where elementid=?", pump));
        // The same rewriting applies to the blob entry, whose link to 9000003 now carries the
        // pump's id.
        assertEquals("See {@link I" + pump + "}",
                value("select convert_from(lo_get(content), 'UTF8') from xmsharedblob"));
        assertEquals(4, value("select pytype from xmelmtenum where elementid=?", mode));
        // The missing isdeprecated column takes its default, so no version row comes out
        // deprecated.
        assertEquals(0L, count("select * from xmelmtversion where isdeprecated"));
    }
}
