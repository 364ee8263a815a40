// Stand-in for the Paper server: it holds the worlds, the online players, the plug-ins, the scheduler and the console.
package org.bukkit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    /** Every line the server printed: plug-in logs and what the console was sent. */
    public final List<String> log = new ArrayList<>();
    final List<World> worlds = new ArrayList<>();
    final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** Plug-ins keep their data under folder/plugins/NAME. */
    public Server(Path folder) {
        pluginManager = new PluginManager(folder.resolve("plugins").toFile());
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    /** A world of stone below groundLevel and air from it up. */
    public World createWorld(String name, int groundLevel) {
        World world = new World(name, groundLevel);
        worlds.add(world);
        return world;
    }

    public Player join(String name, Location location) {
        Player player = new Player(name, location);
        players.add(player);
        location.getWorld().getEntities().add(player);
        return player;
    }

    /** The quit event fires while the player is still online, as in Paper. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.getWorld().getEntities().remove(player);
    }

    /** Runs a command line such as "mimic spawn Alex 2" for the sender; false when no plug-in has the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = findCommand(words[0]);
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the command's completer offers for the last word of a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = findCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command findCommand(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            if (plugin.getCommand(label) != null) return plugin.getCommand(label);
        }
        return null;
    }

    /** Disables every plug-in, the last enabled first. */
    public void shutdown() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int index = plugins.size() - 1; index >= 0; index--) pluginManager.disablePlugin(plugins.get(index));
    }
}
