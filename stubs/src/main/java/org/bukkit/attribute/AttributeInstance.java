// Stand-in for Bukkit's AttributeInstance: an attribute's base value.
package org.bukkit.attribute;

public final class AttributeInstance {
    private double baseValue;

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }
}
