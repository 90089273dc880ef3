/*
 * Builds an unsigned version 2 license from command-line options and prints it. main constructs
 * the parser, parse reads the arguments and handles help, and run copies the parsed values into a
 * new SirenLicenseV2: the limits, today's date as issue date and any key:value metadata. run reads
 * each value back under the same option-name constants used to declare it.
 */
package solutions.siren.license.core;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import solutions.siren.license.core.v2.SirenLicenseV2;

public class LicenseGeneratorCLI {

    private final OptionParser optionParser;

    public final static String HELP = "help";

    /**
     * Option names. run reads values back under these strings, so each one is also the flag typed
     * on the command line.
     */
    public final static String MAX_NODES = "max-nodes";
    public final static String MAX_CONCURRENT_SESSIONS = "max-concurrent-sessions";
    public final static String SESSION_TIMEOUT = "session-timeout";
    public final static String MAX_DASHBOARDS = "max-dashboards";
    public final static String MAX_VIRTUAL_INDICES = "max-virtual-indices";
    public final static String MAX_GRAPH_NODES = "max-graph-nodes";
    public final static String DURATION = "duration";
    public final static String METADATA = "metadata";

    public LicenseGeneratorCLI() {

        optionParser = new OptionParser();
        // forHelp lets --help succeed even when the required options are absent. Without it,
        // joptsimple rejects a parse that lacks any option marked required().
        optionParser.accepts(HELP, "print this help").forHelp();
        optionParser.accepts(MAX_NODES, "The maximum number of nodes allowed").withRequiredArg().ofType(Integer.class).describedAs("nodes").required();
        optionParser.accepts(MAX_CONCURRENT_SESSIONS, "The maximum number of concurrent user sessions allowed").withRequiredArg().ofType(Integer.class).describedAs("sessions").required();
        // This is the only optional numeric limit. When it is omitted, run never calls
        // setFederateSessionTimeout.
        optionParser.accepts(SESSION_TIMEOUT, "The session timeout").withRequiredArg().ofType(Integer.class).describedAs("seconds");
        optionParser.accepts(MAX_DASHBOARDS, "The maximum number of dashboards allowed").withRequiredArg().ofType(Integer.class).describedAs("dashboards").required();
        optionParser.accepts(MAX_VIRTUAL_INDICES, "The maximum number of virtual indices allowed").withRequiredArg().ofType(Integer.class).describedAs("virtual-indices").required();
        optionParser.accepts(MAX_GRAPH_NODES, "The maximum number of graph nodes allowed").withRequiredArg().ofType(Integer.class).describedAs("graph-nodes").required();
        optionParser.accepts(DURATION, "The number of days the license is valid").withRequiredArg().ofType(Integer.class).describedAs("days").required();
        // This option may be given several times. valuesOf keeps every occurrence, and run applies
        // them all.
        optionParser.accepts(METADATA, "An arbitrary key value pair that will be appended to the license content").withRequiredArg().ofType(String.class).describedAs("key:value");

    }

    /**
     * Returns the options, or prints help and exits with status 0, so run never receives a help
     * request. Missing required options or non-integer values raise joptsimple's OptionException.
     */
    public OptionSet parse(String[] args) throws IOException {
        OptionSet options = this.optionParser.parse(args);

        if (options.has(HELP)) {
            this.optionParser.printHelpOn(System.out);
            System.exit(0);
        }

        return options;
    }

    /**
     * The Integer casts hold because each option is declared ofType(Integer.class). A required
     * option absent from a hand-built set gives null here and fails when unboxed into the int
     * setters.
     */
    public SirenLicenseV2 run(OptionSet options) {

        Integer maxNodes = (Integer) options.valueOf(MAX_NODES);
        Integer maxConcurrentSessions = (Integer) options.valueOf(MAX_CONCURRENT_SESSIONS);
        Integer maxDashboards = (Integer) options.valueOf(MAX_DASHBOARDS);
        Integer maxVirtualIndices = (Integer) options.valueOf(MAX_VIRTUAL_INDICES);
        Integer maxGraphNodes = (Integer) options.valueOf(MAX_GRAPH_NODES);
        Integer duration = (Integer) options.valueOf(DURATION);

        SirenLicenseV2 license = new SirenLicenseV2();
        // The issue date is the local system date when the command runs.
        license.setIssueDate(LocalDate.now());
        license.setDuration(duration);
        license.setFederateMaxNodes(maxNodes);
        license.setFederateMaxConcurrentSessions(maxConcurrentSessions);
        license.setInvestigateMaxDashboards(maxDashboards);
        license.setInvestigateMaxVirtualIndices(maxVirtualIndices);
        license.setInvestigateMaxGraphNodes(maxGraphNodes);

        if (options.has(SESSION_TIMEOUT)) {
            Integer sessionTimeout = (Integer) options.valueOf(SESSION_TIMEOUT);
            license.setFederateSessionTimeout(sessionTimeout);
        }

        if (options.has(METADATA)) {
            List<String> keyValues = (List<String>) options.valuesOf(METADATA);
            // Splits at the first colon only, so owner:a:b sets key owner to a:b. An entry with no
            // colon has no second element and throws ArrayIndexOutOfBoundsException.
            keyValues.stream().map(s -> s.split(":", 2)).forEach(strings -> license.setProperty(strings[0], strings[1]));
        }

        return license;
    }

    public static void main(String[] args) throws IOException {

        LicenseGeneratorCLI cli = new LicenseGeneratorCLI();
        OptionSet options = cli.parse(args);
        SirenLicenseV2 license = cli.run(options);

        System.out.println(license);
    }
}
