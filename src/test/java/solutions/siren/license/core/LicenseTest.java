/*
 * Tests reading, parsing, signing and verifying licenses with both SirenLicense and
 * SirenLicenseV2. License files are written to a temporary directory, and the test key rings come
 * from class path resources. Signed licenses are made with the TestLicenses helpers and read back
 * through SignedLicense. This covers the full sign-then-verify path, verification with the wrong
 * key ring, a message signed by another PGP tool, and input that is not a signed message at all.
 */
package solutions.siren.license.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solutions.siren.license.core.TestLicenses.PASSPHRASE;
import static solutions.siren.license.core.TestLicenses.resource;
import static solutions.siren.license.core.TestLicenses.signAndRead;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solutions.siren.license.core.v2.SirenLicenseV2;

class LicenseTest {

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same file, so a test that writes twice reads only the latest
     * content.
     */
    private File write(String content) throws Exception {
        return Files.writeString(dir.resolve("license.properties"), content).toFile();
    }

    @Test
    void readsALicenseFile() throws Exception {
        // No valid date is given, and the test expects the default of tomorrow. A max_nodes of -1
        // is expected to become Integer.MAX_VALUE, and a missing session timeout to default to 90.
        // A license loaded from a plain file is expected to be unverified.
        File file = write("issue_date=2026-01-01\npermissions.federate.max_nodes=-1\npermissions.federate.max_concurrent_sessions=4\n");

        SirenLicenseV2 license = new SirenLicenseV2(file);
        assertEquals(LocalDate.of(2026, 1, 1), license.getIssueDate());
        assertEquals(LocalDate.now().plusDays(1), license.getValidDate());
        assertEquals(Integer.MAX_VALUE, license.getFederateMaxNodes());
        assertEquals(4, license.getFederateMaxConcurrentSessions());
        assertEquals(90, license.getFederateSessionTimeout());
        assertFalse(license.isVerified());

        // getProperties returns the raw strings as stored, with -1 left unchanged and no default
        // values added.
        assertEquals(Map.of("issue_date", "2026-01-01", "permissions.federate.max_nodes", "-1",
                "permissions.federate.max_concurrent_sessions", "4"), new SirenLicense(file).getProperties());
    }

    @Test
    void rejectsValuesThatAreNotNumbersOrDates() throws Exception {
        // Reading the file succeeds; malformed values are rejected only when a getter parses them.
        SirenLicenseV2 license = new SirenLicenseV2(write("issue_date=1 May 2026\npermissions.federate.max_nodes=many\n"));
        assertThrows(LicenseException.class, license::getIssueDate);
        assertThrows(LicenseException.class, license::getFederateMaxNodes);

        // The version-one keys are hyphenated. An unparseable max-nodes gives 0 here rather than
        // an exception, unlike the version-two getter.
        SirenLicense v1 = new SirenLicense(write("issue-date=1 May 2026\nmax-nodes=many\n"));
        assertThrows(LicenseException.class, v1::getIssueDate);
        assertEquals(0, v1.getMaxNodes());
    }

    @Test
    void signsALicenseFile() throws Exception {
        File file = write("issue_date=2026-01-01\npermissions.federate.max_nodes=2\n");

        // The user id picks the signing key from the secret key ring. The signed result is an
        // ASCII-armored PGP message.
        String signed = new SirenLicense(file).sign(resource("signer.sec.asc"), "Licence Signer <signer@example.com>", PASSPHRASE);
        assertTrue(signed.startsWith("-----BEGIN PGP MESSAGE-----"), signed);

        SirenLicense read = new SirenLicense(new SignedLicense(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)), resource("signer.pub.asc")));
        assertTrue(read.isVerified());
        // Equality compares properties only, so the verified license read back equals one loaded
        // from the same file.
        assertEquals(new SirenLicense(file), read);
    }

    @Test
    void refusesToSignASignedLicenseOrWithAUserThatHasNoKey() throws Exception {
        // A license that already wraps a signed license cannot be signed again and throws
        // LicenseException. A user id with no key in the ring throws IllegalArgumentException
        // instead.
        SirenLicense signed = new SirenLicense(signAndRead("max-nodes=2\n", "signer.pub.asc"));
        assertThrows(LicenseException.class, () -> signed.sign(resource("signer.sec.asc"), null, PASSPHRASE));
        assertThrows(IllegalArgumentException.class, () -> new SirenLicense().sign(resource("signer.sec.asc"), "nobody@example.com", PASSPHRASE));
    }

    @Test
    void verifiesASignedLicenseWithTheSignersKeyOnly() throws Exception {
        String content = "issue_date=2026-01-01\npermissions.federate.max_nodes=2\n";
        assertTrue(new SirenLicenseV2(signAndRead(content, "signer.pub.asc")).isVerified());

        // With a key ring that lacks the signer's key, the license is not verified, but its
        // properties are still loaded and readable.
        SirenLicenseV2 unverified = new SirenLicenseV2(signAndRead(content, "other.pub.asc"));
        assertFalse(unverified.isVerified());
        assertEquals(2, unverified.getFederateMaxNodes());
    }

    @Test
    void verifiesALicenseSignedWithGpg() throws Exception {
        // A message produced by another PGP tool is read and verified in the same way as one
        // produced by sign.
        SirenLicenseV2 license = new SirenLicenseV2(new SignedLicense(resource("gpg-signed.asc"), resource("signer.pub.asc")));
        assertTrue(license.isVerified());
        assertEquals(LocalDate.of(2027, 1, 1), license.getValidDate());
        assertEquals(2, license.getFederateMaxNodes());
    }

    @Test
    void refusesAMessageThatIsNotSigned() {
        // Bytes that are not a signed license must raise PGPException rather than yield an
        // unverified license.
        assertThrows(PGPException.class, () -> new SignedLicense(
                new ByteArrayInputStream(new byte[] {(byte) 0xcb, 0x05, 'b', 0, 0, 0, 0, 0}), resource("signer.pub.asc")));
    }
}
