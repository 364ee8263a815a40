// Stand-in for Bukkit's Material: the few blocks the stand-in world uses, Mimic's held tools and one armor piece.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, false, 0),
    STONE(true, false, 0),
    WATER(false, true, 0),
    TORCH(false, false, 14),
    IRON_HELMET,
    WOODEN_SWORD, WOODEN_AXE, WOODEN_PICKAXE, WOODEN_SHOVEL, WOODEN_HOE, WOODEN_SPEAR,
    COPPER_SWORD, COPPER_AXE, COPPER_PICKAXE, COPPER_SHOVEL, COPPER_HOE, COPPER_SPEAR,
    IRON_SWORD, IRON_AXE, IRON_PICKAXE, IRON_SHOVEL, IRON_HOE, IRON_SPEAR;

    private final boolean solid;
    private final boolean liquid;
    private final int lightEmission;

    Material() {
        this(false, false, 0);
    }

    Material(boolean solid, boolean liquid, int lightEmission) {
        this.solid = solid;
        this.liquid = liquid;
        this.lightEmission = lightEmission;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isLiquid() {
        return liquid;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }

    /** Takes "minecraft:iron_axe" as well as "IRON_AXE"; null for an unknown name. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, spaces are not turned into underscores, so "iron axe" gives null here.
        try {
            return valueOf(name.replaceFirst("^minecraft:", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
