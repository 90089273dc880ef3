/*
 * Compares a license's federate node and session limits against the platform's actual counts and
 * records each limit that is exceeded. The counts default to Integer.MAX_VALUE, so they must be
 * set before validation; otherwise any finite limit fails.
 */
package solutions.siren.license.core.v2;

import solutions.siren.license.core.AbstractLicenseValidator;

public class LicenseValidatorV2 extends AbstractLicenseValidator<SirenLicenseV2, LicenseValidationV2> {

    // the underlying platform capacity
    private int federateNumNodes = Integer.MAX_VALUE;
    private int federateNumConcurrentSessions = Integer.MAX_VALUE;

    public LicenseValidatorV2() {
    }

    public void setFederateNumNodes(int federateNumNodes) {
        this.federateNumNodes = federateNumNodes;
    }

    public void setFederateNumConcurrentSessions(int federateNumConcurrentSessions) {
        this.federateNumConcurrentSessions = federateNumConcurrentSessions;
    }

    private String message(String property, int current, int max) {
        // e.g. This Siren installation is currently running above licensed capacity (current nodes: 2, max licenced: 1)
        return String.format("This Siren installation is currently running above licensed capacity (current %s: %s, max licenced: %s)", property, current, max);
    }

    @Override
    protected LicenseValidationV2 checkValidity(SirenLicenseV2 license, LicenseValidationV2 licenseValidation) {

        // The check is strictly greater-than, so 3 nodes against a limit of 3 passes. A stored
        // limit of -1 reads as Integer.MAX_VALUE, so even the default count passes.
        if (this.federateNumNodes > license.getFederateMaxNodes()) {
            licenseValidation.valid(false);
            licenseValidation.addInvalidParameter(license.getFederateMaxNodesField(), message("nodes", this.federateNumNodes, license.getFederateMaxNodes()));
        }

        // This check runs independently of the node check, so both failures can be reported at
        // once.
        if (this.federateNumConcurrentSessions > license.getFederateMaxConcurrentSessions()) {
            licenseValidation.valid(false);
            licenseValidation.addInvalidParameter(license.getFederateMaxConcurrentSessionsField(), message("sessions", this.federateNumConcurrentSessions, license.getFederateMaxConcurrentSessions()));
        }

        return licenseValidation;
    }

    @Override
    protected LicenseValidationV2 newLicenseValidation() {
        return new LicenseValidationV2();
    }
}
