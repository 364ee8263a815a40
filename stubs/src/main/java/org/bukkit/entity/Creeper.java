// Stand-in for Paper's Creeper.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends Mob {
    public Creeper(Location location) {
        super(location);
    }
}
