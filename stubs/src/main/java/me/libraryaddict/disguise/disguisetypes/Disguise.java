// Stand-in for LibsDisguises' Disguise: a disguise and the entity that wears it.
package me.libraryaddict.disguise.disguisetypes;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.entity.Entity;

public abstract class Disguise {
    private Entity entity;

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /** Takes the disguise off its entity, if that entity still wears it. */
    public void removeDisguise() {
        if (entity != null && DisguiseAPI.getDisguise(entity) == this) DisguiseAPI.undisguiseToAll(entity);
    }
}
