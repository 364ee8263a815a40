// Stand-in for Bukkit's PotionEffect: a type with its duration, strength and display flags.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {}
