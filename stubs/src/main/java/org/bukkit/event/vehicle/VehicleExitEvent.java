// Stand-in for Bukkit's VehicleExitEvent: a living entity about to get off what it rides.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class VehicleExitEvent extends Event {
    private final Entity vehicle;
    private final LivingEntity exited;

    public VehicleExitEvent(Entity vehicle, LivingEntity exited) {
        this.vehicle = vehicle;
        this.exited = exited;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public LivingEntity getExited() {
        return exited;
    }
}
