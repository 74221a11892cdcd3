/*
 * Joins a world through Host, runs one client tick, then reads config/hmcue.properties back and
 * checks two things: it holds exactly the four feature switches, and the server received exactly
 * one payload, a four-byte optimized_state whose int is 1.
 */
package nl.garlemex.hmcue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import host.Server;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void theLoadedModWritesItsConfigAndTicksWithTheClient() throws IOException {
        Server server = Host.join();
        Host.CLIENT.tick();

        Properties saved = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("config", "hmcue.properties"))) {
            saved.load(input);
        }
        // The key set must match exactly, so an extra or renamed key fails the test as surely as a
        // missing one.
        assertEquals(Set.of("nametags.enabled", "alphaFade.enabled", "optimizedModels.enabled", "castleProjections.enabled"),
                saved.stringPropertyNames());
        // Only the tick mixin reaches ClientPayloads.tick, which reports the setting on joining.
        assertEquals(List.of("hmcue:optimized_state 1"), server.received().stream().map(Object::toString).toList());
    }
}
