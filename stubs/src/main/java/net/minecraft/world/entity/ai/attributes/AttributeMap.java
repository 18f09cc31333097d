// Stand-in for Minecraft's AttributeMap: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** An entity's attribute instances; an attribute asked for that the supplier lacks starts at its default. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // An attribute the supplier lacks gets a new instance at its default here, and its changes
        // notify nothing; Minecraft's getInstance returns null for such an attribute.
        return instances.computeIfAbsent(attribute, a -> {
            AttributeInstance instance = new AttributeInstance(a, i -> { });
            if (supplier != null && supplier.hasAttribute(a)) instance.setBaseValue(supplier.getBaseValue(a));
            return instance;
        });
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute); }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
    public Collection<AttributeInstance> getSyncableAttributes() { return instances.values(); }
    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance i : other.instances.values()) getInstance(i.getAttribute()).replaceFrom(i);
    }
}
