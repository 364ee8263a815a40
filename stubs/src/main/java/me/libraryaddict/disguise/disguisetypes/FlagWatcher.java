// Stand-in for LibsDisguises' FlagWatcher: the armor and the main-hand item that a disguise shows.
package me.libraryaddict.disguise.disguisetypes;

import org.bukkit.inventory.ItemStack;

public final class FlagWatcher {
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack itemInMainHand;

    public ItemStack[] getArmor() {
        return armor.clone();
    }

    public void setArmor(ItemStack[] armor) {
        this.armor = armor.clone();
    }

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item;
    }
}
