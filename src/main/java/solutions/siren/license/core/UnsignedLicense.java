/*
 * Holds license properties loaded from a file or string and signs their content into an
 * ASCII-armored OpenPGP message. sign picks a signing key via readSecretKey and unlocks it with
 * extractPrivateKey. It then writes a one-pass signature packet, the content as a literal data
 * packet and the signature, all wrapped in ZLIB compression and armor. The Bouncy Castle provider
 * must be registered under its standard name before sign runs, since each builder looks it up by
 * that name.
 */
package solutions.siren.license.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

public class UnsignedLicense extends AbstractLicense {

    public UnsignedLicense() {
    }

    /**
     * Loads a license from a file
     * @param file A license file
     * @throws IOException
     */
    public UnsignedLicense(File file) throws IOException {
        this.licenseProperties.load(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }

    /**
     * Loads a license from a string
     * @param licenseContent A string
     * @throws IOException
     */
    public UnsignedLicense(String licenseContent) throws IOException {
        // Unlike the file constructor, this one turns the text into bytes with the platform
        // default charset.
        this.licenseProperties.load(new ByteArrayInputStream(licenseContent.getBytes()));
    }

    /**
     * Signs the license content and returns it as an armored PGP message.
     * @param keysIn
     * @param keyUserId
     * @param keyPass
     * @throws IOException
     * @throws PGPException
     */
    public String sign(InputStream keysIn, String keyUserId, char[] keyPass) throws IOException, PGPException {

        // The key is read and unlocked first. An unmatched user id throws
        // IllegalArgumentException, and a wrong passphrase makes the extraction fail with
        // PGPException.
        PGPSecretKey          secretKey  = readSecretKey(keysIn, keyUserId);
        PGPPrivateKey         privateKey = extractPrivateKey(secretKey, keyPass);
        // The signature uses the key's own public-key algorithm with SHA-512 as digest, over the
        // content treated as binary data.
        PGPSignatureGenerator sGen = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), PGPUtil.SHA512).setProvider(BouncyCastleProvider.PROVIDER_NAME));
        sGen.init(PGPSignature.BINARY_DOCUMENT, privateKey);

        Iterator<String> it = secretKey.getPublicKey().getUserIDs();
        // Only the first user id of the chosen key is recorded as signer user id. It goes in the
        // hashed subpackets, so the signature covers it.
        if (it.hasNext()) {
            PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
            spGen.setSignerUserID(false, it.next());
            sGen.setHashedSubpackets(spGen.generate());
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStream armoredOutputStream = new ArmoredOutputStream(byteArrayOutputStream);
        PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
        BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(armoredOutputStream));
        // The one-pass header must come before the literal data so that a reader can compute the
        // digest while streaming the content.
        sGen.generateOnePassVersion(false).encode(bOut);

        PGPLiteralDataGenerator     lGen = new PGPLiteralDataGenerator();
        // The 1024-byte buffer makes the generator write partial-length packets, so the content
        // length need not be known in advance.
        OutputStream                lOut = lGen.open(bOut, PGPLiteralData.BINARY, "siren-license",
                new Date(), new byte[1024]);
        InputStream in = new ByteArrayInputStream(this.getContent().getBytes("utf-8"));

        int               ch;
        // Each byte goes both into the literal packet and into the signature digest, so the
        // signature covers exactly the UTF-8 bytes that are embedded.
        while ((ch = in.read()) >= 0) {
            lOut.write(ch);
            sGen.update((byte) ch);
        }

        // The order matters: the literal packet must end before the signature packet is written.
        // The compressor and the armor must then be closed to flush their trailers, or the message
        // is truncated.
        lGen.close();
        sGen.generate().encode(bOut);
        cGen.close();
        armoredOutputStream.close();

        return new String(byteArrayOutputStream.toByteArray());
    }

    /**
     * Opens a key ring collection and returns the first signing key matching the given user id
     * (or the first signing key if the user id is null).
     */
    private PGPSecretKey readSecretKey(InputStream inputStream, String userId) throws IOException, PGPException {
        // Accepts either armored or binary key ring input.
        InputStream decoderInputStream = PGPUtil.getDecoderStream(inputStream);

        PGPSecretKeyRingCollection pgpSec = new JcaPGPSecretKeyRingCollection(decoderInputStream);
        Iterator<PGPSecretKeyRing> keyRings = pgpSec.getKeyRings();
        while (keyRings.hasNext()) {
            PGPSecretKeyRing kRing = keyRings.next();

            Iterator<PGPSecretKey> secretKeys = kRing.getSecretKeys();
            while (secretKeys.hasNext()) {
                PGPSecretKey k = secretKeys.next();
                Iterator<String> userIds = k.getUserIDs();
                // Matching runs over each user id, so a key with no user ids is never chosen, even
                // when userId is null.
                while (userIds.hasNext()) {
                    String keyUserId = userIds.next();
                    if (keyIsAppropriate(userId, keyUserId, k)) {
                        return k;
                    }
                }
            }
        }

        throw new IllegalArgumentException("Can't find secret key in key ring.");
    }

    private PGPPrivateKey extractPrivateKey(PGPSecretKey secretKey, char[] keyPass) throws PGPException {

        PGPDigestCalculatorProvider calcProvider = new JcaPGPDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build();
        PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(calcProvider).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(keyPass);

        return secretKey.extractPrivateKey(decryptor);

    }

    private boolean keyIsAppropriate(String userId, String keyUserId, PGPSecretKey k) {
        // Requires a signing-capable key. A null userId accepts any user id.
        return k.isSigningKey() && (userId == null || userId.equals(keyUserId));
    }
}
