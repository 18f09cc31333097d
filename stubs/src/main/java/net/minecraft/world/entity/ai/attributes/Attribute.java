// Stand-in for Minecraft's Attribute: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;
    private boolean syncable;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    protected Attribute(String descriptionId, double defaultValue) { this(descriptionId, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE); }

    public double getDefaultValue() { return defaultValue; }
    public double getMinValue() { return minValue; }
    public double getMaxValue() { return maxValue; }
    public String getDescriptionId() { return descriptionId; }
    /**
     * Clamps, and turns NaN into the minimum, as Minecraft's RangedAttribute does; Minecraft's
     * base Attribute returns the value unchanged.
     */
    public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue); }
    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    @Override public String toString() { return descriptionId; }
}
