/*
 * Tests EnableActivation.Service and Validator directly, against a RecordingServer on loopback.
 * Every refusal case (wrong status or type, non-JSON, HTTP 500, no server URL) must make both
 * activate and validate return false. The client_id.txt in the working directory must be sent
 * trimmed or, when blank, replaced and written back. The last test checks that a refused
 * validation leaves its application context inactive.
 */
package uk.talvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The rules the jobs rest on, with Props set by hand. Surefire runs in target/, so
 * client_id.txt is written there.
 */
class EnableActivationTest {
    /**
     * The path is relative, so it resolves against the JVM's working directory, where the service
     * reads and writes the id.
     */
    private static final Path CLIENT_ID = Path.of("client_id.txt");

    /**
     * The quoted "1" case shows a string status is not taken as the number 1; "not json" and 500
     * cover an unparsable body and an error status.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "200 | {\"status\":1,\"type\":0}",
            "200 | {\"status\":0,\"type\":1}",
            "200 | {\"status\":\"1\",\"type\":1}",
            "200 | not json",
            "500 | error"})
    void answersOtherThanStatusAndTypeOneAreRefused(int status, String answer) throws Exception {
        try (RecordingServer server = new RecordingServer(status, answer)) {
            EnableActivation.Service service = new EnableActivation.Service(props("C1", server.url()));
            assertFalse(service.activate());
            assertFalse(service.validate());
        }
    }

    @Test
    void noServerUrlIsRefused() {
        // A null URL must give false from both calls with no server running at all.
        EnableActivation.Service service = new EnableActivation.Service(props("C1", null));
        assertFalse(service.activate());
        assertFalse(service.validate());
    }

    @Test
    void existingClientIdIsSentTrimmed() throws Exception {
        // The spaces and newline around the id must be absent from the form body that was sent.
        Files.writeString(CLIENT_ID, "  kept-id \n");
        assertEquals(List.of("POST /activate code=C1&clientId=kept-id"), activationRequests());
    }

    @Test
    void blankClientIdIsReplacedAndWrittenBack() throws Exception {
        // Whitespace-only content counts as no id; the file afterwards holds exactly the new id
        // that went into the request.
        Files.writeString(CLIENT_ID, "  \n");
        List<String> requests = activationRequests();
        String clientId = Files.readString(CLIENT_ID);
        assertFalse(clientId.isBlank());
        assertEquals(List.of("POST /activate code=C1&clientId=" + clientId), requests);
    }

    @Test
    void everyRefusedValidationClosesItsContext() {
        // The second run, on another Validator and context, shows the in-progress flag was cleared.
        for (int i = 0; i < 2; i++) {
            GenericApplicationContext context = new GenericApplicationContext();
            context.refresh();
            // A default Props has no code or URL, so validation is refused.
            new EnableActivation.Validator(new EnableActivation.Service(new EnableActivation.Props()), context)
                    .validateActivation();
            assertFalse(context.isActive());
        }
    }

    /**
     * The server refuses, but the request is still recorded, so one activation yields one request
     * line.
     */
    private static List<String> activationRequests() throws Exception {
        try (RecordingServer server = new RecordingServer(200, RecordingServer.REFUSED)) {
            new EnableActivation.Service(props("C1", server.url())).activate();
            return server.requests;
        }
    }

    private static EnableActivation.Props props(String code, String serverUrl) {
        EnableActivation.Props props = new EnableActivation.Props();
        props.setCode(code);
        props.setServerUrl(serverUrl);
        return props;
    }
}
