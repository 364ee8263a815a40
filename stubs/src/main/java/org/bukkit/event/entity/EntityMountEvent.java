// Stand-in for Bukkit's EntityMountEvent: an entity about to ride another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityMountEvent extends EntityEvent {
    private final Entity mount;

    public EntityMountEvent(Entity entity, Entity mount) {
        super(entity);
        this.mount = mount;
    }

    public Entity getMount() {
        return mount;
    }
}
