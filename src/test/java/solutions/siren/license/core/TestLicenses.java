package solutions.siren.license.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Signs licenses with the test key pair of src/test/resources (made with gpg) and reads them back
 */
public class TestLicenses {

    public static final char[] PASSPHRASE = "test".toCharArray();

    public static InputStream resource(String name) {
        // The leading slash resolves from the class path root, not from this package.
        return TestLicenses.class.getResourceAsStream("/" + name);
    }

    /**
     * Signs the content with the signer's secret key and reads it back with the given public key ring
     */
    public static SignedLicense signAndRead(String content, String publicKeys) throws Exception {
        // Always signed with the signer's key. Reading it with other.pub.asc leaves it unverified.
        String signed = new UnsignedLicense(content).sign(resource("signer.sec.asc"), null, PASSPHRASE);
        return new SignedLicense(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)), resource(publicKeys));
    }
}
