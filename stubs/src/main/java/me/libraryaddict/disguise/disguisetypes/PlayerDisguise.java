// Stand-in for LibsDisguises' PlayerDisguise: shows an entity as a named player.
package me.libraryaddict.disguise.disguisetypes;

import org.bukkit.entity.Player;

public final class PlayerDisguise extends Disguise {
    private final FlagWatcher watcher = new FlagWatcher();
    private String name;
    private boolean nameVisible = true;
    private boolean replaceSounds = true;
    private boolean modifyBoundingBox;

    public PlayerDisguise(String name) {
        this.name = name;
    }

    public PlayerDisguise(Player player) {
        this(player.getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public void setNameVisible(boolean nameVisible) {
        this.nameVisible = nameVisible;
    }

    public void setReplaceSounds(boolean replaceSounds) {
        this.replaceSounds = replaceSounds;
    }

    public void setModifyBoundingBox(boolean modifyBoundingBox) {
        this.modifyBoundingBox = modifyBoundingBox;
    }

    public FlagWatcher getWatcher() {
        return watcher;
    }
}
