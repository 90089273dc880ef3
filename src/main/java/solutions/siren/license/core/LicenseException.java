package solutions.siren.license.core;

/**
 * Raised when a license can't be signed or when one of its values is invalid
 */
public class LicenseException extends RuntimeException {

    /**
     * Unchecked, so getters that parse a value can throw it without declaring it.
     */
    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
