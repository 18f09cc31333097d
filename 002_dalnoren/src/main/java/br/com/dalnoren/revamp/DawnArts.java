/*
 * Runs a set of weapon-mastery techniques: an armed strike with bonus damage, a parry response, a
 * guided bow shot, and a timed item repair at a crafting table. Per-player State lives in STATES.
 * Casts and secondary activations set an Armed window, or a Repair for repair casts. The attack
 * and incoming-damage handlers then consume that window on a matching same-tick hit. That hit is
 * recorded in CONTACTS so the later damaged and shield handlers can apply follow-up effects to the
 * same DamageSource. tick() must run each server tick to expire windows, drop stale contacts,
 * remove deferred modifiers and advance or finish a repair.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Static event handlers and helpers only; the private constructor prevents instances.
 */
public final class DawnArts
{
    /**
     * Fixed modifier ids, so resetModifiers can remove exactly these modifiers by id.
     */
    private static final Identifier REACH = Identifier.fromNamespaceAndPath("lotm", "dawn_mastery_reach");
    private static final Identifier SWEEP = Identifier.fromNamespaceAndPath("lotm", "dawn_mastery_sweep");
    /**
     * Item tag looked up in the default namespace; items in it are classed as the "spear" family.
     */
    private static final TagKey<Item> SPEARS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("spears"));
    /**
     * Ids that cast() accepts; any other id makes cast return false so the caller can try
     * elsewhere.
     */
    private static final Set<String> IDS = Set.of(
        "revamp_gigante_crepusculo_armas", "revamp_gigante_crepusculo_resposta", "revamp_gigante_crepusculo_manutencao");
    /**
     * An armed technique window: until is the last valid game tick, hand is a copy of the weapon
     * held when arming, and a null target means any enemy may receive the hit.
     */
    private record Armed(String id, String family, ItemStack hand, long until, UUID target) {}
    /**
     * A pending repair: hand is the live held stack and is compared by identity, while expected is
     * a copy used to spot any change to it during the channel.
     */
    private record Repair(
        ItemStack hand, ItemStack expected, int slot, ItemStack material,
        BlockPos bench, long until, int restore) {}
    /**
     * The last melee swing: target, tick of the swing and attack charge (0 to 1) at that moment.
     */
    private record Attack(UUID target, long tick, float strength) {}
    /**
     * Links one damage instance to the technique that boosted it, for the follow-up handlers.
     */
    private record Contact(
        ServerPlayer owner, net.minecraft.world.entity.LivingEntity target,
        String id, String family, long tick) {}
    /**
     * Per-player technique state; context is captured at creation and, once it no longer
     * validates, the whole State is discarded.
     */
    private static final class State
    {
        final RevampRuntime.Context context;
        Repair repair;
        Armed armed;
        Attack attack;
        UUID parry;
        long parryUntil;

        /**
         * Game tick at which the reach and sweep modifiers are removed after a delayed endArm; 0
         * means nothing is pending.
         */
        long cleanup;
        /**
         * Item displays owned by this player, removed through DawnVisuals when the state is
         * cleared.
         */
        final Map<String, Display.ItemDisplay> visual = new HashMap<>();

        State(ServerPlayer player)
        {
            context = RevampRuntime.Context.capture(player);
        }
    }

    /**
     * Weak keys let an entry disappear once its player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by object identity, so only the same DamageSource instance passed from incoming to
     * damaged or shieldContact finds its Contact.
     */
    private static final Map<DamageSource, Contact> CONTACTS = new IdentityHashMap<>();

    public static Set<String> ids()
    {
        return IDS;
    }

    public static void register()
    {
        NeoForge.EVENT_BUS.register(DawnArts.class);
        NeoForge.EVENT_BUS.register(DawnVisuals.class);
    }

    /**
     * Returns the player's State, creating it when absent; an existing State whose context no
     * longer validates is cleared first, so the caller always gets a fresh one.
     */
    private static State state(ServerPlayer player)
    {
        State state = STATES.get(player);
        // clear() also removes modifiers, contacts and casting focus, not just the map entry.
        if (state != null && !state.context.valid(player))
        {
            clear(player);
            state = null;
        }
        if (state == null)
        {
            state = new State(player);
            STATES.put(player, state);
        }
        return state;
    }

    private static void say(ServerPlayer player, String key, Object... args)
    {
        player.sendSystemMessage(Component.translatable("lotm.dawn." + key, args));
    }

    /**
     * True only while a repair channel is pending.
     */
    public static boolean busy(ServerPlayer player)
    {
        State state = STATES.get(player);
        return state != null && state.repair != null;
    }

    /**
     * True while repairing or while any technique window is armed.
     */
    public static boolean sustained(ServerPlayer player)
    {
        State state = STATES.get(player);
        return busy(player) || (state != null && state.armed != null);
    }

    /**
     * The tag checks run in order, so an item matching several groups takes the first match; for
     * example, an item in both the sword and axe tags is "sword". An empty string means no family.
     */
    public static String family(ItemStack stack)
    {
        return stack.is(ItemTags.SWORDS) ? "sword"
            : stack.is(Items.TRIDENT) || stack.is(SPEARS) ? "spear"
                : stack.is(ItemTags.AXES) || stack.is(Items.MACE) ? "heavy"
                    : (stack.is(Items.BOW) || stack.is(Items.CROSSBOW)) ? "bow" : "";
    }

    /**
     * When DawnGuardian.blade reports true, the player counts as holding a sword whatever is in
     * hand.
     */
    private static String heldFamily(ServerPlayer player)
    { return DawnGuardian.blade(player) ? "sword" : family(player.getMainHandItem()); }

    private static boolean enemy(ServerPlayer player, net.minecraft.world.entity.LivingEntity entity, double range)
    { return MartialPowers.enemy(player, entity) && RevampSupport.visible(player, entity, range); }

    /**
     * Returns true whenever the id belongs here, even if nothing happened, so the caller treats
     * the cast as handled. The "armas" id is accepted but does nothing here; it is activated
     * through secondary().
     */
    public static boolean cast(ServerPlayer player, String id)
    {
        if (!IDS.contains(id))
            return false;
        // Handled through secondary(), so the cast itself is a no-op.
        if (id.equals("revamp_gigante_crepusculo_armas"))
            return true;
        State state = state(player);
        if (!ArcaneGeometry.canCast(player, id) || DawnGuardian.exclusive(player))
        {
            RevampSupport.tell(player, "unavailable");
            return true;
        }
        if (id.equals("revamp_gigante_crepusculo_manutencao"))
        { repair(player, state); return true; }
        // The response path needs a parry recorded by parried() within its 20-tick window, against
        // a living enemy within 4 blocks, with a melee weapon in hand and no other window armed.
        net.minecraft.world.entity.Entity e = state.parry == null ? null : player.level().getEntity(state.parry);
        if (!(e instanceof net.minecraft.world.entity.LivingEntity target) || state.parryUntil < RevampSupport.now(player)
            || !enemy(player, target, 4) || heldFamily(player).isEmpty() || heldFamily(player).equals("bow")
            || state.armed != null)
        { say(player, "parry_required"); return true; }

        // The cost is only charged after all preconditions pass; a failed charge leaves the parry
        // record intact.
        if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost()))
            return true;
        // Zeroing the parry window means one parry can arm only one response.
        state.parryUntil = 0;
        state.armed = new Armed(id, heldFamily(player), player.getMainHandItem().copy(),
            RevampSupport.now(player) + 20, target.getUUID());
        say(player, "response_ready");
        return true;
    }

    /**
     * Arms the mastery technique for the held family. It requires the "armas" module, a usable
     * non-channeling, non-guarding player and no armed window. It also needs no law, transfer or
     * silence block and no cooldown. On success it pays the cost, sets a 160-tick cooldown and
     * opens an 80-tick window with any target allowed.
     */
    public static void secondary(ServerPlayer player, String id)
    {
        if (!Set.of("revamp_gigante_crepusculo_golpe", "revamp_gigante_crepusculo_guarda",
            "revamp_gigante_crepusculo_resposta", "revamp_gigante_crepusculo_armas").contains(id)
            || !RevampModules.acquired(PlayerService.state(player), "revamp_gigante_crepusculo_armas")
            || !RevampSupport.usable(player) || PlayerService.channeling(player)
            || DawnGuardian.exclusive(player) || MartialPowers.guarding(player))
            return;

        State state = state(player);
        String family = heldFamily(player);
        // Unlike cast(), the bow family is allowed here and gets the steadied arrow in
        // projectile().
        if (family.isEmpty() || state.armed != null)
        { say(player, "mastery_weapon"); return; }
        if (RevampLaw.blocks(player, "revamp_gigante_crepusculo_armas")
            || RevampTransfers.blocked(player, "revamp_gigante_crepusculo_armas")
            || player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
                > RevampSupport.now(player))
            return;
        CharacterState character = PlayerService.state(player);
        if (character.cooldownRemaining("revamp_gigante_crepusculo_armas", RevampSupport.now(player)) > 0)
        { RevampSupport.tell(player, "denied", "COOLDOWN"); return; }
        // Returns silently on a failed payment, before any cooldown or state change.
        if (!OccultService.pay(player, RevampModules.referenceCost(7, 4.0)))
            return;
        // The character state is read again after paying, and the cooldown is written onto that
        // copy and saved.
        character = PlayerService.state(player);
        character.extendCooldown("revamp_gigante_crepusculo_armas", RevampSupport.now(player) + 160);
        PlayerService.save(player, character);
        SkillFeedback.trackAccepted(player, "revamp_gigante_crepusculo_armas");
        state.armed = new Armed("revamp_gigante_crepusculo_armas", family,
            player.getMainHandItem().copy(), RevampSupport.now(player) + 80, null);
        modifiers(player, family);
        say(player, "technique_ready", Component.translatable("lotm.dawn.family." + family));
    }

    /**
     * Spear adds +1 to entity interaction range and sword adds +0.35 to sweeping damage ratio;
     * heavy and bow get no attribute change.
     */
    private static void modifiers(ServerPlayer player, String family)
    {
        // Clearing first keeps a second arming from adding a modifier whose id is already present.
        resetModifiers(player);
        AttributeInstance attr = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (family.equals("spear") && attr != null)
            attr.addTransientModifier(new AttributeModifier(REACH, 1, AttributeModifier.Operation.ADD_VALUE));
        attr = player.getAttribute(Attributes.SWEEPING_DAMAGE_RATIO);
        if (family.equals("sword") && attr != null)
            attr.addTransientModifier(new AttributeModifier(SWEEP, 0.35, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Removes both modifiers whatever the family, so it is harmless to call when none are applied.
     */
    private static void resetModifiers(ServerPlayer player)
    {
        AttributeInstance attr = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attr != null) attr.removeModifier(REACH);
        attr = player.getAttribute(Attributes.SWEEPING_DAMAGE_RATIO);
        if (attr != null) attr.removeModifier(SWEEP);
    }

    /**
     * Records a successful parry for the response technique: the attacker and a 20-tick window,
     * set only if the player has that module and is usable.
     */
    public static void parried(ServerPlayer player, net.minecraft.world.entity.LivingEntity attacker)
    {
        if (!RevampModules.acquired(PlayerService.state(player), "revamp_gigante_crepusculo_resposta")
            || !RevampSupport.usable(player))
            return;
        State state = state(player);
        state.parry = attacker.getUUID();
        state.parryUntil = RevampSupport.now(player) + 20;
    }

    /**
     * Arms a 40-tick riposte locked to target without charging any cost. Returns false if a window
     * is already armed, no weapon family is held, or the target is not a visible enemy within 4
     * blocks.
     */
    public static boolean armRiposte(ServerPlayer player, net.minecraft.world.entity.LivingEntity target)
    {
        State state = state(player);
        if (state.armed != null || heldFamily(player).isEmpty() || !enemy(player, target, 4))
            return false;
        state.armed = new Armed("revamp_gigante_crepusculo_riposta", heldFamily(player),
            player.getMainHandItem().copy(), RevampSupport.now(player) + 40, target.getUUID());
        return true;
    }

    /**
     * With delay, modifier removal waits until tick() on or after the next game tick, so reach and
     * sweep stay in place while the current hit finishes resolving.
     */
    private static void endArm(ServerPlayer player, State state, boolean delay)
    {
        state.armed = null;
        if (delay)
            state.cleanup = RevampSupport.now(player) + 1;
        else
            resetModifiers(player);
    }

    /**
     * Runs at highest priority so the swing is recorded before incoming damage for the same hit is
     * handled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        State state = STATES.get(player);
        if (state == null)
            return;
        // Any melee swing interrupts a pending repair.
        if (state.repair != null)
        { state.repair = null; CastingFocus.clear(player); say(player, "repair_interrupted"); }
        // The charge is read at partial tick 0; incoming() later requires at least 0.9 from this
        // value.
        if (event.getTarget() instanceof net.minecraft.world.entity.LivingEntity target && !event.isCanceled())
            state.attack = new Attack(target.getUUID(), RevampSupport.now(player), player.getAttackStrengthScale(0f));
        // A melee swing uses up an armed bow technique without any effect.
        if (state.armed != null && state.armed.family.equals("bow"))
            endArm(player, state, false);
    }

    /**
     * Applies the armed technique's bonus to a direct melee hit. The hit must come from the
     * player's own swing in the same tick, on the recorded target. Ability damage is skipped
     * unless the active ability is the "armamento" one.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event)
    {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
            || !event.getSource().is(DamageTypes.PLAYER_ATTACK)
            || event.getSource().getDirectEntity() != player
            || (!PowerDamage.ability().isEmpty()
            && !PowerDamage.ability().equals("revamp_gigante_crepusculo_armamento")))
            return;
        State state = STATES.get(player);
        // Without a same-tick swing on this exact entity, the hit is left alone and the window
        // stays armed.
        if (state == null || state.armed == null || state.attack == null
            || state.attack.tick != RevampSupport.now(player)
            || !state.attack.target.equals(event.getEntity().getUUID())
            || !state.context.valid(player))
            return;
        Armed armed = state.armed;
        // The window is used up before validation, so a hit that fails the checks below still
        // spends it.
        endArm(player, state, true);
        net.minecraft.world.entity.LivingEntity target = event.getEntity();
        // A miss happens when the window has expired or charge is below 0.9. It also happens when
        // the target is no longer a visible enemy within 4.5 blocks or the held stack changed
        // since arming. A bound target that does not match, or a target outside the weapon's
        // attack range, is also a miss.
        if (armed.until < RevampSupport.now(player) || state.attack.strength < 0.9
            || !enemy(player, target, 4.5)
            || !ItemStack.isSameItemSameComponents(armed.hand, player.getMainHandItem())
            || armed.target != null && !armed.target.equals(target.getUUID())
            || !player.getAttackRangeWith(player.getMainHandItem())
                .isInRange(player, target.getBoundingBox(), 0))
        { say(player, "technique_missed"); return; }

        // Example: riposte gives +3 against a player and +5 otherwise, and response gives +2 or
        // +3. A plain mastery hit gives +2 for heavy, +1.5 for spear and 0 for sword or bow.
        float bonus = armed.id.equals("revamp_gigante_crepusculo_riposta")
            ? (target instanceof ServerPlayer ? 3 : 5)
            : armed.id.equals("revamp_gigante_crepusculo_resposta")
                ? (target instanceof ServerPlayer ? 2 : 3)
                : armed.family.equals("heavy") ? 2f : armed.family.equals("spear") ? 1.5f : 0f;
        event.setAmount(event.getAmount() + bonus);
        // The source object is kept so later handlers can match this exact damage instance.
        CONTACTS.put(event.getSource(),
            new Contact(player, target, armed.id, armed.family, RevampSupport.now(player)));
    }

    /**
     * Redirects a freshly spawned arrow shot by a bow-armed player along their look direction,
     * keeping its speed.
     */
    @SubscribeEvent
    public static void projectile(EntityJoinLevelEvent event)
    {
        // Arrows loaded from disk are ignored so reloaded chunks never consume a window.
        if (event.loadedFromDisk() || !(event.getEntity() instanceof AbstractArrow arrow)
            || !(arrow.getOwner() instanceof ServerPlayer player))
            return;
        State state = STATES.get(player);
        if (state == null || state.armed == null || !state.armed.family.equals("bow")
            || state.armed.until < RevampSupport.now(player)
            || !state.context.valid(player)
            || !ItemStack.isSameItemSameComponents(state.armed.hand, player.getMainHandItem()))
            return;
        Vec3 velocity = arrow.getDeltaMovement();
        // Speeds outside 0.5 to 4 blocks per tick are left untouched, as is any arrow in a
        // position the player may not use.
        if (velocity.length() < 0.5 || velocity.length() > 4
            || !WorldService.mayUse(player, arrow.blockPosition()))
            return;
        // Only the direction changes, so the speed, and thus the damage it scales, is kept.
        arrow.setDeltaMovement(player.getLookAngle().scale(velocity.length()));
        arrow.syncVelocity = true;
        endArm(player, state, false);
        say(player, "steady_arrow");
    }

    /**
     * Completes a boosted hit once final health damage is known, then marks combat for the players
     * involved.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event)
    {
        // Removed even when the conditions fail, so a contact is never reused by a second damage
        // event.
        Contact contact = CONTACTS.remove(event.getSource());
        if (contact != null && contact.target == event.getEntity()
            && event.getHealthDamage() > 0f)
        {
            if (contact.id.equals("revamp_gigante_crepusculo_resposta")
                || contact.id.equals("revamp_gigante_crepusculo_riposta")
                || contact.family.equals("heavy"))
                MartialPowers.disruptGuard(contact.target);
            if (contact.id.equals("revamp_gigante_crepusculo_armas")
                && contact.family.equals("sword")
                && PowerDamage.ability().equals("revamp_gigante_crepusculo_armamento"))
                DawnGuardian.masterSweep(contact.owner, contact.target);
            SkillFeedback.impact(contact.owner, contact.id,
                contact.target, event.getHealthDamage());
            contact.owner.level().sendParticles(ParticleTypes.CRIT,
                contact.target.getX(), contact.target.getY() + 1,
                contact.target.getZ(), 7, 0.2, 0.2, 0.2, 0);
        }
        // Damage fully absorbed before health neither starts combat nor cancels anything.
        if (event.getHealthDamage() <= 0f)
            return;

        // A player who takes health damage is marked in combat and loses any repair or armed
        // technique.
        if (event.getEntity() instanceof ServerPlayer player)
        {
            player.getPersistentData().putLong("lotm_dawn_combat", RevampSupport.now(player));
            cancel(player);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer attacker)
            attacker.getPersistentData().putLong("lotm_dawn_combat", RevampSupport.now(attacker));
    }

    /**
     * Lowest priority lets it see the final blocked state after other listeners. The contact is
     * only read, so damaged() can still consume it if damage follows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shieldContact(LivingShieldBlockEvent event)
    {
        // Guard disruption applies only when the block actually stopped some damage.
        Contact contact = CONTACTS.get(event.getDamageSource());
        if (contact == null || contact.target != event.getEntity()
            || !event.getBlocked() || event.getBlockedDamage() <= 0f)
            return;
        if (contact.id.equals("revamp_gigante_crepusculo_resposta")
            || contact.id.equals("revamp_gigante_crepusculo_riposta")
            || contact.family.equals("heavy"))
            MartialPowers.disruptGuard(contact.target);
    }

    /**
     * In combat for 160 ticks after the last recorded hit. The very negative default makes the
     * difference huge, so a player never hit counts as out of combat.
     */
    private static boolean combat(ServerPlayer player)
    { return RevampSupport.now(player)
            - player.getPersistentData().getLongOr("lotm_dawn_combat", -4611686018427387904L) < 160; }

    /**
     * Starts a 120-tick repair channel for the held item. The player must aim at a crafting table
     * within 4 blocks and be out of combat. The item must be a damaged single stack that has
     * repair material elsewhere in the inventory. Sneaking only quotes the result.
     */
    private static void repair(ServerPlayer player, State state)
    {
        ItemStack hand = player.getMainHandItem();
        BlockHitResult hit = ArcaneGeometry.block(player, player.getLookAngle(), 4);
        Repairable type = hand.get(DataComponents.REPAIRABLE);
        // Picks the first matching slot; the held stack itself is skipped by identity so it cannot
        // count as its own material.
        int slot = -1;
        if (type != null)
            for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            {
                ItemStack item = player.getInventory().getItem(i);
                if (item != hand && !item.isEmpty() && type.isValidRepairItem(item))
                { slot = i; break; }
            }
        // All requirements fail with one shared message, so the player is not told which check
        // failed.
        if (combat(player) || !hand.isDamaged()
            || hand.getCount() != 1 || type == null || slot < 0
            || hit.getType() != HitResult.Type.BLOCK
            || !player.level().getBlockState(hit.getBlockPos()).is(Blocks.CRAFTING_TABLE)
            || !WorldService.mayUse(player, hit.getBlockPos()))
        { say(player, "repair_requirements"); return; }

        // Restores a quarter of max durability, capped at 96, at least 1 and never more than the
        // current damage. Example: max 250 with damage 100 gives 250/4 = 62, so 62 is restored;
        // max 1561 gives 390, capped to 96.
        int restore = Math.min(hand.getDamageValue(),
            Math.max(1, Math.min(96, hand.getMaxDamage() / 4)));
        ItemStack material = player.getInventory().getItem(slot);
        // The quote is shown before the cooldown check, so quoting works even during cooldown.
        if (player.isShiftKeyDown())
        { say(player, "repair_quote", hand.getHoverName(), restore, material.getHoverName()); return; }
        if (PlayerService.state(player).cooldownRemaining(
            "revamp_gigante_crepusculo_manutencao", RevampSupport.now(player)) > 0)
        { RevampSupport.tell(player, "denied", "COOLDOWN"); return; }
        // Stores a one-item copy of the material so tick() can detect if that slot's item changes.
        state.repair = new Repair(hand, hand.copy(), slot,
            material.copyWithCount(1), hit.getBlockPos().immutable(),
            RevampSupport.now(player) + 120, restore);
        CastingFocus.begin(player, 120, 0.35);
        SkillFeedback.begin(player, "revamp_gigante_crepusculo_manutencao", 120);
        say(player, "repair_start", restore, material.getHoverName());
    }

    /**
     * Per-tick upkeep. It clears everything once the "armas" module is missing or the context is
     * invalid. It drops stale contacts and removes deferred modifiers. It ends windows that
     * expired or whose weapon changed. Then it checks and advances any pending repair.
     */
    public static void tick(ServerPlayer player)
    {
        State state = STATES.get(player);
        if (!RevampModules.acquired(PlayerService.state(player), "revamp_gigante_crepusculo_armas"))
        { if (state != null) clear(player); return; }
        state = state(player);
        if (!state.context.valid(player))
        { clear(player); return; }
        long now = RevampSupport.now(player);
        // Contacts older than one tick are dropped, since a contact only matters for damage events
        // in the tick it was made.
        CONTACTS.entrySet().removeIf(x -> x.getValue().owner == player
            && x.getValue().tick < now - 1);
        // Performs the modifier removal deferred by endArm(..., true).
        if (state.cleanup > 0 && now >= state.cleanup)
        { resetModifiers(player); state.cleanup = 0; }
        // Changing or altering the held weapon ends the window early.
        if (state.armed != null && (state.armed.until < now
            || !ItemStack.isSameItemSameComponents(state.armed.hand, player.getMainHandItem())))
            endArm(player, state, false);

        if (state.repair == null)
            return;
        Repair pending = state.repair;
        ItemStack material = player.getInventory().getItem(pending.slot);
        // Rechecks every tick that the same stack object is still held and unchanged, and that the
        // material slot is unchanged. It also needs the player within 5 blocks (25 squared), a
        // clear line to just above the table's top face, the table still present and no silence.
        boolean valid = !combat(player)
            && player.getMainHandItem() == pending.hand
            && ItemStack.isSameItemSameComponents(pending.expected, pending.hand)
            && ItemStack.isSameItemSameComponents(pending.material, material)
            && material.getCount() >= 1
            && player.distanceToSqr(Vec3.atCenterOf(pending.bench)) <= 25
            && WorldService.mayUse(player, pending.bench)
            && player.level().getBlockState(pending.bench).is(Blocks.CRAFTING_TABLE)
            && ArcaneGeometry.line(player, player.getEyePosition(),
                Vec3.atCenterOf(pending.bench).add(0, 0.501, 0))
            && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= now;
        if (!valid)
        { state.repair = null; CastingFocus.clear(player); say(player, "repair_interrupted"); return; }
        // The repair resolves at or after its end tick, and the pending state is cleared before
        // charging.
        if (now >= pending.until)
        {
            state.repair = null;
            CastingFocus.clear(player);
            // A zero-cost charge; if it fails, the repair ends without consuming material or
            // restoring durability.
            if (!ArcaneGeometry.charge(player, "revamp_gigante_crepusculo_manutencao", 0)) return;
            material.shrink(1);
            pending.hand.setDamageValue(pending.hand.getDamageValue() - pending.restore);
            player.containerMenu.broadcastChanges();
            say(player, "repair_done", pending.restore);
            SkillFeedback.resolved(player, "revamp_gigante_crepusculo_manutencao");
            return;
        }
        // Progress particles every 12 ticks, about ten bursts over the 120-tick channel.
        if (now % 12L == 0L)
            player.level().sendParticles(ParticleTypes.CRIT,
                player.getX(), player.getY() + 1, player.getZ(), 2, 0.2, 0.1, 0.2, 0);
    }

    /**
     * Ends only the armed technique and removes modifiers right away; a pending repair continues.
     */
    public static void cancelTechnique(ServerPlayer player)
    {
        State state = STATES.get(player);
        if (state != null) endArm(player, state, false);
    }

    /**
     * Ends both repair and technique and releases the casting focus.
     */
    public static void cancel(ServerPlayer player)
    {
        State state = STATES.get(player);
        if (state != null) { state.repair = null; endArm(player, state, false); CastingFocus.clear(player); }
    }

    /**
     * Drops the State entirely along with its displays. Modifiers, this player's contacts and
     * casting focus are reset even when no State existed.
     */
    public static void clear(ServerPlayer player)
    {
        State state = STATES.remove(player);
        if (state != null)
        { state.visual.values().forEach(DawnVisuals::remove); state.repair = null; }
        resetModifiers(player);
        CONTACTS.entrySet().removeIf(e -> e.getValue().owner == player);
        CastingFocus.clear(player);
    }

    /**
     * Adds a "dawnArts" JSON object with the armed family, remaining window and repair ticks
     * (floored at 0), and whether a parry response is currently open; nothing is written without a
     * State.
     */
    public static void snapshot(ServerPlayer player, JsonObject out)
    {
        State state = STATES.get(player);
        if (state == null) return;
        JsonObject obj = new JsonObject();
        obj.addProperty("technique",
            state.armed == null ? "" : state.armed.family);
        obj.addProperty("techniqueTicks", state.armed == null ? 0
            : Math.max(0, state.armed.until - RevampSupport.now(player)));
        // Open means now has not passed parryUntil; after a response is armed, parryUntil is 0, so
        // this reads false.
        obj.addProperty("response", state.parryUntil >= RevampSupport.now(player));
        obj.addProperty("repairTicks", state.repair == null ? 0
            : Math.max(0, state.repair.until - RevampSupport.now(player)));
        out.add("dawnArts", obj);
    }

    private DawnArts() {}
}
