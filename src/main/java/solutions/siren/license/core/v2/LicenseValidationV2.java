package solutions.siren.license.core.v2;

import solutions.siren.license.core.AbstractLicenseValidation;

/**
 * This class used to return the result of a license verification process.
 */
public class LicenseValidationV2 extends AbstractLicenseValidation {

}
