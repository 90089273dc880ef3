package solutions.siren.license.core;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

/**
 * Base class of the versioned Siren licenses. It is a facade to a {@link SignedLicense} or an {@link UnsignedLicense}
 * depending on the constructor used.
 */
public abstract class AbstractSirenLicense {

    public enum Version {
        V2
    }

    protected final AbstractLicense license;

    /**
     * An empty unsigned licence, which is never verified.
     */
    public AbstractSirenLicense() {
        this.license = new UnsignedLicense();
    }

    /**
     * Wraps a signed license
     */
    public AbstractSirenLicense(SignedLicense license) {
        // The signature was already checked when the signed licence was read. This only wraps the
        // result.
        this.license = license;
    }

    /**
     * Loads a license from a file
     */
    public AbstractSirenLicense(File inputFile) throws IOException {
        this.license = new UnsignedLicense(inputFile);
    }

    public abstract Version getVersion();

    public abstract void setIssueDate(LocalDate date);

    public abstract LocalDate getIssueDate();

    public abstract String getIssueDateField();

    public abstract void setValidDate(LocalDate date);

    public abstract LocalDate getValidDate();

    public abstract String getValidDateField();

    public boolean isVerified() {
        // Only a SignedLicense whose signature matched a key in its key ring reports true.
        return this.license.isValid();
    }

    /**
     * Sets the valid date to the issue date plus the given number of days
     */
    public void setDuration(int days) {
        // Set the issue date first. For example, issue 2026-01-01 with 30 days gives a valid date
        // of 2026-01-31.
        setValidDate(getIssueDate().plusDays(days));
    }

    public void setProperty(String key, String value) {
        this.license.setProperty(key, value);
    }

    @Override
    public String toString() {
        // This .properties text is what gets signed.
        return this.license.getContent();
    }
}
