// Stand-in for Minecraft's MobEffect: only what this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An effect kind: its category, colour, attribute modifiers (scaled by amplifier + 1) and periodic action. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean isInstantenous() { return false; }
    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            // A path with slashes keeps them here; the game's description id turns each slash into
            // a dot.
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        attributeModifiers.forEach((attribute, t) -> out.accept(attribute, new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation())));
    }
    /** Puts this effect's modifiers on the entity's attributes (replacing any of the same id). */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        // Here and in removeAttributeModifiers the attribute instance is used without a null
        // check, while the game skips attributes the entity lacks.
        createModifiers(amplifier, (attribute, modifier) -> entity.getAttribute(attribute).addOrUpdateTransientModifier(modifier));
    }
    public void removeAttributeModifiers(LivingEntity entity) {
        attributeModifiers.forEach((attribute, t) -> entity.getAttribute(attribute).removeModifier(t.id()));
    }

    /** Whether the periodic action runs on this tick, given the remaining duration. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    /** The periodic action; false ends the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }
    public void onEffectStarted(LivingEntity entity, int amplifier) { }
    public void onEffectAdded(LivingEntity entity, int amplifier) { }

    @Override public String toString() { return getDescriptionId(); }

    private record AttributeTemplate(Identifier id, double amount, AttributeModifier.Operation operation) { }
}
