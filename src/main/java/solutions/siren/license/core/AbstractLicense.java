/*
 * Keeps a license's fields in a Properties table that subclasses fill and read directly.
 * Subclasses override isValid, and the base class alone never reports a license as valid. Fields
 * are read and written one key at a time, copied into a new map, or written out in .properties
 * form. Equality and hashing depend only on the properties, so licenses of different subclasses
 * with the same fields compare equal.
 */
package solutions.siren.license.core;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The properties of a license. A license is valid only once its signature has been verified.
 */
public abstract class AbstractLicense {

    static {
        // The provider is added only when none of that name is installed, so this works whether or
        // not the application registered it first.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    protected final Properties licenseProperties = new Properties();

    public void setProperty(String key, String value) {
        this.licenseProperties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return this.licenseProperties.getProperty(key);
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        // The cast holds for entries stored through setProperty or Properties.load, since both
        // store String keys.
        this.licenseProperties.forEach((key, value) -> properties.put((String) key, value));
        return properties;
    }

    /**
     * Returns the properties of the license in the .properties format
     */
    public String getContent() {
        StringWriter writer = new StringWriter();
        try {
            // Properties.store writes a timestamp comment line even when the comment is null; that
            // line is ignored when the content is loaded back.
            this.licenseProperties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    public boolean isValid() {
        // Subclasses that can prove a license, such as SignedLicense after checking its signature,
        // override this to return true.
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbstractLicense && this.licenseProperties.equals(((AbstractLicense) other).licenseProperties);
    }

    @Override
    public int hashCode() {
        return this.licenseProperties.hashCode();
    }
}
