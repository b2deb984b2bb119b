/*
 * Connects a Velocity proxy to an external authorization service. On startup it loads or creates
 * config.yml, builds an AuthService and schedules a repeating heartbeat, and on each login it asks
 * that service whether the player may join. The auth field is the shared switch: it stays or
 * becomes null when setup fails or the proxy runs offline, and then both login handlers deny every
 * connection. Heartbeat outcomes land in two volatile fields that statusLine reads for the solus
 * command.
 */
package sh.soluslabs.minecraft.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

import sh.soluslabs.minecraft.common.ApiClient;
import sh.soluslabs.minecraft.common.AuthDecision;
import sh.soluslabs.minecraft.common.AuthService;
import sh.soluslabs.minecraft.common.ConfigFile;
import sh.soluslabs.minecraft.common.IntegrationConfig;

@Plugin(id = "soluslabs", name = "SolusLabs", version = "0.1.0", description = "Discord identity authentication for Minecraft networks", authors = "SolusLabs")
public final class SolusLabsVelocity {
    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private IntegrationConfig config;
    /**
     * Null until setup succeeds and reset to null in offline mode; heartbeatNow, statusLine and
     * both login handlers treat null as disabled.
     */
    private AuthService auth;
    private ScheduledTask heartbeat;
    /**
     * Written from heartbeat completion callbacks and read from command threads, hence volatile;
     * false until a heartbeat succeeds.
     */
    private volatile boolean heartbeatHealthy;
    /**
     * Wall-clock millis of the last successful heartbeat; 0 means none yet, which statusLine uses
     * to leave out the age.
     */
    private volatile long lastHeartbeatAt;

    @Inject
    public SolusLabsVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy; this.logger = logger; this.dataDirectory = dataDirectory;
    }

    @Subscribe public void onProxyInit(ProxyInitializeEvent event) {
        try {
            // Registered first, so that "solus status" reports "disabled" when the setup below fails.
            proxy.getCommandManager().register("solus", new SolusCommand(this));
            Files.createDirectories(dataDirectory);
            Path configPath = dataDirectory.resolve("config.yml");
            // The template is written only when no file exists, so an edited config is kept across
            // restarts.
            if (!Files.exists(configPath)) Files.writeString(configPath, defaultConfig());
            // An IllegalArgumentException from here is caught with the IOException below, leaving
            // auth null so logins are refused and no heartbeat is scheduled.
            config = IntegrationConfig.from(ConfigFile.load(configPath));
            auth = new AuthService(config);
        } catch (IOException | IllegalArgumentException exception) {
            logger.error("Cannot initialize SolusLabs: " + exception.getMessage(), exception);
            return;
        }
        if (!proxy.getConfiguration().isOnlineMode()) {
            logger.error("Velocity online-mode is disabled. SolusLabs will refuse logins because offline UUIDs do not prove Minecraft identity ownership.");
            // auth was already built, so it is dropped here to reach the same disabled state as a
            // failed setup.
            auth = null;
            return;
        }
        // The configured interval is converted to milliseconds for the scheduler's repeat.
        heartbeat = proxy.getScheduler().buildTask(this, this::sendHeartbeat)
                .repeat(config.heartbeatInterval().toMillis(), TimeUnit.MILLISECONDS).schedule();
        sendHeartbeat();
        logger.info("SolusLabs authentication enabled (server-id " + config.serverId() + ", failure-mode " + config.failureMode() + ")");
    }

    /**
     * heartbeat stays null when setup failed or online mode is off, so it is cancelled only if it
     * was scheduled.
     */
    @Subscribe public void onProxyShutdown(ProxyShutdownEvent event) { if (heartbeat != null) heartbeat.cancel(); }

    /**
     * Rejects only when disabled; otherwise it resumes at once with the result unchanged, and the
     * real check runs in onLogin where the Player is known.
     */
    @Subscribe public EventTask onPreLogin(PreLoginEvent event) {
        if (auth == null) return EventTask.withContinuation(continuation -> {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(Component.text("SolusLabs authentication is not configured.", NamedTextColor.RED)));
            continuation.resume();
        });
        return EventTask.withContinuation(continuation -> continuation.resume());
    }

    @Subscribe public EventTask onLogin(LoginEvent event) {
        if (auth == null) return EventTask.withContinuation(continuation -> {
            event.setResult(ResultedEvent.ComponentResult.denied(Component.text("SolusLabs authentication is not configured.", NamedTextColor.RED)));
            continuation.resume();
        });
        Player player = event.getPlayer();
        // Checked per player too, because the UUID proves ownership of the Minecraft account only
        // for online-mode players.
        if (!player.isOnlineMode()) return EventTask.withContinuation(continuation -> {
            event.setResult(ResultedEvent.ComponentResult.denied(Component.text("SolusLabs requires verified Minecraft online-mode identity.", NamedTextColor.RED)));
            continuation.resume();
        });
        UUID uuid = player.getUniqueId(); String username = player.getUsername();
        // The login stays paused until resume runs inside whenComplete, so every branch below must
        // reach it. An allowed decision leaves the event result unchanged.
        return EventTask.withContinuation(continuation -> auth.authorize(uuid, username, null).whenComplete((decision, error) -> {
            if (error != null) {
                logger.warn("Authentication check failed for {}: {}", uuid, error.getMessage());
                event.setResult(ResultedEvent.ComponentResult.denied(Component.text("Authentication service unavailable. Please try again shortly.", NamedTextColor.RED)));
            } else if (!decision.allowed()) {
                event.setResult(ResultedEvent.ComponentResult.denied(kickMessage(decision)));
            }
            continuation.resume();
        }));
    }

    /**
     * A clickable link appears only when a challenge is required and its URL is non-blank; the
     * text shows displayChallengeUrl while a click opens challengeUrl.
     */
    private Component kickMessage(AuthDecision decision) {
        Component heading = Component.text("Discord authentication required", NamedTextColor.GOLD);
        if (decision.requiresChallenge() && decision.challengeUrl() != null && !decision.challengeUrl().isBlank()) {
            Component url = Component.text(decision.displayChallengeUrl(), NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.openUrl(decision.challengeUrl()));
            return heading.append(Component.newline()).append(Component.text("Open this link to continue:", NamedTextColor.WHITE))
                    .append(Component.newline()).append(url).append(Component.newline())
                    .append(Component.text("The link expires shortly.", NamedTextColor.GRAY));
        }
        // A null reason gets the generic sentence; humanReason maps known codes, e.g.
        // "account_limit" to the account-limit sentence, and any other code to that same generic
        // sentence.
        String reason = decision.reason() == null ? "This account cannot join right now." : humanReason(decision.reason());
        return heading.append(Component.newline()).append(Component.text(reason, NamedTextColor.RED));
    }

    private static String humanReason(String reason) {
        return switch (reason) {
            case "minecraft_banned" -> "This Minecraft account is banned.";
            case "discord_banned" -> "This Discord account cannot be used here.";
            case "account_limit" -> "This Discord account has reached the account limit.";
            case "already_linked" -> "This Minecraft account is linked to another Discord account.";
            default -> "This account cannot join right now.";
        };
    }

    private void sendHeartbeat() {
        // Only logs failures; the health fields are updated inside heartbeatNow.
        heartbeatNow().whenComplete((result, error) -> { if (error != null) logger.warn("SolusLabs heartbeat failed: " + error.getMessage()); });
    }

    /**
     * Shared by the scheduled task and the verify command. When disabled it returns a failed
     * future and leaves the health fields untouched. Its whenComplete stage updates those fields
     * before callbacks chained on the returned future run, so the verify reply follows the new
     * state.
     */
    CompletableFuture<ApiClient.HeartbeatResult> heartbeatNow() {
        if (auth == null) return CompletableFuture.failedFuture(new IllegalStateException("SolusLabs is not configured"));
        return auth.heartbeat("velocity", proxy.getVersion().getVersion(), "Velocity", proxy.getPlayerCount()).whenComplete((result, error) -> {
            if (error != null) {
                heartbeatHealthy = false;
            } else {
                heartbeatHealthy = true;
                lastHeartbeatAt = System.currentTimeMillis();
            }
        });
    }

    private static String defaultConfig() {
        return """
                    # Generate a server credential in the SolusLabs dashboard.
                    api-url: https://auth-api.example
                    server-id: "replace-me"
                    server-secret: "replace-me"
                    cache-authenticated-ttl: 300
                    cache-outage-ttl: 60
                    failure-mode: closed
                    request-timeout-ms: 2500
                    heartbeat-interval: 30
                    """;
    }

    /**
     * Example: healthy with the last success 12,500 ms ago gives "online, last heartbeat 12s ago",
     * since the division truncates. Before any success it reads just "warning".
     */
    String statusLine() {
        if (auth == null) return "disabled";
        return (heartbeatHealthy ? "online" : "warning") + (lastHeartbeatAt == 0 ? "" : ", last heartbeat " + ((System.currentTimeMillis()-lastHeartbeatAt)/1000) + "s ago");
    }
}
