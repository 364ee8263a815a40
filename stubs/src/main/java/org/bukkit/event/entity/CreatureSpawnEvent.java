// Stand-in for Bukkit's CreatureSpawnEvent: a creature about to spawn, and why.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class CreatureSpawnEvent extends EntityEvent {
    /**
     * Only two spawn reasons exist here, while Bukkit's SpawnReason has many more.
     */
    public enum SpawnReason {
        NATURAL, CUSTOM
    }

    private final SpawnReason reason;

    public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }

    public Location getLocation() {
        return getEntity().getLocation();
    }
}
