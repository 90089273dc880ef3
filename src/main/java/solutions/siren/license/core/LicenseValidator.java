package solutions.siren.license.core;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a license. A license is valid if it is verified, has been issued, has not expired and the number of nodes is not greater than
 * the maximum number allowed by the license
 */
public class LicenseValidator {
    /**
     * Defaults to Integer.MAX_VALUE, so unless setNumNodes is called, any license whose max nodes
     * is below that limit fails the node check.
     */
    private int numNodes = Integer.MAX_VALUE;
    private static Logger logger = LoggerFactory.getLogger(LicenseValidator.class);

    public void setNumNodes(int numNodes) {
        this.numNodes = numNodes;
    }
    /**
     * Returns true if the license is valid, false otherwise
     */
    public boolean isValid(SirenLicense license) {
        // Checked first, so the properties of unverified content are never consulted.
        if (!license.isVerified()) {
            logger.warn("Invalid Siren's License: license not verified");
            return false;
        }
        if (this.numNodes > license.getMaxNodes()) {
            logger.warn("Invalid Siren's License: too many nodes {} > {}", this.numNodes, license.getMaxNodes());
            return false;
        }
        // Both license dates parse to local midnight, so a license counts as expired from the
        // start of its valid date.
        Date currentDate = new Date();
        if (currentDate.before(license.getIssueDate())) {
            logger.warn("Invalid Siren's License: current date is before issue date");
            return false;
        }
        if (currentDate.after(license.getValidDate())) {
            logger.warn("Invalid Siren's License: expired");
            return false;
        }
        return true;
    }

}
