package solutions.siren.license.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that holds properties of a Siren Enterprise License <br>
 * <br>
 * Exposes methods to sign a license and to read a signed license to verify its authenticity.
 * The class is a facade to a {@link SignedLicense} or an {@link UnsignedLicense} depending on the constructor used.
 */
public class SirenLicense {
    private static Logger logger = LoggerFactory.getLogger(SirenLicense.class);
    /**
     * Either an UnsignedLicense, which can still be edited and signed, or a SignedLicense read
     * back for verification.
     */
    private final AbstractLicense license;

    public static final String ISSUE_DATE = "issue-date";
    public static final String VALID_DATE = "valid-date";
    public static final String MAX_NODES  = "max-nodes";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public SirenLicense() {
        this.license = new UnsignedLicense();
    }
    public SirenLicense(SignedLicense license) {
        this.license = license;
    }
    public SirenLicense(String inputFile) throws IOException {
        this(new File(inputFile));
    }
    public SirenLicense(File inputFile) throws IOException {
        this.license = new UnsignedLicense(inputFile);
    }

    public boolean isVerified() {
        return this.license.isValid();
    }

    /**
     * Sign this license with the provided keys
     * @param keysIn Stream with the keys to sign the license 
     * @param keyUserId The user identifying the key to use to sign the license
     * @param keyPass The password for the secret key
     * @throws IOException
     * @throws PGPException
     */
    public String sign(InputStream keysIn, String keyUserId, char[] keyPass) throws IOException, PGPException {
        // Only an unsigned license can be signed; a signed one throws LicenseException.
        if (this.license instanceof UnsignedLicense) {
            return ((UnsignedLicense)this.license).sign(keysIn, keyUserId, keyPass);
        } else throw new LicenseException("License is already signed");
    }

    public void setIssueDate(Date date) {
        // Only the day is kept in yyyy-MM-dd form, so any time of day is dropped. A fresh
        // formatter is built on each call because SimpleDateFormat is not thread-safe.
        this.license.setProperty(ISSUE_DATE, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date));
    }

    public Date getIssueDate() {
        try {
            // Only a ParseException is wrapped in LicenseException.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(this.license.getProperty(ISSUE_DATE));
        } catch (ParseException e) {
            throw new LicenseException("The issue date of the license is invalid", e);
        }
    }

    /**
     * The issue date must already be set. Calendar.add rolls across month ends, so an issue date
     * on the 20th plus 15 days lands on the 5th of the next month.
     */
    public void setDuration(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getIssueDate());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        setValidDate(calendar.getTime());
    }

    public void setValidDate(Date date) {
        this.license.setProperty(VALID_DATE, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date));
    }

    public Date getValidDate() {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(this.license.getProperty(VALID_DATE));
        } catch (ParseException e) {
            throw new LicenseException("The valid date of the license is invalid", e);
        }
    }

    public void setMaxNodes(int maxNodes) {
        this.license.setProperty(MAX_NODES, Integer.toString(maxNodes));
    }

    public int getMaxNodes() {
        // if max-nodes is not present, check for max-cores
        String maxNodes = this.license.getProperty(MAX_NODES);
        // Falls back to max-cores. A value that is missing or not a number gives 0, which makes
        // LicenseValidator reject any positive node count.
        if (maxNodes == null) {
            maxNodes = this.license.getProperty("max-cores");
            if (maxNodes == null)
                return 0;
        }
        try {
            return Integer.parseInt(maxNodes);
        } catch (NumberFormatException e) {
            logger.error("Invalid max nodes value", e);
            return 0;
        }
    }

    /**
     * Returns the property of the license identified by the given key
     * @param key
     * @return String value of the property
     */
    public String getProperty(String key) {
        return this.license.getProperty(key);
    }

    /**
     * Returns the properties of the license
     * @return
     */
    public Map<String, Object> getProperties() {
        return this.license.getProperties();
    }

    @Override
    public String toString() {
        // Returns the raw license content rather than a summary.
        return this.license.getContent();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SirenLicense)) {
            return false;
        }
        SirenLicense o = (SirenLicense) other;
        // Equality depends only on the wrapped license.
        return this.license.equals(o.license);
    }
}
