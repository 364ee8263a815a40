// Stand-in example: plays the server's part for one mimic, from spawn to the dark cave, with the built plug-in jar.
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import me.libraryaddict.disguise.LibsDisguises;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class ServerExample {
    private ServerExample() {}

    /** Takes the path of the built plug-in jar. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Files.createTempDirectory("mimic-server"));
        World world = server.createWorld("world", 64);
        // A dark cave 24 blocks below where the player stands and is dragged.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 6; z++) {
                world.setType(x, 40, z, Material.AIR);
                world.setType(x, 41, z, Material.AIR);
            }
        }
        Player alex = server.join("Alex", new Location(world, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        server.getPluginManager().loadPlugin(Map.of("name", "LibsDisguises", "main", LibsDisguises.class.getName()),
                LibsDisguises.class.getClassLoader());
        server.getPluginManager().loadPlugin(Path.of(args[0]));

        server.dispatchCommand(server.getConsoleSender(), "mimic spawn Alex");
        Mob mimic = world.getEntitiesByClass(Mob.class).get(0);
        // The mimic spawns ahead of Alex facing the same way; it turns round so the two look at each other.
        mimic.setRotation(180.0F, 0.0F);
        BukkitScheduler scheduler = server.getScheduler();
        if (!scheduler.tickUntil(() -> mimic.getTarget() == alex, 100)) throw new IllegalStateException("No chase began.");
        // The game's AI would walk the mimic up to Alex.
        mimic.teleport(new Location(world, 0.5D, 64.0D, 1.5D, 180.0F, 0.0F));
        if (!scheduler.tickUntil(() -> !mimic.isValid(), 200)) throw new IllegalStateException("No transport completed.");
        System.out.println("Alex is now at " + alex.getLocation().getBlock().getType() + " y=" + alex.getLocation().getBlockY() + ".");
        server.shutdown();
    }
}
