// Stand-in for Bukkit's EntityEquipment: the main hand, its drop chance and the four armor slots.
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * Unlike Bukkit's EntityEquipment interface, this is a plain class with only the main hand and
 * armor, and no off-hand slot.
 */
public final class EntityEquipment {
    private ItemStack mainHand = ItemStack.empty();
    private float mainHandDropChance = 0.085F;
    private ItemStack[] armor = emptyArmor();

    private static ItemStack[] emptyArmor() {
        ItemStack[] slots = new ItemStack[4];
        Arrays.fill(slots, ItemStack.empty());
        return slots;
    }

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item;
    }

    public float getItemInMainHandDropChance() {
        return mainHandDropChance;
    }

    public void setItemInMainHandDropChance(float chance) {
        mainHandDropChance = chance;
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armor = items.clone();
    }

    public void clear() {
        mainHand = ItemStack.empty();
        armor = emptyArmor();
    }
}
