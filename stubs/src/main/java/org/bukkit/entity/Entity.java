// Stand-in for Paper's Entity: position, flags, passengers and persistent data, with the events the server fires for them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private Component customName;
    private boolean customNameVisible;
    private boolean silent;
    private boolean invisible;
    private boolean invulnerable;
    private boolean gravity = true;
    private boolean removed;
    private float fallDistance;
    private Pose pose = Pose.STANDING;
    private boolean poseFixed;

    public Entity(Location location) {
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public float getYaw() {
        return location.getYaw();
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** Refused, as in Paper, for a dead or removed entity and for one carrying passengers; a rider gets off first. */
    public boolean teleport(Location destination) {
        if (isDead() || removed || !passengers.isEmpty()) return false;
        leaveVehicle();
        if (destination.getWorld() != getWorld()) {
            getWorld().getEntities().remove(this);
            destination.getWorld().getEntities().add(this);
        }
        // No teleport event fires in this stub, while Paper fires PlayerTeleportEvent when a
        // player is teleported.
        location = destination.clone();
        return true;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        leaveVehicle();
        new ArrayList<>(passengers).forEach(Entity::leaveVehicle);
        getWorld().getEntities().remove(this);
        Bukkit.getPluginManager().callEvent(new EntityRemoveEvent(this));
    }

    public boolean isValid() {
        return !removed && !isDead();
    }

    public boolean isDead() {
        // Always false here, even after remove(); in Bukkit a removed entity also counts as dead.
        return false;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public Pose getPose() {
        return pose;
    }

    /** A fixed pose stays until it is set again; the stand-in has nothing else that changes poses. */
    public void setPose(Pose pose, boolean fixed) {
        this.pose = pose;
        this.poseFixed = fixed;
    }

    public boolean hasFixedPose() {
        return poseFixed;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    /** Fires the mount event first; a cancelled mount leaves both as they were. */
    public boolean addPassenger(Entity passenger) {
        EntityMountEvent event = new EntityMountEvent(passenger, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        passenger.leaveVehicle();
        passenger.vehicle = this;
        passengers.add(passenger);
        return true;
    }

    /** Fires no VehicleExitEvent: as in Paper, a mob is no vehicle. */
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }
}
