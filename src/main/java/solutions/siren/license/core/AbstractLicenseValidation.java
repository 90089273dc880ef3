package solutions.siren.license.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of a license validation: whether the license is valid and, if not, its invalid parameters
 */
public abstract class AbstractLicenseValidation {

    /**
     * Starts valid, so a validation that records no failure stays valid.
     */
    private boolean valid = true;
    /**
     * Keeps the order in which failures were reported. Reporting the same field again replaces its
     * message.
     */
    private final Map<String, String> invalidParameters = new LinkedHashMap<>();

    public void valid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void addInvalidParameter(String field, String message) {
        this.invalidParameters.put(field, message);
    }

    /**
     * Returns the message of each invalid parameter, by field name
     */
    public Map<String, String> getInvalidParameters() {
        // This is the live map, not a copy.
        return this.invalidParameters;
    }
}
