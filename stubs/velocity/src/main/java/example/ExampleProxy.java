// Plays the Velocity proxy for this plugin: creates it, posts its events, runs its tasks and commands.
package example;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.LoggerFactory;

/** Usage: ExampleProxy [--offline-mode] [data folder], then console lines: login, solus, as NAME solus, stop. */
public final class ExampleProxy implements ProxyServer, CommandManager, ProxyConfig, Scheduler {
    private final boolean onlineMode;
    private final Consumer<String> out;
    private final Object plugin;
    private final Map<String, Command> commands = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> { Thread thread = new Thread(task, "scheduler"); thread.setDaemon(true); return thread; });

    public ExampleProxy(Path dataFolder, boolean onlineMode, Consumer<String> out) throws Exception {
        this.onlineMode = onlineMode; this.out = out;
        // Found by name, as a host finds a plugin's main class, and built through its injected constructor.
        plugin = Class.forName("sh.soluslabs.minecraft.velocity.SolusLabsVelocity").getConstructor(ProxyServer.class, org.slf4j.Logger.class, Path.class)
                .newInstance(this, LoggerFactory.getLogger("soluslabs"), dataFolder);
        post(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        String folder = options.stream().filter(option -> !option.startsWith("--")).findFirst().orElse("plugins/soluslabs");
        ExampleProxy proxy = new ExampleProxy(Path.of(folder), !options.contains("--offline-mode"), System.out::println);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do { line = console.readLine(); proxy.run(line == null ? "stop" : line); } while (line != null && !line.equals("stop"));
    }

    /** Handles one console line. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("login") && words.length >= 3) login(UUID.fromString(words[1]), words[2], words.length < 4 || !words[3].equals("offline"));
        else if (words[0].equals("solus")) command(new Source(true), words);
        else if (words[0].equals("as") && words.length >= 3) command(new Source(false), Arrays.copyOfRange(words, 2, words.length));
        else if (words[0].equals("stop")) post(new ProxyShutdownEvent());
        else out.accept("Usage: login <uuid> <name> [offline] | solus [args] | as <name> solus [args] | stop");
    }

    private void login(UUID uuid, String name, boolean online) throws Exception {
        PreLoginEvent preLogin = new PreLoginEvent();
        post(preLogin);
        ResultedEvent.ComponentResult result = preLogin.getResult();
        if (result.isAllowed()) {
            LoginEvent login = new LoginEvent(new Player() {
                public UUID getUniqueId() { return uuid; }
                public String getUsername() { return name; }
                public boolean isOnlineMode() { return online; }
            });
            post(login);
            result = login.getResult();
        }
        out.accept(result.isAllowed() ? name + " joined" : name + " was denied: " + plain(result.getReason()));
    }

    private void command(CommandSource source, String[] words) {
        Command command = commands.get(words[0]);
        if (command == null) { out.accept("Unknown command: " + words[0]); return; }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        ((SimpleCommand) command).execute(new SimpleCommand.Invocation() {
            public CommandSource source() { return source; }
            public String[] arguments() { return arguments; }
        });
    }

    /** Calls each @Subscribe method for the event's type, and waits for each task it returns to resume. */
    private void post(Object event) throws Exception {
        // Unlike Velocity, handlers run one at a time on the calling thread, in whatever order
        // getMethods returns, and any post order on Subscribe is ignored.
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(event)) continue;
            if (method.invoke(plugin, event) instanceof EventTask task) {
                CountDownLatch resumed = new CountDownLatch(1);
                task.execute(resumed::countDown);
                resumed.await();
            }
        }
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    @Override public CommandManager getCommandManager() { return this; }
    @Override public ProxyConfig getConfiguration() { return this; }
    @Override public Scheduler getScheduler() { return this; }
    /**
     * The version is fixed here, unlike Velocity, which reports the running proxy's own version.
     */
    @Override public ProxyVersion getVersion() { return new ProxyVersion("example"); }
    /**
     * This is always 0, even after login prints joined, whereas Velocity counts the players who
     * are connected.
     */
    @Override public int getPlayerCount() { return 0; }
    @Override public void register(String alias, Command command) { commands.put(alias, command); }
    @Override public boolean isOnlineMode() { return onlineMode; }

    /** A repeated task runs every interval, the first time one interval after it is scheduled, until cancelled. */
    @Override public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private long intervalMillis;
            public TaskBuilder repeat(long interval, TimeUnit unit) { intervalMillis = unit.toMillis(interval); return this; }
            public ScheduledTask schedule() {
                // The first run comes one interval after scheduling, while Velocity with no delay
                // set runs it at once; if repeat was never called, the period is 0 and
                // scheduleAtFixedRate throws, where Velocity would run the task once.
                ScheduledFuture<?> future = timer.scheduleAtFixedRate(task, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    /** The console holds every permission, a player none; what the plugin sends is printed as plain text. */
    private final class Source implements CommandSource {
        private final boolean console;
        Source(boolean console) { this.console = console; }
        @Override public boolean hasPermission(String permission) { return console; }
        @Override public void sendMessage(Component message) { out.accept(plain(message)); }
    }
}
