/*
 * Runs ExampleApplication in a child JVM with the same java executable and class path, pointed at
 * a refusing RecordingServer, with a JUnit temp directory as working directory. runExample appends
 * each test's arguments, waits up to 60 seconds, requires exit code 1 and returns the merged
 * output from a log file. The tests then check the printed failure messages and which requests
 * reached the server.
 */
package uk.talvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example application in its own JVM (Runner calls System.exit) against a server that
 * refuses, in a fresh working directory.
 */
class ExampleApplicationTest {
    /**
     * A fresh directory for each test, so client_id.txt starts absent and the child creates it
     * there.
     */
    @TempDir
    Path dir;

    @Test
    void refusedCodeIsActivatedValidatedAndEndsTheProgram() throws Exception {
        try (RecordingServer server = new RecordingServer(200, RecordingServer.REFUSED)) {
            // With a code set, the server must see a POST to /activate and then a GET to
            // /validate, both refused.
            String output = runExample(server, "--activation.code=C1");
            assertTrue(output.contains("Activation failed: activation code rejected"), output);
            assertTrue(output.contains("The activation code has expired"), output);
            // Read from dir, because that was the child's working directory.
            String clientId = Files.readString(dir.resolve("client_id.txt"));
            assertTrue(server.requests.contains("POST /activate code=C1&clientId=" + clientId), server.requests::toString);
            assertTrue(server.requests.contains("GET /validate?code=C1"), server.requests::toString);
        }
    }

    @Test
    void noCodeEndsTheProgramWithoutActivating() throws Exception {
        try (RecordingServer server = new RecordingServer(200, RecordingServer.REFUSED)) {
            String output = runExample(server);
            // Without a code, no request may touch /activate.
            assertTrue(output.contains("Activation failed: no activation code configured"), output);
            assertTrue(server.requests.stream().noneMatch(r -> r.contains("/activate")), server.requests::toString);
        }
    }

    /** Runs the example to its end, checks that it exited with 1, and returns what it printed. */
    private String runExample(RecordingServer server, String... args) throws Exception {
        // The child uses the running JVM's executable; the one-second shutdown phase keeps the
        // exit quick.
        List<String> command = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"),
                "uk.talvodex.example.ExampleApplication",
                "--activation.server-url=" + server.url(),
                "--spring.lifecycle.timeout-per-shutdown-phase=1s"));
        command.addAll(List.of(args));
        Path log = dir.resolve("output.log");
        // Output goes to a file rather than a pipe, because the parent reads nothing while it
        // waits and a full pipe could block the child.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // On timeout the child is killed and the test fails, showing what it had printed so far.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("The example did not exit: " + Files.readString(log));
        }
        assertEquals(1, process.exitValue());
        return Files.readString(log);
    }
}
