package com.elvoro.mimic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.libraryaddict.disguise.LibsDisguises;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs Mimic in the stand-in server as Paper would: a stone world with its ground at y 64 and Alex at the origin
 * looking towards +z. A mimic that stands one block ahead of him drags him over column (0, 2).
 */
abstract class ServerTestBase {
    @TempDir
    Path folder;
    Server server;
    World world;
    Player alex;
    JavaPlugin mimic;

    /**
     * This does not load Mimic, so a test can place entities or settings first.
     */
    void startServer(boolean disguises, String... settings) throws Exception {
        server = new Server(folder);
        world = server.createWorld("world", 64);
        alex = server.join("Alex", new Location(world, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        // LibsDisguises is loaded before Mimic, so it is already enabled when Mimic looks for it.
        if (disguises) {
            server.getPluginManager().loadPlugin(Map.of("name", "LibsDisguises", "main", LibsDisguises.class.getName()),
                    getClass().getClassLoader());
        }
        // With no settings, no file is written, and Mimic writes its defaults on enable.
        if (settings.length > 0) writeSettings(settings);
    }

    void start(boolean disguises, String... settings) throws Exception {
        startServer(disguises, settings);
        loadMimic();
    }

    /** Loads Mimic through its plugin.yml, as the server loads a plug-in. */
    void loadMimic() throws Exception {
        try (InputStream descriptor = getClass().getResourceAsStream("/plugin.yml")) {
            mimic = server.getPluginManager().loadPlugin(new Yaml().load(descriptor), getClass().getClassLoader());
        }
    }

    void writeSettings(String... lines) throws Exception {
        Path config = folder.resolve("plugins/Mimic/config.yml");
        Files.createDirectories(config.getParent());
        // This replaces the whole file, so any key left out takes its default on the next load or
        // reload.
        Files.writeString(config, String.join("\n", lines));
    }

    void command(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    /** A pocket two blocks high with its floor below y. */
    void carve(int x, int y, int z) {
        // The block at y − 1 is left as stone to serve as the floor.
        world.setType(x, y, z, Material.AIR);
        world.setType(x, y + 1, z, Material.AIR);
    }

    List<Raider> mimics() {
        return world.getEntitiesByClass(Raider.class);
    }

    /** Spawns a mimic for Alex and stands it one block ahead of him, looking at him. */
    Mob mimicFacingAlex() {
        command("mimic spawn Alex");
        // This takes the last mimic in the list as the one just spawned.
        Mob mob = mimics().get(mimics().size() - 1);
        mob.teleport(new Location(world, 0.5D, 64.0D, 1.5D, 180.0F, 0.0F));
        return mob;
    }

    void grab() {
        // 60 ticks give the catch up to 3 s.
        assertTrue(tickUntil(() -> logged("Caught Alex"), 60));
    }

    boolean tickUntil(BooleanSupplier done, int maxTicks) {
        return server.getScheduler().tickUntil(done, maxTicks);
    }

    void tick(int ticks) {
        server.getScheduler().tick(ticks);
    }

    boolean logged(String text) {
        return count(text) > 0;
    }

    long count(String text) {
        return server.log.stream().filter(line -> line.contains(text)).count();
    }

    void assertRestored(Player player) {
        assertTrue(!player.isInvulnerable() && player.hasGravity(), "invulnerability and gravity restored");
        assertFalse(player.hasFixedPose(), "pose released");
    }
}
