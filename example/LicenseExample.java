import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import solutions.siren.license.core.SignedLicense;
import solutions.siren.license.core.SirenLicense;
import solutions.siren.license.core.v2.LicenseValidationV2;
import solutions.siren.license.core.v2.LicenseValidatorV2;
import solutions.siren.license.core.v2.SirenLicenseV2;

/**
 * The library as a signing tool and the product that checks its licence call it: signs an unsigned licence, reads
 * the signed licence back with the public key ring and validates it against the installation's capacity.
 */
public class LicenseExample {

    public static void main(String[] args) throws Exception {
        // Any other argument count prints the usage and exits with status 2 before any key ring is
        // opened.
        if (args.length != 6) {
            System.err.println("Arguments: unsigned-licence secret-key-ring passphrase public-key-ring nodes sessions");
            System.exit(2);
        }

        String signed;
        try (InputStream secretKeys = new FileInputStream(args[1])) {
            signed = new SirenLicense(args[0]).sign(secretKeys, null, args[2].toCharArray());
        }

        SirenLicenseV2 license;
        try (InputStream publicKeys = new FileInputStream(args[3])) {
            // The signed licence is armored text, so it is read back from its UTF-8 bytes. Its
            // signature is verified only if this public key ring holds the signer's key.
            license = new SirenLicenseV2(new SignedLicense(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)), publicKeys));
        }

        LicenseValidatorV2 validator = new LicenseValidatorV2();
        validator.setFederateNumNodes(Integer.parseInt(args[4]));
        validator.setFederateNumConcurrentSessions(Integer.parseInt(args[5]));
        // An unverified licence comes back invalid with no invalid parameters, because validation
        // stops before the date and capacity checks.
        LicenseValidationV2 validation = validator.validate(license);

        System.out.println("verified: " + license.isVerified());
        System.out.println("valid: " + validation.isValid());
        validation.getInvalidParameters().forEach((field, message) -> System.out.println(field + ": " + message));
    }
}
