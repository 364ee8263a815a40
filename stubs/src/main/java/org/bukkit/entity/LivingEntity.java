// Stand-in for Paper's LivingEntity: eyes, sight, equipment, attributes, AI, potion effects and death.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    /**
     * One eye height for every living entity in this stub; Paper gives each entity type its own,
     * and a sneaking player a lower one.
     */
    private static final double EYE_HEIGHT = 1.62D;

    private final EntityEquipment equipment = new EntityEquipment();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private boolean ai = true;
    private boolean dead;

    public LivingEntity(Location location) {
        super(location);
    }

    public Location getEyeLocation() {
        return getLocation().add(0.0D, EYE_HEIGHT, 0.0D);
    }

    /** Steps from eye to eye a tenth of a block at a time and is blocked by the first solid block. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location point = getEyeLocation();
        Location target = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector step = target.toVector().subtract(point.toVector());
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(step.lengthSquared()) * 10.0D));
        step.multiply(1.0D / steps);
        for (int index = 0; index < steps; index++) {
            if (point.add(step).getBlock().getType().isSolid()) return false;
        }
        return true;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, ignored -> new AttributeInstance());
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.type(), effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /** Health 0 kills: the death event fires, then a dead mob is removed. */
    public void setHealth(double health) {
        // Positive health is ignored and no health is stored; Paper stores it and throws
        // IllegalArgumentException for a value below 0 or above the maximum, where this stub kills
        // on any value not above 0.
        if (health > 0.0D || dead) return;
        dead = true;
        Bukkit.getPluginManager().callEvent(this instanceof Player player ? new PlayerDeathEvent(player) : new EntityDeathEvent(this));
        if (!(this instanceof Player)) remove();
    }
}
