// Stand-in for Bukkit's Block: one position of a stand-in world, read through that world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isLiquid() {
        return getType().isLiquid();
    }

    public int getLightFromSky() {
        return world.getSkyLight(x, y, z);
    }

    public int getLightFromBlocks() {
        return world.getBlockLight(x, y, z);
    }

    public int getLightLevel() {
        return Math.max(getLightFromSky(), getLightFromBlocks());
    }
}
