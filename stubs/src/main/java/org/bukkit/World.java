// Stand-in for a Paper world: stone below a ground level and air above, changed block by block, with light, chunks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Raider;
import org.bukkit.event.entity.CreatureSpawnEvent;

public final class World {
    private record BlockPosition(int x, int y, int z) {}

    /** Every particle spawned here, in order. */
    public final List<Particle> particles = new ArrayList<>();
    private final String name;
    private final int groundLevel;
    private final Map<BlockPosition, Material> changes = new HashMap<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    World(String name, int groundLevel) {
        this.name = name;
        this.groundLevel = groundLevel;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Material getType(int x, int y, int z) {
        return changes.getOrDefault(new BlockPosition(x, y, z), y < groundLevel ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        changes.put(new BlockPosition(x, y, z), type);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Sky light reaches a block when no solid block stands above it in its column. */
    public int getSkyLight(int x, int y, int z) {
        for (int above = y + 1; above < getMaxHeight(); above++) {
            if (getType(x, above, z).isSolid()) return 0;
        }
        return 15;
    }

    /** The brightest light source's level, less one for each block of distance to it. */
    public int getBlockLight(int x, int y, int z) {
        int light = 0;
        for (Map.Entry<BlockPosition, Material> change : changes.entrySet()) {
            BlockPosition source = change.getKey();
            int distance = Math.abs(source.x() - x) + Math.abs(source.y() - y) + Math.abs(source.z() - z);
            light = Math.max(light, change.getValue().getLightEmission() - distance);
        }
        return light;
    }

    public boolean isChunkLoaded(int x, int z) {
        return !unloadedChunks.contains(List.of(x, z));
    }

    public void getChunkAt(int x, int z) {
        unloadedChunks.remove(List.of(x, z));
    }

    public void unloadChunk(int x, int z) {
        unloadedChunks.add(List.of(x, z));
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawnEntity(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /** Fires the spawn event first; a cancelled spawn leaves nothing in the world. */
    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Entity entity = type == EntityType.CREEPER ? new Creeper(location) : new Raider(location);
        CreatureSpawnEvent event = new CreatureSpawnEvent(entity, reason);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) entities.add(entity);
        return entity;
    }

    /** The live list of the entities in this world. */
    public List<Entity> getEntities() {
        // Callers may change this list; Paper returns a fresh list each call.
        return entities;
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(particle);
    }
}
