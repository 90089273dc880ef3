/*
 * Runs the license generator's command-line tool as a separate Java process, checking what it
 * prints and its exit code. The process uses the current JVM's java binary and class path. The run
 * helper merges error output into standard output and stores the exit code in a field, which each
 * test reads right after calling run. The tests cover printing a new license that SirenLicenseV2
 * parses back, printing help, and rejecting a missing option or a non-numeric value.
 */
package solutions.siren.license.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solutions.siren.license.core.v2.SirenLicenseV2;

class LicenseGeneratorCLITest {

    @TempDir
    Path dir;

    private int exitCode;

    /** Runs the command-line tool in its own JVM and returns what it printed */
    private String run(String... args) throws Exception {
        // A separate process keeps the tool's output and exit status apart from the test JVM.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LicenseGeneratorCLI.class.getName()));
        command.addAll(List.of(args));
        // Merging the streams means error messages such as "Missing required option" appear in the
        // returned string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, so the child process cannot block on a full pipe
        // while the test waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        return output;
    }

    @Test
    void printsANewLicense() throws Exception {
        // A max-graph-nodes value of -1 is expected to read back as Integer.MAX_VALUE. The
        // metadata value is split at its first colon, so the key is "customer" and the rest,
        // including its own colon, is the value.
        String output = run("--max-nodes", "3", "--max-concurrent-sessions", "10", "--max-dashboards", "20",
                "--max-virtual-indices", "5", "--max-graph-nodes", "-1", "--duration", "30", "--session-timeout", "60",
                "--metadata", "customer:Acme: Inc");
        assertEquals(0, exitCode, output);

        // The printed output is parsed as a .properties license file, so the tool's standard
        // output must contain nothing but the license.
        SirenLicenseV2 license = new SirenLicenseV2(Files.writeString(dir.resolve("license.properties"), output).toFile());
        // The issue date is the day the tool ran, and the valid date is that day plus the 30-day
        // duration.
        assertEquals(LocalDate.now(), license.getIssueDate());
        assertEquals(LocalDate.now().plusDays(30), license.getValidDate());
        assertEquals(3, license.getFederateMaxNodes());
        assertEquals(10, license.getFederateMaxConcurrentSessions());
        assertEquals(60, license.getFederateSessionTimeout());
        assertEquals(20, license.getInvestigateMaxDashboards());
        assertEquals(5, license.getInvestigateMaxVirtualIndices());
        assertEquals(Integer.MAX_VALUE, license.getInvestigateMaxGraphNodes());
        // A SirenLicense is used here because it exposes getProperty for a raw metadata key.
        assertEquals("Acme: Inc", new SirenLicense(dir.resolve("license.properties").toFile()).getProperty("customer"));
    }

    @Test
    void printsTheHelp() throws Exception {
        String output = run("--help");
        assertEquals(0, exitCode);
        assertTrue(output.contains("--max-concurrent-sessions"), output);
    }

    @Test
    void refusesAMissingOptionOrAValueThatIsNotANumber() throws Exception {
        // Only --max-nodes is given, so the other required options are missing.
        String output = run("--max-nodes", "3");
        assertNotEquals(0, exitCode);
        assertTrue(output.contains("Missing required option"), output);

        // Every required option is present, but "three" is not a number; the tool must fail and
        // echo the rejected value.
        output = run("--max-nodes", "three", "--max-concurrent-sessions", "10", "--max-dashboards", "20",
                "--max-virtual-indices", "5", "--max-graph-nodes", "1", "--duration", "30");
        assertNotEquals(0, exitCode);
        assertTrue(output.contains("three"), output);
    }
}
