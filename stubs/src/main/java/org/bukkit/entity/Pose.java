// Stand-in for Bukkit's Pose: the values Mimic and its tests use.
package org.bukkit.entity;

public enum Pose {
    STANDING, SNEAKING, SWIMMING
}
