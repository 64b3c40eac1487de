package de.vw.exam.server.bo.modelling.modelimporter.loader;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.Monitor;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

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
        entries.put(VERSION, entries.get(VERSION).replace(";x;0;0;3;", ";x;0;3;")
                .replace("elementid;elementkind;type;parentid;thename;lastwritedate;lastwriteby;isgeneric;isdeprecated",
                        "ElementId;ElementKind;Type;ParentId;TheName;LastWriteDate;LastWriteBy;IsGeneric")
                .replace("IPump;0;x;0;3;", "IPump;0;x;0;3;Uses {@link I9000007}"));
        entries.put("Relations.csv", entries.get("Relations.csv") + "9000003;23;9000007;1\n");
        entries.put("XmElmtEnum.csv", "comment;PYTYPE;ELEMENTID\nignored;4;9000007\n");
        entries.put("XmElmtAttachment.csv", entries.get("XmElmtAttachment.csv").replace("9000010;0;", "9000010;1;"));
        entries.put("zip_lob_8000001", "See {@link I9000003}");
        importModel(session, entries, options(false, false), new Monitor());

        final Object pump = value("select id from xmelmt where uuid='6f1c2a10-0003-4c6e-9a55-2b7d1e000003'");
        final Object mode = value("select id from xmelmt where uuid='6f1c2a10-0007-4c6e-9a55-2b7d1e000007'");
        assertEquals("Uses {@link I" + mode + "}", value("select descrser from xmelmtversion where elementid=?", pump));
        assertEquals("See {@link I" + pump + "}",
                value("select convert_from(lo_get(content), 'UTF8') from xmsharedblob"));
        assertEquals(4, value("select pytype from xmelmtenum where elementid=?", mode));
        assertEquals(0L, count("select * from xmelmtversion where isdeprecated"));
    }

    /** Each case: entry, text replaced (null: the whole entry), replacement, start of the message. */
    @Test
    void refusesMalformedEntries() throws Exception {
        final String[][] cases = {
            {VERSION, "IPump;0;x;0;0;3;", "IPump;0;x;0;0;3",
                "File cannot be parsed.\n  XmElmtVersion.csv\n  Row contains a wrong number of columns."},
            {"BlobIds.csv", null, "id\n8000001;1\n", "File cannot be parsed.\n  BlobIds.csv"},
            {VERSION, "IPump;0;x;0;0;3;", "IPump;0;x;0;0;;",
                "ZIP file misses a value in column\n  XmElmtVersion.csv\n  CONFIDENTIALITY"},
            {"Extra.csv", null, "a\n", "Unknown file in ZIP\n  Extra.csv"},
            {"XMELMTENUM.CSV", null, "elementid;pytype\n9000007;4\n", "Duplicate Filename in ZIP\n  XMELMTENUM.CSV"},
            {"zip_lob_8000002", null, "x", "Blob in ZIP but not in BlobIds.csv\n  8000002"},
            {"XmElmtAttachment.csv", "8000001", "8000002", "Attachment.ContentId refers missing Blob ID\n  8000002"}};
        final String session = resetDatabaseAndStartSession();
        for (final String[] c : cases) {
            final Map<String, String> entries = demo();
            entries.put(c[0], c[1] == null ? c[2] : entries.get(c[0]).replace(c[1], c[2]));
            final String message = assertThrows(ImportNotPossibleException.class,
                    () -> importModel(session, entries, options(false, false), new Monitor())).getMessage();
            assertTrue(message.startsWith(c[3]), message);
        }
        assertEquals(0L, count("select * from xmelmt where uuid like '6f1c2a10-%'"));
    }
}
