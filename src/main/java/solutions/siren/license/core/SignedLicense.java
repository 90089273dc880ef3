package solutions.siren.license.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.util.io.Streams;

/**
 * A license read from a signed PGP message, as {@link UnsignedLicense#sign} writes it.
 * The license is valid if its signature is verified by a key of the given public key ring.
 */
public class SignedLicense extends AbstractLicense {

    private final boolean verified;

    /**
     * Reads a signed license
     * @param signedLicense The signed PGP message, armored or binary
     * @param publicKeys The public key ring holding the key of the signer
     * @throws IOException
     * @throws PGPException if the message is not a signed license
     */
    public SignedLicense(InputStream signedLicense, InputStream publicKeys) throws IOException, PGPException {
        // The decoder stream takes armored or binary key rings.
        JcaPGPPublicKeyRingCollection keyRings = new JcaPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(publicKeys));

        JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(signedLicense));
        Object object = factory.nextObject();
        // A compressed message is unwrapped, and its packets are read from inside it. Otherwise
        // the outer factory goes on reading.
        if (object instanceof PGPCompressedData) {
            factory = new JcaPGPObjectFactory(((PGPCompressedData) object).getDataStream());
            object = factory.nextObject();
        }
        // The one-pass signature must come first. Only the first one is used.
        PGPOnePassSignature onePassSignature = next(object, PGPOnePassSignatureList.class).get(0);
        // Null when the signer's key is not in the ring. The licence is then unverified, but its
        // properties are still loaded.
        PGPPublicKey publicKey = keyRings.getPublicKey(onePassSignature.getKeyID());

        // The content is read in full because the signature packet that checks it follows the
        // literal data.
        byte[] content = Streams.readAll(next(factory.nextObject(), PGPLiteralData.class).getInputStream());
        // The signature list is read even when the key is missing, so a malformed message throws
        // whichever key ring is given.
        PGPSignatureList signatures = next(factory.nextObject(), PGPSignatureList.class);

        if (publicKey != null) {
            onePassSignature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastleProvider.PROVIDER_NAME), publicKey);
            onePassSignature.update(content);
            // Changed content or a different signing key makes this false rather than throwing.
            this.verified = onePassSignature.verify(signatures.get(0));
        } else {
            this.verified = false;
        }
        // Loads the exact bytes that were verified, as UTF-8 rather than the ISO-8859-1 that
        // Properties assumes for streams.
        this.licenseProperties.load(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8));
    }

    /**
     * Any other packet type, or null at the end of the stream, becomes a PGPException.
     */
    private static <T> T next(Object object, Class<T> type) throws PGPException {
        if (!type.isInstance(object)) {
            throw new PGPException("The license is not a signed PGP message");
        }
        return type.cast(object);
    }

    @Override
    public boolean isValid() {
        return this.verified;
    }
}
