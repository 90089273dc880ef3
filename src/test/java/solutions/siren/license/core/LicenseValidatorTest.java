/*
 * Checks the version-one LicenseValidator against two-node licenses. Each license is signed with
 * the test secret key and read back with either the matching public key ring or a different one.
 * The helper sets the issue date relative to the current time, so a negative issuedDaysAgo puts
 * the issue date in the future.
 */
package solutions.siren.license.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solutions.siren.license.core.TestLicenses.signAndRead;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

    /** A licence for 2 nodes, issued the given number of days ago, signed and read back with the given public key ring */
    private static SirenLicense license(int issuedDaysAgo, int duration, String publicKeys) throws Exception {
        SirenLicense license = new SirenLicense();
        // The version-one license takes a java.util.Date, so the offset is subtracted in
        // milliseconds.
        license.setIssueDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(issuedDaysAgo)));
        license.setDuration(duration);
        license.setMaxNodes(2);
        // toString produces the .properties content, which is then signed and read back as a
        // signed license.
        return new SirenLicense(signAndRead(license.toString(), publicKeys));
    }

    @Test
    void acceptsAVerifiedLicenseWithinItsNodesAndDates() throws Exception {
        LicenseValidator validator = new LicenseValidator();
        validator.setNumNodes(2);
        // Exactly 2 nodes against a limit of 2 is accepted.
        assertTrue(validator.isValid(license(0, 10, "signer.pub.asc")));
    }

    @Test
    void rejectsAnUnverifiedLicenseTooManyNodesAndDatesOutOfRange() throws Exception {
        LicenseValidator validator = new LicenseValidator();
        validator.setNumNodes(2);
        // Each case fails for a different reason. The other key ring leaves the license
        // unverified. -5 puts the issue date five days ahead. Issued 20 days ago with a 10-day
        // duration, the license expired 10 days ago.
        assertFalse(validator.isValid(license(0, 10, "other.pub.asc")));
        assertFalse(validator.isValid(license(-5, 10, "signer.pub.asc")));
        assertFalse(validator.isValid(license(20, 10, "signer.pub.asc")));

        // Running 3 nodes exceeds the licensed 2.
        validator.setNumNodes(3);
        assertFalse(validator.isValid(license(0, 10, "signer.pub.asc")));
    }
}
