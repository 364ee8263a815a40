// Stand-in for LibsDisguises' DisguiseAPI: keeps each entity's disguise.
package me.libraryaddict.disguise;

import java.util.HashMap;
import java.util.Map;

import me.libraryaddict.disguise.disguisetypes.Disguise;

import org.bukkit.entity.Entity;

public final class DisguiseAPI {
    private static final Map<Entity, Disguise> DISGUISES = new HashMap<>();
    private static Disguise nextDisguise;

    private DisguiseAPI() {}

    static void clear() {
        DISGUISES.clear();
        nextDisguise = null;
    }

    static void disguiseSpawned(Entity entity) {
        if (nextDisguise != null) disguiseEntity(entity, nextDisguise);
        nextDisguise = null;
    }

    /** Queues a disguise for the next entity that a world spawns. */
    public static void disguiseNextEntity(Disguise disguise) {
        nextDisguise = disguise;
    }

    /** Puts the disguise on the entity, in place of any it had. */
    public static void disguiseEntity(Entity entity, Disguise disguise) {
        disguise.setEntity(entity);
        DISGUISES.put(entity, disguise);
    }

    public static Disguise getDisguise(Entity entity) {
        return DISGUISES.get(entity);
    }

    public static boolean isDisguised(Entity entity) {
        return DISGUISES.containsKey(entity);
    }

    public static void undisguiseToAll(Entity entity) {
        DISGUISES.remove(entity);
    }
}
