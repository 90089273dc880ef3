/*
 * Exposes version 2 license limits as typed getters and setters over string properties held by the
 * base license. Setters write dates as yyyy-MM-dd and integers as decimal text, under the key that
 * each Field constant carries. Getters read the property back through that constant. They fall
 * back to its default when the property is absent and throw LicenseException when the text cannot
 * be parsed. The *Field methods return the property key, which LicenseValidatorV2 uses to name an
 * exceeded limit.
 */
package solutions.siren.license.core.v2;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.function.Supplier;

import solutions.siren.license.core.AbstractLicense;
import solutions.siren.license.core.AbstractSirenLicense;
import solutions.siren.license.core.LicenseException;
import solutions.siren.license.core.SignedLicense;

/**
 * An extension of the {@link AbstractSirenLicense} class that adds
 * licensing parameters for the Siren Federate and Investigate solution.
 */
public class SirenLicenseV2 extends AbstractSirenLicense {
    /**
     * The date setters and Field.getAsDateOrDefault share this pattern, so dates written here
     * parse back. Locale.US keeps formatting independent of the default locale.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd";

    public SirenLicenseV2() {
        super();
    }

    /**
     * Wraps a signed license
     */
    public SirenLicenseV2(SignedLicense license) {
        super(license);
    }

    /**
     * Loads a license from a file
     */
    public SirenLicenseV2(File inputFile) throws IOException {
        super(inputFile);
    }

    @Override
    public Version getVersion() {
        return Version.V2;
    }

    @Override
    public void setIssueDate(LocalDate date) {
        this.license.setProperty(Field.ISSUE_DATE.toString(), date.format(DateTimeFormatter.ofPattern(DATE_FORMAT).withLocale(Locale.US)));
    }

    @Override
    public LocalDate getIssueDate() {
        // A missing issue date defaults to yesterday and a missing valid date to tomorrow,
        // recomputed on every call.
        return Field.ISSUE_DATE.getAsDateOrDefault(this.license);
    }

    @Override
    public String getIssueDateField() {
        return Field.ISSUE_DATE.toString();
    }

    @Override
    public void setValidDate(LocalDate date) {
        this.license.setProperty(Field.VALID_DATE.toString(), date.format(DateTimeFormatter.ofPattern(DATE_FORMAT).withLocale(Locale.US)));
    }

    @Override
    public LocalDate getValidDate() {
        return Field.VALID_DATE.getAsDateOrDefault(this.license);
    }

    @Override
    public String getValidDateField() {
        return Field.VALID_DATE.toString();
    }

    public void setFederateMaxNodes(int maxNodes) {
        this.license.setProperty(Field.PERMISSIONS_FEDERATE_MAX_NODES.toString(), Integer.toString(maxNodes));
    }

    /**
     * Returns Integer.MAX_VALUE when the stored value is -1, and 0 when the property is missing.
     */
    public int getFederateMaxNodes() {
        return Field.PERMISSIONS_FEDERATE_MAX_NODES.getAsIntOrDefault(this.license);
    }

    public String getFederateMaxNodesField() {
        return Field.PERMISSIONS_FEDERATE_MAX_NODES.toString();
    }

    public void setFederateMaxConcurrentSessions(int maxConcurrentSessions) {
        this.license.setProperty(Field.PERMISSIONS_FEDERATE_MAX_CONCURRENT_SESSIONS.toString(), Integer.toString(maxConcurrentSessions));
    }

    public int getFederateMaxConcurrentSessions() {
        return Field.PERMISSIONS_FEDERATE_MAX_CONCURRENT_SESSIONS.getAsIntOrDefault(this.license);
    }

    public String getFederateMaxConcurrentSessionsField() {
        return Field.PERMISSIONS_FEDERATE_MAX_CONCURRENT_SESSIONS.toString();
    }

    public void setFederateSessionTimeout(int sessionTimeout) {
        this.license.setProperty(Field.PERMISSIONS_FEDERATE_SESSION_TIMEOUT.toString(), Integer.toString(sessionTimeout));
    }

    /**
     * Defaults to 90 when no timeout was set, unlike the other limits, which default to 0.
     */
    public int getFederateSessionTimeout() {
        return Field.PERMISSIONS_FEDERATE_SESSION_TIMEOUT.getAsIntOrDefault(this.license);
    }

    public void setInvestigateMaxDashboards(int maxDashboards) {
        this.license.setProperty(Field.PERMISSIONS_INVESTIGATE_MAX_DASHBOARDS.toString(), Integer.toString(maxDashboards));
    }

    public int getInvestigateMaxDashboards() {
        return Field.PERMISSIONS_INVESTIGATE_MAX_DASHBOARDS.getAsIntOrDefault(this.license);
    }

    public void setInvestigateMaxVirtualIndices(int maxVirtualIndices) {
        this.license.setProperty(Field.PERMISSIONS_INVESTIGATE_MAX_VIRTUAL_INDICES.toString(), Integer.toString(maxVirtualIndices));
    }

    public int getInvestigateMaxVirtualIndices() {
        return Field.PERMISSIONS_INVESTIGATE_MAX_VIRTUAL_INDICES.getAsIntOrDefault(this.license);
    }

    public void setInvestigateMaxGraphNodes(int maxGraphNodes) {
        this.license.setProperty(Field.PERMISSIONS_INVESTIGATE_MAX_GRAPH_NODES.toString(), Integer.toString(maxGraphNodes));
    }

    public int getInvestigateMaxGraphNodes() {
        return Field.PERMISSIONS_INVESTIGATE_MAX_GRAPH_NODES.getAsIntOrDefault(this.license);
    }

    /**
     * Each constant pairs a human-readable description, used in error messages, with the property
     * key returned by toString and a supplier of the value used when the key is missing.
     */
    public enum Field {
        ISSUE_DATE("issue date", "issue_date", () -> LocalDate.now().minusDays(1)),
        VALID_DATE("valid date", "valid_date", () -> LocalDate.now().plusDays(1)),
        PERMISSIONS_FEDERATE_MAX_NODES("maximum number of nodes", "permissions.federate.max_nodes", () -> 0),
        PERMISSIONS_FEDERATE_MAX_CONCURRENT_SESSIONS("maximum number of concurrent user sessions", "permissions.federate.max_concurrent_sessions", () -> 0),
        PERMISSIONS_FEDERATE_SESSION_TIMEOUT("session timeout", "permissions.federate.session_timeout", () -> 90),
        PERMISSIONS_INVESTIGATE_MAX_DASHBOARDS("maximum number of dashboards", "permissions.investigate.max_dashboards", () -> 0),
        PERMISSIONS_INVESTIGATE_MAX_VIRTUAL_INDICES("maximum number of virtual indices", "permissions.investigate.max_virtual_indices", () -> 0),
        PERMISSIONS_INVESTIGATE_MAX_GRAPH_NODES("maximum number of graph nodes", "permissions.investigate.max_graph_nodes", () -> 0);

        private final String description;
        private final String name;
        /**
         * This is a raw Supplier and the getters cast its result, so each field must be read by
         * the getter matching its default's type. Reading ISSUE_DATE as an int with the key
         * missing throws ClassCastException.
         */
        private final Supplier defaultValue;

        Field(String description, String name, Supplier defaultValue) {
            this.description = description;
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public Object getDefault() {
            return defaultValue.get();
        }

        /**
         * Package-private like getAsIntOrDefault, so only classes in this package read typed
         * values this way.
         */
        LocalDate getAsDateOrDefault(AbstractLicense license) {

            String date = license.getProperty(this.name);

            try {
                // A missing value returns the default without parsing. A value not matching
                // yyyy-MM-dd is rethrown as a LicenseException such as The valid date is invalid.
                if (date == null) {
                    return (LocalDate) this.getDefault();
                }
                return LocalDate.parse(date, DateTimeFormatter.ofPattern(DATE_FORMAT).withLocale(Locale.US));

            } catch (DateTimeParseException e) {
                throw new LicenseException(String.format("The %s is invalid", this.description), e);
            }
        }

        /**
         * An absent key gives the default. Text such as 5 gives 5, and -1 gives 2147483647. Other
         * negatives are returned unchanged. Non-numeric text or surrounding spaces raise a
         * LicenseException naming the field's description.
         */
        int getAsIntOrDefault(AbstractLicense license) {
            String value = license.getProperty(this.name);

            if (value == null) {
                return (int) this.getDefault();
            }

            try {
                int intValue = Integer.parseInt(value);
                // -1 stands for an unlimited value
                if (intValue == -1) {
                    return Integer.MAX_VALUE;
                }
                return intValue;
            } catch (NumberFormatException e) {
                throw new LicenseException(String.format("The %s is invalid", this.description), e);
            }
        }

        @Override
        public String toString() {
            // Returns the property key, not the description, so Field.X.toString() serves as the
            // lookup key throughout.
            return this.name;
        }
    }
}
