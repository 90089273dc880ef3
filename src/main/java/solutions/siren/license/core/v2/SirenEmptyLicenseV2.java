/*
 * Stands in for a missing license with fixed, minimal permissions: one federate node, no sessions,
 * dashboards or graph nodes, validity of 365 days from today, and isVerified returning true.
 */
package solutions.siren.license.core.v2;

import java.time.LocalDate;

/**
 * An empty object pattern implementation of the {@link SirenLicenseV2} to avoid using nulls
 */
public class SirenEmptyLicenseV2 extends SirenLicenseV2 {

    private final static int DEFAULT_FEDERATE_MAX_NODES = 1;
    private final static int DEFAULT_FEDERATE_MAX_CONCURRENT_SESSIONS = 0;
    private final static int DEFAULT_INVESTIGATE_MAX_DASHBOARDS = 0;
    private final static int DEFAULT_INVESTIGATE_MAX_GRAPH_NODES = 0;

    /**
     * This enum shadows SirenLicenseV2.Field inside this class, which is why the constructor names
     * the parent's fields by their qualified name.
     */
    public enum Field {
        DESCRIPTION("description");

        private final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public SirenEmptyLicenseV2() {
        this.setProperty(Field.DESCRIPTION.toString(), "Siren Empty License");
        // Max virtual indices and session timeout are left unset, so their getters return the
        // field defaults, 0 and 90.
        this.setProperty(SirenLicenseV2.Field.PERMISSIONS_FEDERATE_MAX_NODES.toString(), Integer.toString(DEFAULT_FEDERATE_MAX_NODES));
        this.setProperty(SirenLicenseV2.Field.PERMISSIONS_FEDERATE_MAX_CONCURRENT_SESSIONS.toString(), Integer.toString(DEFAULT_FEDERATE_MAX_CONCURRENT_SESSIONS));
        this.setProperty(SirenLicenseV2.Field.PERMISSIONS_INVESTIGATE_MAX_DASHBOARDS.toString(), Integer.toString(DEFAULT_INVESTIGATE_MAX_DASHBOARDS));
        this.setProperty(SirenLicenseV2.Field.PERMISSIONS_INVESTIGATE_MAX_GRAPH_NODES.toString(), Integer.toString(DEFAULT_INVESTIGATE_MAX_GRAPH_NODES));
        // LocalDate.toString gives yyyy-MM-dd for four-digit years, which matches the pattern the
        // date getters parse.
        this.setProperty(SirenLicenseV2.Field.ISSUE_DATE.toString(), LocalDate.now().toString());
        this.setProperty(SirenLicenseV2.Field.VALID_DATE.toString(), LocalDate.now().plusDays(365).toString());
    }

    @Override
    public boolean isVerified() {
        return true;
    }
}
