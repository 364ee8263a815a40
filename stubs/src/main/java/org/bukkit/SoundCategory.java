// Stand-in for Bukkit's SoundCategory: the values Mimic uses.
package org.bukkit;

public enum SoundCategory {
    MASTER
}
