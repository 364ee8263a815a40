// Stand-in for Bukkit's GameMode: the values Mimic uses.
package org.bukkit;

public enum GameMode {
    SURVIVAL, SPECTATOR
}
