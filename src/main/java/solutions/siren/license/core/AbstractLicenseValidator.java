/*
 * Runs the checks every license version shares, then passes the same result object to the subclass
 * for its own version-specific checks. An unverified license stops at the first check and gets no
 * invalid parameters. Otherwise, each failed date is recorded under the field name the license
 * supplies, and the subclass still runs, so one result can list several problems.
 * newLicenseValidation supplies a result that starts out valid.
 */
package solutions.siren.license.core;

import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a license. A license is valid if it is verified, has been issued, has not expired and passes the checks
 * of the subclass.
 */
public abstract class AbstractLicenseValidator<L extends AbstractSirenLicense, V extends AbstractLicenseValidation> {
    private static Logger logger = LoggerFactory.getLogger(AbstractLicenseValidator.class);

    public V validate(L license) {
        V licenseValidation = newLicenseValidation();
        // Returning here skips both the date checks and checkValidity, so the caller sees an
        // invalid result with an empty parameter map.
        if (!license.isVerified()) {
            logger.warn("Invalid Siren's License: license not verified");
            licenseValidation.valid(false);
            return licenseValidation;
        }
        // The comparisons are strict, so both boundary days pass: a license issued today with a
        // duration of 0 has a valid date of today and is accepted.
        LocalDate currentDate = LocalDate.now();
        if (currentDate.isBefore(license.getIssueDate())) {
            licenseValidation.valid(false);
            licenseValidation.addInvalidParameter(license.getIssueDateField(), "The current date is before the issue date of the license");
        }
        if (currentDate.isAfter(license.getValidDate())) {
            licenseValidation.valid(false);
            licenseValidation.addInvalidParameter(license.getValidDateField(), "The license has expired");
        }
        // This call runs even after a date failure, so capacity problems are reported alongside
        // date problems.
        return checkValidity(license, licenseValidation);
    }

    protected abstract V checkValidity(L license, V licenseValidation);

    protected abstract V newLicenseValidation();
}
