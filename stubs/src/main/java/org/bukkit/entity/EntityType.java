// Stand-in for Bukkit's EntityType: the values Mimic and the stand-in world use.
package org.bukkit.entity;

public enum EntityType {
    VINDICATOR, CREEPER
}
