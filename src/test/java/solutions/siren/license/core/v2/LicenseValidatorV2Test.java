/*
 * Checks LicenseValidatorV2 results in detail: both the validity flag and the map of invalid
 * parameters keyed by license field name. Test licenses are built unsigned, serialized, signed
 * with the test key and read back verified, so the date and capacity checks are what get
 * exercised. The built-in community and empty licenses are validated directly, without signing,
 * and the tests expect them to pass verification.
 */
package solutions.siren.license.core.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solutions.siren.license.core.TestLicenses.signAndRead;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LicenseValidatorV2Test {

    /** A licence for 2 nodes and 5 sessions, issued the given number of days ago, signed and verified */
    private static SirenLicenseV2 license(int issuedDaysAgo, int duration) throws Exception {
        SirenLicenseV2 license = new SirenLicenseV2();
        license.setIssueDate(LocalDate.now().minusDays(issuedDaysAgo));
        license.setDuration(duration);
        license.setFederateMaxNodes(2);
        license.setFederateMaxConcurrentSessions(5);
        // Reading back through SignedLicense makes the license verified. The unsigned builder
        // itself would be rejected before any other check.
        return new SirenLicenseV2(signAndRead(license.toString(), "signer.pub.asc"));
    }

    private static LicenseValidationV2 validate(SirenLicenseV2 license, int nodes, int sessions) {
        LicenseValidatorV2 validator = new LicenseValidatorV2();
        validator.setFederateNumNodes(nodes);
        validator.setFederateNumConcurrentSessions(sessions);
        return validator.validate(license);
    }

    @Test
    void acceptsAVerifiedLicenseWithinItsCapacityAndDates() throws Exception {
        // Running exactly at capacity, 2 nodes and 5 sessions, is valid, so the limits include
        // their maximum.
        LicenseValidationV2 validation = validate(license(0, 10), 2, 5);
        assertTrue(validation.isValid());
        assertEquals(Map.of(), validation.getInvalidParameters());
    }

    @Test
    void reportsEachParameterAboveTheLicensedCapacity() throws Exception {
        // Each parameter over its limit gets its own entry, whose message gives the current and
        // the licensed value. Both entries are recorded in the same result.
        LicenseValidationV2 validation = validate(license(0, 10), 3, 6);
        assertFalse(validation.isValid());
        assertEquals(Map.of(
                "permissions.federate.max_nodes", "This Siren installation is currently running above licensed capacity (current nodes: 3, max licenced: 2)",
                "permissions.federate.max_concurrent_sessions", "This Siren installation is currently running above licensed capacity (current sessions: 6, max licenced: 5)"),
                validation.getInvalidParameters());
    }

    @Test
    void reportsTheDateOfALicenseNotYetIssuedOrExpired() throws Exception {
        // Issued 5 days in the future, only issue_date is reported. Capacity within its limits
        // adds no entries.
        LicenseValidationV2 notYetIssued = validate(license(-5, 10), 2, 5);
        assertFalse(notYetIssued.isValid());
        assertEquals(Set.of("issue_date"), notYetIssued.getInvalidParameters().keySet());

        // Issued 20 days ago with a 10-day duration, the valid date is 10 days past, so only
        // valid_date is reported.
        LicenseValidationV2 expired = validate(license(20, 10), 2, 5);
        assertFalse(expired.isValid());
        assertEquals(Set.of("valid_date"), expired.getInvalidParameters().keySet());
    }

    @Test
    void rejectsAnUnverifiedLicenseBeforeAnyOtherCheck() {
        // An unsigned license stops at the verification check, so the result is invalid with no
        // parameters recorded.
        LicenseValidationV2 validation = validate(new SirenLicenseV2(), 1, 1);
        assertFalse(validation.isValid());
        assertEquals(Map.of(), validation.getInvalidParameters());
    }

    @Test
    void validatesTheBuiltInLicenses() {
        // The community license allows 1 node. Running 2 nodes reports only max_nodes, since 1
        // session stays within its limit.
        assertTrue(validate(new SirenCommunityLicenseV2(), 1, 1).isValid());
        assertEquals(Set.of("permissions.federate.max_nodes"), validate(new SirenCommunityLicenseV2(), 2, 1).getInvalidParameters().keySet());

        SirenEmptyLicenseV2 empty = new SirenEmptyLicenseV2();
        // The empty license allows 1 node and 0 sessions, so a single session already exceeds it.
        assertEquals(1, empty.getFederateMaxNodes());
        assertEquals(0, empty.getFederateMaxConcurrentSessions());
        assertTrue(validate(empty, 1, 0).isValid());
        assertFalse(validate(empty, 1, 1).isValid());
    }
}
