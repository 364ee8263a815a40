// Stand-in for Bukkit's PotionEffectType: the value Mimic uses.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS
}
