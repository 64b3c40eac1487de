/*
 * Checks imports that stop to ask an enquiry. The same input is imported twice in one session.
 * First a Monitor that agrees to nothing cancels the job, and the model must stay unchanged. Then
 * a Monitor built with the enquiry id agrees, and the import completes. Each test then checks in
 * the database what the agreed import did.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.shared.common.constants.EnquiryIds;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The enquiries of an import: a refusal cancels it and leaves the model as it was, an agreement goes on. */
class EnquiryTest {

    /** Refuses the enquiry, then agrees to it in the same session. */
    private static void refuseThenAgree(final Map<String, String> entries, final ImportOptions options,
            final String enquiry, final String expectedArgs) throws Exception {
        // Fresh database and session for each call. The agreeing import runs in this same session.
        final String session = resetDatabaseAndStartSession();
        final Map<String, String> before = modelState();
        final Monitor refusing = new Monitor();
        // The refusal surfaces as JobCanceledException, not as an import error.
        assertThrows(JobCanceledException.class, () -> importModel(session, entries, options, refusing));
        // The enquiry is asked exactly once before the job stops, and it comes with exactly the
        // expected argument.
        assertEquals(List.of(enquiry), refusing.asked);
        assertEquals(List.of(expectedArgs), refusing.enquiryArgs.get(enquiry));
        assertEquals(before, modelState());

        // This monitor agrees to the named enquiry, so the same entries now import, and the
        // enquiry is still asked once.
        final Monitor agreeing = new Monitor(enquiry);
        importModel(session, entries, options, agreeing);
        assertEquals(List.of(enquiry), agreeing.asked);
    }

    @Test
    void secretConfidentialityReplaced() throws Exception {
        // Confidentiality is raised from 3 to 4 on IPump and Mode. The expected argument "2"
        // matches the two edited rows.
        refuseThenAgree(demoWith("XmElmtVersion.csv", "IPump;0;x;0;0;3", "IPump;0;x;0;0;4",
                "XmElmtVersion.csv", "Mode;0;x;0;0;3", "Mode;0;x;0;0;4"), options(false, false),
                EnquiryIds.CONFIDENTIALITY_SECRET_REPLACED, "2");
        // After agreement, both elements are stored with confidentiality 3 instead of the secret
        // value.
        assertEquals(List.of(List.of("IPump", 3), List.of("Mode", 3)), rows("select thename, confidentiality::int"
                + " from xmelmtversion where thename in ('IPump', 'Mode') order by 1"));
    }

    @Test
    void missingDomains() throws Exception {
        // the exported configuration names the new package 'Extra', which ModelDomain.xml does not make a domain
        final Map<String, String> entries = demoWith(
                "ElementIds.csv", "9000020;", "9000011;6f1c2a10-0011-4c6e-9a55-2b7d1e000011;2\n"
                        + "9000022;6f1c2a10-0022-4c6e-9a55-2b7d1e000022;9\n9000020;",
                "XmElmtVersion.csv", "9000002;", "9000011;2;1;9000000;Extra;0;x;0;0;3;\n9000002;",
                "XmElmtPackage.csv", "9000002;", "9000011;;;\n9000002;",
                "ModelDomain.xml", "</config>", "  <domain packageId=\"9000011\" baseline=\"9000022\"/>\n  </config>");
        // so that the configuration may name a domain without pickers
        final ImportOptions options = options(false, false);
        options.setMayExtendConfig(true);
        refuseThenAgree(entries, options, EnquiryIds.MISSING_DOMAINS,
                "Extra (6f1c2a10-0011-4c6e-9a55-2b7d1e000011)");
        // After agreement, Extra exists without a domain.
        assertEquals(List.of(List.of("Extra")), rows("select v.thename from xmelmt e"
                + " join xmelmtversion v on v.elementid=e.id"
                + " where e.uuid='6f1c2a10-0011-4c6e-9a55-2b7d1e000011' and e.domainid is null"));

        // With this flag, a fresh import of the same entries asks nothing at all.
        options.setDontAskIfModelDomainMissing(true);
        final Monitor monitor = new Monitor();
        importModel(resetDatabaseAndStartSession(), entries, options, monitor);
        assertEquals(List.of(), monitor.asked);
    }

    @Test
    void testCampaignRefersToMissingModelConfig() throws Exception {
        // the campaign refers to the ModelConfig 9000021, listed in ElementIds only; the reference of Other links nothing
        final Map<String, String> entries = demoWith(
                "ElementIds.csv", "9000020;", "9000012;6f1c2a10-0012-4c6e-9a55-2b7d1e000012;152\n"
                        + "9000013;6f1c2a10-0013-4c6e-9a55-2b7d1e000013;152\n"
                        + "9000021;6f1c2a10-0021-4c6e-9a55-2b7d1e000021;8\n9000020;",
                "XmElmtVersion.csv", "9000002;", "9000012;152;1;9000002;Campaign;0;x;0;0;3;\n"
                        + "9000013;152;1;9000002;Other;0;x;0;0;3;\n9000002;",
                "Relations.csv", "9000004;", "9000012;94;9000021;1\n9000004;");
        // Campaign refers to 9000021, which is listed only in ElementIds.csv. Other's reference is
        // the text 'none'.
        entries.put("XmElmtTestCampaign.csv", "elementid;implser\n9000012;<tc><modelConfig ref='{@link I9000021}'/></tc>\n"
                + "9000013;<tc><modelConfig ref='none'/></tc>\n");
        refuseThenAgree(entries, options(false, false), EnquiryIds.TESTCAMPAIGN_CONTAINS_MODELCONFIG_DEADLINK,
                "Campaign");
        // After agreement, the model config 9000021 exists with kind 8 and receives the relation
        // of type 94.
        assertEquals(1L, count("select * from xmelmt e join xmrelation r on r.toelementid=e.id"
                + " where e.uuid='6f1c2a10-0021-4c6e-9a55-2b7d1e000021' and e.elementkind=8 and r.relationtype=94"));
        // Other's configuration element is dropped, leaving the empty element "<tc/>".
        assertEquals("<tc/>", value("select implser from xmelmttestcampaign t join xmelmt e on e.id=t.elementid"
                + " where e.uuid=?", "6f1c2a10-0013-4c6e-9a55-2b7d1e000013"));
    }
}
