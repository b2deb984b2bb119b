/*
 * Handles the solus command for sources holding soluslabs.admin. No argument or "status" shows the
 * plugin's status line, "version" prints a fixed string, and "verify" starts an immediate
 * heartbeat and reports its outcome. Any other argument prints the usage line.
 */
package sh.soluslabs.minecraft.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

final class SolusCommand implements SimpleCommand {
    private final SolusLabsVelocity plugin;
    SolusCommand(SolusLabsVelocity plugin) { this.plugin = plugin; }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        if (!source.hasPermission("soluslabs.admin")) { source.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return; }
        String[] args = invocation.arguments();
        // An empty argument list counts as status, so a bare /solus reports state. All subcommand
        // names are matched case-insensitively.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) { source.sendMessage(Component.text("SolusLabs: " + plugin.statusLine(), NamedTextColor.YELLOW)); return; }
        if (args[0].equalsIgnoreCase("version")) { source.sendMessage(Component.text("SolusLabs Velocity integration 0.1.0", NamedTextColor.GRAY)); return; }
        if (args[0].equalsIgnoreCase("verify")) {
            // The reply is sent from the future's completion callback, so execute returns at once
            // and the message arrives after the heartbeat settles.
            plugin.heartbeatNow().whenComplete((result, error) -> source.sendMessage(error == null ? Component.text("SolusLabs heartbeat accepted.", NamedTextColor.GREEN) : Component.text("SolusLabs heartbeat failed.", NamedTextColor.RED)));
            return;
        }
        source.sendMessage(Component.text("/solus status|verify|version", NamedTextColor.YELLOW));
    }
}
