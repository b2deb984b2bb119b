/*
 * Runs the Velocity integration end to end through an ExampleProxy built on a temporary folder,
 * feeding it console lines with run and collecting every printed line in out. A FakeBackend
 * answers by the UUID in the request body: LINKED is allowed, BANNED is denied as
 * minecraft_banned, UNKNOWN gets a link challenge, and anything else gets {}. Some replies arrive
 * later from other threads, so out is copy-on-write and run waits for the first new line.
 */
package sh.soluslabs.minecraft.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sh.soluslabs.minecraft.common.FakeBackend;

class SolusLabsVelocityTest {
    private static final String LINKED = "11111111-1111-1111-1111-111111111111", BANNED = "22222222-2222-2222-2222-222222222222", UNKNOWN = "33333333-3333-3333-3333-333333333333";
    @TempDir Path dir;
    private final List<String> out = new CopyOnWriteArrayList<>();
    private final FakeBackend backend;

    SolusLabsVelocityTest() throws Exception {
        backend = new FakeBackend();
        backend.answer = body -> body.contains(LINKED) ? "{\"allow\": true}" : body.contains(BANNED) ? "{\"allow\": false, \"reason\": \"minecraft_banned\"}"
                : body.contains(UNKNOWN) ? "{\"allow\": false, \"reason\": \"link_required\", \"challenge\": {\"url\": \"http://127.0.0.1/link/abc\"}}" : "{}";
    }

    @AfterEach void close() { backend.close(); }

    private ExampleProxy configured(boolean onlineMode, String interval) throws Exception {
        // Written before the proxy is constructed, with a filled config and the given
        // heartbeat-interval in seconds.
        Files.writeString(dir.resolve("config.yml"), "api-url: " + backend.url() + "\nserver-id: srv\nserver-secret: secret\nheartbeat-interval: " + interval + "\n");
        return new ExampleProxy(dir, onlineMode, out::add);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 50 tries, about 5 seconds, then returns quietly so that the
        // caller's assertion reports the failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    /** Runs a console line and returns the first line printed after it, waiting for a reply that comes later. */
    private String run(ExampleProxy proxy, String line) throws Exception {
        int before = out.size();
        proxy.run(line);
        await(() -> out.size() > before);
        return out.get(before);
    }

    @Test void firstStartWritesTheTemplateAndRefusesLogins() throws Exception {
        ExampleProxy proxy = new ExampleProxy(dir, true, out::add);
        assertTrue(Files.readString(dir.resolve("config.yml")).contains("server-id: \"replace-me\""));
        assertEquals("Alice was denied: SolusLabs authentication is not configured.", run(proxy, "login " + LINKED + " Alice"));
        assertEquals("SolusLabs: disabled", run(proxy, "solus status"));
        Files.writeString(dir.resolve("config.yml"), "# mine\n");
        new ExampleProxy(dir, true, out::add);
        // An existing file is kept as it is, and only a missing one is replaced by the template.
        assertEquals("# mine\n", Files.readString(dir.resolve("config.yml")));
    }

    @Test void configuredStartChecksEachLogin() throws Exception {
        ExampleProxy proxy = configured(true, "30");
        await(() -> backend.count("/heartbeat") > 0);
        // Exactly one heartbeat, sent at startup, because the next one is 30 seconds away.
        assertEquals(1, backend.count("/heartbeat"));
        assertEquals("Alice joined", run(proxy, "login " + LINKED + " Alice"));
        assertEquals("Bob was denied: Discord authentication required\nThis Minecraft account is banned.", run(proxy, "login " + BANNED + " Bob"));
        assertEquals("Carol was denied: Discord authentication required\nOpen this link to continue:\n127.0.0.1/link/abc\nThe link expires shortly.", run(proxy, "login " + UNKNOWN + " Carol"));
        // A player who is not in online mode is refused even when linked.
        assertEquals("Alice was denied: SolusLabs requires verified Minecraft online-mode identity.", run(proxy, "login " + LINKED + " Alice offline"));
    }

    @Test void offlineModeProxyRefusesLogins() throws Exception {
        ExampleProxy proxy = configured(false, "30");
        assertEquals("Alice was denied: SolusLabs authentication is not configured.", run(proxy, "login " + LINKED + " Alice"));
        assertEquals("SolusLabs: disabled", run(proxy, "solus"));
        // In offline mode the plugin stays disabled and sends no request at all, not even a
        // heartbeat.
        assertEquals(0, backend.requests.size());
    }

    @Test void adminCommand() throws Exception {
        ExampleProxy proxy = configured(true, "30");
        assertEquals("SolusLabs heartbeat accepted.", run(proxy, "solus verify"));
        assertEquals("SolusLabs: online, last heartbeat 0s ago", run(proxy, "solus"));
        assertEquals("SolusLabs Velocity integration 0.1.0", run(proxy, "solus version"));
        assertEquals("/solus status|verify|version", run(proxy, "solus reload"));
        assertEquals("No permission.", run(proxy, "as Bob solus status"));
        backend.status = 401;
        assertEquals("SolusLabs heartbeat failed.", run(proxy, "solus verify"));
        // After the 401 heartbeat the status is a warning; the age is not checked because it
        // depends on timing.
        assertTrue(run(proxy, "solus status").startsWith("SolusLabs: warning, last heartbeat "));
    }

    @Test void heartbeatsRepeatUntilShutdown() throws Exception {
        ExampleProxy proxy = configured(true, "1");
        Thread.sleep(1500);
        // With a 1-second interval, 1.5 s covers the startup heartbeat and one repeat.
        assertEquals(2, backend.count("/heartbeat"));
        proxy.run("stop");
        Thread.sleep(1200);
        // Still two: stopping the proxy ended the repeating heartbeat.
        assertEquals(2, backend.count("/heartbeat"));
    }
}
