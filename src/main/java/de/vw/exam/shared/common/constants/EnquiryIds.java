/*
 * Holds the string keys a job passes when it asks its user a question. Each key equals its
 * constant's name, and each documented argument says what the caller must supply with that key.
 */
package de.vw.exam.shared.common.constants;

/**
 * Ids of the questions a job asks its user through IJobProgressMonitor.askUser.
 */
public final class EnquiryIds {

    /** Elements with confidentiality SECRET become CONFIDENTIAL. Argument: their count. */
    public static final String CONFIDENTIALITY_SECRET_REPLACED = "CONFIDENTIALITY_SECRET_REPLACED";

    /** Test campaigns refer to model configurations that do not exist. Argument: the campaign names. */
    public static final String TESTCAMPAIGN_CONTAINS_MODELCONFIG_DEADLINK = "TESTCAMPAIGN_CONTAINS_MODELCONFIG_DEADLINK";

    /** New packages of the exported configuration have no model domain. Argument: one line per package. */
    public static final String MISSING_DOMAINS = "MISSING_DOMAINS";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private EnquiryIds() {
    }
}
