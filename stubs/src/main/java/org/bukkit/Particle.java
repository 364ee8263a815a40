// Stand-in for Bukkit's Particle: the values Mimic uses.
package org.bukkit;

public enum Particle {
    SMOKE, SQUID_INK
}
