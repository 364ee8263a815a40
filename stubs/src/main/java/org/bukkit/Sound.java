// Stand-in for Bukkit's Sound: the values Mimic uses.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_DEATH, ENTITY_ENDERMAN_TELEPORT
}
