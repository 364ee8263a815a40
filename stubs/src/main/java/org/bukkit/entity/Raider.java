// Stand-in for Paper's Raider, which the stand-in world spawns for a vindicator: the raid roles Mimic clears.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class Raider extends Mob {
    private boolean patrolLeader;
    private boolean canJoinRaid = true;
    private boolean celebrating;
    private Object raid;
    private Block patrolTarget;

    public Raider(Location location) {
        super(location);
    }

    public boolean isPatrolLeader() {
        return patrolLeader;
    }

    public void setPatrolLeader(boolean patrolLeader) {
        this.patrolLeader = patrolLeader;
    }

    public void setCanJoinRaid(boolean canJoinRaid) {
        this.canJoinRaid = canJoinRaid;
    }

    public void setCelebrating(boolean celebrating) {
        this.celebrating = celebrating;
    }

    // The stand-in has no raids, so any value will do.
    public void setRaid(Object raid) {
        this.raid = raid;
    }

    public void setPatrolTarget(Block patrolTarget) {
        this.patrolTarget = patrolTarget;
    }
}
