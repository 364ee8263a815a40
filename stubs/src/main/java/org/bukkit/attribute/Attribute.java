// Stand-in for Bukkit's Attribute: the values Mimic uses.
package org.bukkit.attribute;

public enum Attribute {
    MOVEMENT_SPEED, FOLLOW_RANGE, ATTACK_DAMAGE
}
