/*
 * Builds a built-in license whose limits come from fixed defaults in code. The constructor stores
 * the description and each limit as string properties on the parent license, then stamps the issue
 * and validity dates from the current day.
 */
package solutions.siren.license.core.v2;

import java.time.LocalDate;

public class SirenCommunityLicenseV2 extends SirenLicenseV2 {

  private static final int DEFAULT_FEDERATE_MAX_NODES = 1;
  private static final int DEFAULT_FEDERATE_MAX_CONCURRENT_SESSIONS = 1;
  private static final int DEFAULT_INVESTIGATE_MAX_DASHBOARDS = 12;
  private static final int DEFAULT_INVESTIGATE_MAX_VIRTUAL_INDICES = 5;
  private static final int DEFAULT_INVESTIGATE_MAX_GRAPH_NODES = 500;

  /**
   * Adds one property key beside the parent's keys; toString returns the key stored in the
   * license.
   */
  public enum Field {

    DESCRIPTION("description");

    private final String name;

    Field(final String fieldName) {
      this.name = fieldName;
    }
    public String toString() {
      return name;
    }
  }

  /**
   * Returns true with no check of any stored value.
   */
  @Override
  public boolean isVerified() {
    return true;
  }

  public SirenCommunityLicenseV2() {
    super();
    setProperty(Field.DESCRIPTION.toString(), "Siren Community License");
    // Limits are stored as decimal strings, so 500 becomes "500".
    setProperty(SirenLicenseV2.Field.PERMISSIONS_FEDERATE_MAX_NODES.toString(), Integer.toString(DEFAULT_FEDERATE_MAX_NODES));
    setProperty(SirenLicenseV2.Field.PERMISSIONS_FEDERATE_MAX_CONCURRENT_SESSIONS.toString(), Integer.toString(DEFAULT_FEDERATE_MAX_CONCURRENT_SESSIONS));
    setProperty(SirenLicenseV2.Field.PERMISSIONS_INVESTIGATE_MAX_DASHBOARDS.toString(), Integer.toString(DEFAULT_INVESTIGATE_MAX_DASHBOARDS));
    setProperty(SirenLicenseV2.Field.PERMISSIONS_INVESTIGATE_MAX_VIRTUAL_INDICES.toString(), Integer.toString(DEFAULT_INVESTIGATE_MAX_VIRTUAL_INDICES));
    setProperty(SirenLicenseV2.Field.PERMISSIONS_INVESTIGATE_MAX_GRAPH_NODES.toString(), Integer.toString(DEFAULT_INVESTIGATE_MAX_GRAPH_NODES));
    // Both dates use the system clock's current day. Validity ends 365 days later, so a leap year
    // does not stretch it to a full calendar year.
    setProperty(SirenLicenseV2.Field.ISSUE_DATE.toString(), LocalDate.now().toString());
    setProperty(SirenLicenseV2.Field.VALID_DATE.toString(), LocalDate.now().plusDays(365).toString());
  }
}
