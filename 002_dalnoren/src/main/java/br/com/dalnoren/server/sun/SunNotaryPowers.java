/*
 * Runs a set of server-side notary abilities: authenticating another player's healing or damage,
 * removing or granting effects, sealing observed events as testimony items, marking a hostile for
 * extra damage, and pooling consented absorption into a shared damage buffer. Use is two-phase:
 * prepare validates and stores a Plan per player, execute must follow in the same tick and epoch,
 * and complete re-checks conditions before acting, with ANNUL first passing through a channel that
 * tick finishes. Shared static maps hold observations, facts, consents, authentications, pools and
 * vulnerabilities between calls, and tick sweeps the owner's stale entries. Event handlers feed
 * facts from undead kills, cancel channels on damage and rescale incoming damage.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class SunNotaryPowers {
    public static final String AUTH = "sun_6_autenticar_poder";
    public static final String CONTRACT = "sun_6_contrato_notarial";
    public static final String ANNUL = "sun_6_r2_anulacao_de_efeito";
    public static final String REPAIR = "sun_6_r2_clausula_de_reparacao";
    public static final String SEAL = "sun_6_r2_selo_de_testemunho";
    public static final String VERDICT = "sun_6_r2_veredito_de_falsidade";
    public static final String GUARANTEE = "sun_6_r2_garantia_mutua";
    public static final String RESCIND = "sun_6_r2_rescisao_justa";
    private static final Set<String> IDS = Set.of(AUTH, CONTRACT, ANNUL, REPAIR, SEAL, VERDICT, GUARANTEE, RESCIND);
    /**
     * Whitelists of ability ids whose results can be authenticated; both are mutable so
     * allowAuthentication can extend them, and AUTH_HEAL starts empty, so no healing qualifies
     * until one is registered.
     */
    private static final Set<String> AUTH_DAMAGE = new HashSet<>(Set.of("sun_8_purificacao_solar", "sun_8_r2_chama_clara", "sun_5_luz_da_santidade"));
    private static final Set<String> AUTH_HEAL = new HashSet<>();
    /**
     * OBSERVED and FACTS are keyed by the observer, AUTHENTICATED and VULNERABLE by the affected
     * player or entity, CONSENTS by the consenting player, and PREPARED, CHANNELS and POOLS by the
     * caster; each key holds at most one entry, so a new put replaces the old one.
     */
    private static final Map<UUID, Observed> OBSERVED = new HashMap<>();
    private static final Map<UUID, Auth> AUTHENTICATED = new HashMap<>();
    private static final Map<UUID, Consent> CONSENTS = new HashMap<>();
    private static final Map<UUID, Fact> FACTS = new HashMap<>();
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<UUID, Pool> POOLS = new HashMap<>();
    private static final Map<UUID, Vulnerability> VULNERABLE = new HashMap<>();

    static Set<String> abilityIds() { return IDS; }
    static boolean handles(String id) { return IDS.contains(id); }
    static boolean isChanneling(UUID id) { return CHANNELS.containsKey(id); }
    static boolean acquired(ServerPlayer p, String id) { return PlayerService.state(p).availableAbilityIds().contains(id); }
    /**
     * Accepts only ids of 1 to 120 lowercase letters, digits or underscores, and only the two kind
     * strings that compatible recognises; anything else throws IllegalArgumentException.
     */
    public static void allowAuthentication(String ability, String kind) {
        if (ability == null || !ability.matches("[a-z0-9_]{1,120}")) throw new IllegalArgumentException("ability");
        if (kind.equals("actual_damage")) AUTH_DAMAGE.add(ability); else if (kind.equals("actual_healing")) AUTH_HEAL.add(ability); else throw new IllegalArgumentException("kind");
    }
    private static boolean compatible(String id, String kind) {
        return kind.equals("actual_damage") ? AUTH_DAMAGE.contains(id) : kind.equals("actual_healing") && AUTH_HEAL.contains(id);
    }
    /**
     * Boosts a result by 25% only while the actor's own authentication is live, matches this id
     * and kind (an empty id or kind in the Auth acts as a wildcard), and its notary stays within
     * 16 blocks; revision 6 or later and non-positive or non-finite bases pass through unchanged.
     */
    public static double modifyMagnitude(ServerPlayer actor, String id, double base, String kind) {
        if (PlayerService.state(actor).revampRevision() >= 6 || !Double.isFinite(base) || base <= 0.0) return base;
        var auth = AUTHENTICATED.get(actor.getUUID());
        if (auth == null || auth.target != actor || auth.until <= SunPowers.now(actor) || !auth.id.isEmpty() && !auth.id.equals(id)
                || !auth.kind.isEmpty() && !auth.kind.equals(kind) || !compatible(id, kind) || !SunPowers.nearFriendly(auth.owner, actor, 16)) return base;
        // For example, a base of 20 becomes 25.
        return base * 1.25;
    }
    /**
     * Reports a real result: it spends a matching authentication, then lets nearby notaries record
     * the result for a later AUTH or SEAL.
     */
    public static void usefulResult(ServerPlayer actor, String id, UUID target, double actual, String kind) {
        if (!Double.isFinite(actual) || actual <= 0.0 || !compatible(id, kind)) return;
        var auth = AUTHENTICATED.get(actor.getUUID());
        // The authentication is removed even if it has expired or targets someone else, so one
        // result consumes it.
        if (auth != null && (auth.id.isEmpty() || auth.id.equals(id)) && (auth.kind.isEmpty() || auth.kind.equals(kind))) AUTHENTICATED.remove(actor.getUUID());
        // Observers must hold AUTH, differ from the actor and be friendly within 16; each gets an
        // Observed entry and, through observe, a fact text such as resultado:<id>:<kind>:12.50.
        for (ServerPlayer observer : actor.level().getEntitiesOfClass(ServerPlayer.class, actor.getBoundingBox().inflate(16), p -> p != actor
                && acquired(p, AUTH) && SunPowers.nearFriendly(p, actor, 16))) {
            OBSERVED.put(observer.getUUID(), new Observed(actor, id, kind, actual, SunPowers.now(actor)));
            observe(observer, "resultado:" + id + ":" + kind + ":" + String.format(Locale.ROOT, "%.2f", actual), actor.blockPosition());
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Registers /lotm_sun, merging SunContracts subcommands with guarantee allow <notary> and
        // guarantee revoke.
        e.getDispatcher().register(Commands.literal("lotm_sun").then(SunContracts.commands()).then(Commands.literal("guarantee")
                .then(Commands.literal("allow").then(Commands.argument("notary", StringArgumentType.word()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException(); ServerPlayer owner = SunContracts.named(p, StringArgumentType.getString(c, "notary"));
                    // Any failed check returns 0 with no message: the notary must be another
                    // friendly player within 8 blocks who has GUARANTEE, and the caller must
                    // already have absorption.
                    if (owner == null || owner == p || !SunPowers.nearFriendly(p, owner, 8) || !acquired(owner, GUARANTEE) || p.getAbsorptionAmount() <= 0f) return 0;
                    // A consent names one notary and lasts 600 units of SunPowers.now, which the
                    // message below calls 30 s; a new allow replaces the previous consent.
                    CONSENTS.put(p.getUUID(), new Consent(owner.getUUID(), SunPowers.now(p) + 600));
                    SunPowers.say(p, "Autorizado por 30 s: o notário pode transferir até 6 HP de sua absorção existente para um fundo comum de 15 s. O saldo expirado não retorna. /lotm_sun guarantee revoke cancela antes da ativação.");
                    return 1;
                }))).then(Commands.literal("revoke").executes(c -> { CONSENTS.remove(c.getSource().getPlayerOrException().getUUID()); return 1; }))));
    }

    /**
     * Returns null when a Plan was stored, otherwise a refusal text or a localisation key; the old
     * plan is dropped first so a refusal never leaves a stale one behind.
     */
    static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        if (!IDS.contains(id) || !acquired(p, id) || !p.isAlive() || p.isSpectator() || p.isSleeping() || p.isPassenger()
                || !WorldService.mayUse(p, p.blockPosition())) return "Poder notarial indisponível.";
        if (SunPowers.isChanneling(p.getUUID())) return "Termine a canalização atual.";
        UUID target = null; Holder<MobEffect> effect = null; BlockPos block = null; List<UUID> people = List.of();
        switch (id) {
            // Targets the last observed actor if that observation is at most 600 old and the actor
            // is still friendly within 16, otherwise the caster; a live authentication already
            // keyed to that target blocks a second one.
            case AUTH -> { var observed = OBSERVED.get(p.getUUID()); target = observed != null && SunPowers.now(p) - observed.at <= 600 && SunPowers.nearFriendly(p, observed.actor, 16) ? observed.actor.getUUID() : p.getUUID();
                if (AUTHENTICATED.containsKey(target)) return "lotm.skills.auth_active"; }
            case ANNUL -> { var viewed = SunPowers.looked(p, 12); var other = viewed == null ? p : viewed;
                // A player target must be a friendly within 12, any other entity a visible
                // hostile; the effect to remove is captured now and may be null, which complete
                // treats as the buff or debuff fallback.
                if (other instanceof ServerPlayer member && !SunPowers.nearFriendly(p, member, 12) || !(other instanceof ServerPlayer) && !SunPowers.visibleHostile(p, other, 12)) return "Mire aliado do time ou hostil comum visível."; effect = removable(p, other); target = other.getUUID(); }
            case SEAL -> { var fact = FACTS.get(p.getUUID());
                // Facts older than 1200 are refused, and paper and ink are only checked here;
                // complete checks and consumes them again.
                if (fact == null || SunPowers.now(p) - fact.at > 1200) return "Observe um resultado, morte de morto-vivo ou limpeza real nos últimos 60 s.";
                if (SunPowers.count(p, Items.PAPER) < 1 || SunPowers.count(p, Items.INK_SAC) < 1) return "Leve uma folha de papel e um ink sac para registrar o testemunho.";
                if (SunPowerState.get(p.level()).testimonies.size() >= 50_000) return "Arquivo de testemunhos cheio."; }
            case VERDICT -> { var enemy = SunPowers.lookedHostile(p, 16);
                if (enemy == null) return "Primeiro exponha uma aparição fraca com Convocação do Amanhecer; mire o disfarce já comprovado pelo servidor."; target = enemy.getUUID(); }
            case GUARANTEE -> { block = SunPowers.lookedBlock(p, 5);
                // The caster may neither own a live pool nor belong to anyone's unexpired pool.
                if (block == null || POOLS.containsKey(p.getUUID()) || inAnyPool(p)) return "lotm.skills.unavailable";
                // Up to the party returned by SunPowers.party(p, 4), keeping the caster plus
                // members who have absorption, a live consent to this caster and no unexpired
                // pool.
                people = SunPowers.party(p, 4).stream().filter(member -> member == p || member.getAbsorptionAmount() > 0f && consents(member, p) && !inAnyPool(member)).map(Entity::getUUID).toList(); }
            case CONTRACT -> { String refusal = SunContracts.prepare(p); if (refusal != null) return refusal; }
            case REPAIR -> { String refusal = SunContracts.prepareRepair(p); if (refusal != null) return refusal; }
            case RESCIND -> { String refusal = SunContracts.prepareCancel(p); if (refusal != null) return refusal; }
            default -> { }
        }
        // The tick and epoch stored here are what execute compares against.
        PREPARED.put(p.getUUID(), new Plan(id, SunPowers.now(p), PlayerService.state(p).epoch(), p.position(), target, effect, block, people));
        return null;
    }

    static void execute(ServerPlayer p, String id) {
        var plan = PREPARED.remove(p.getUUID());
        // The plan is consumed on every call and acts only when execute runs in the same tick and
        // epoch as prepare; any later call, or a different id, is a silent no-op.
        if (plan == null || !plan.id.equals(id) || plan.at != SunPowers.now(p) || plan.epoch != PlayerService.state(p).epoch()) return;
        // ANNUL alone is delayed: a 40-unit channel that tick completes unless damage or
        // interruption removes it first.
        if (id.equals(ANNUL)) { CHANNELS.put(p.getUUID(), new Channel(plan, SunPowers.now(p) + 40)); SkillFeedback.begin(p, id, 40); }
        else complete(p, plan);
    }

    /**
     * Re-checks each condition from prepare, since time and positions may have changed, especially
     * after the ANNUL channel.
     */
    private static void complete(ServerPlayer p, Plan plan) {
        switch (plan.id) {
            // The observation is consumed even if the revalidation below fails.
            case AUTH -> { if (PlayerService.state(p).revampRevision() >= 6) return; var observed = OBSERVED.remove(p.getUUID());
                // A self-authentication stores empty id and kind, so it boosts any compatible
                // result of the caster for 200.
                if (plan.target.equals(p.getUUID())) AUTHENTICATED.put(p.getUUID(), new Auth(p, p, "", "", SunPowers.now(p) + 200));
                else if (observed != null && observed.actor.getUUID().equals(plan.target) && SunPowers.nearFriendly(p, observed.actor, 16) && SunPowers.now(p) - observed.at <= 600)
                    AUTHENTICATED.put(plan.target, new Auth(p, observed.actor, observed.id, observed.kind, SunPowers.now(p) + 200)); }
            case CONTRACT -> SunContracts.offer(p);
            case REPAIR -> SunContracts.enableRepair(p);
            case RESCIND -> SunContracts.rescind(p);
            // 144 is 12 squared; the effect must still be the same first removable one chosen at
            // prepare.
            case ANNUL -> { var target = SunPowers.entity(p, plan.target); if (target == null || p.distanceToSqr(target) > 144 || !p.hasLineOfSight(target) || !WorldService.mayUse(p, target.blockPosition()) || !Objects.equals(removable(p, target), plan.effect)) return;
                if (plan.effect != null) target.removeEffect(plan.effect);
                else target.addEffect(new MobEffectInstance(target == p || target instanceof ServerPlayer ? MobEffects.RESISTANCE : MobEffects.WEAKNESS, 100, 0)); }
            // The fact is consumed before the material check, so a failed seal loses it.
            case SEAL -> { var fact = FACTS.remove(p.getUUID()); if (fact == null || SunPowers.count(p, Items.PAPER) < 1 || SunPowers.count(p, Items.INK_SAC) < 1) return; SunPowers.consume(p, Items.PAPER, 1); SunPowers.consume(p, Items.INK_SAC, 1); String token = UUID.randomUUID().toString(); var ledger = SunPowerState.get(p.level());
                var signed = new SunPowerState.Testimony(p.getUUID().toString(), fact.text, fact.at, fact.dimension, fact.x, fact.y, fact.z); ledger.testimonies.put(token, signed); ledger.setDirty();
                // The random token is the only link between the item's lotm_testimony tag and the
                // ledger entry that holds the event details.
                var seal = new ItemStack(SunContent.TESTIMONY.get()); CustomData.update(DataComponents.CUSTOM_DATA, seal, tag -> tag.putString("lotm_testimony", token));
                seal.set(DataComponents.ITEM_NAME, L10n.component("Testemunho: " + fact.text + " @ " + fact.x + "," + fact.y + "," + fact.z + " · t=" + fact.at)); SunPowers.give(p, seal);
                SunPowers.say(p, "Selo " + token + " registra apenas o evento observado; não concede atuação, loot nem acesso ao inventário de outra pessoa."); }
            case VERDICT -> { var enemy = SunPowers.entity(p, plan.target);
                // Vulnerability is recorded only if SunPowers.damage reports success, keyed by the
                // target for 80.
                if (enemy != null && SunPowers.visibleHostile(p, enemy, 16) && SunPowers.damage(p, enemy, 22)) VULNERABLE.put(plan.target, new Vulnerability(p, SunPowers.now(p) + 80)); }
            // The fund starts at 8; each participant who passes the recheck gives up to 6 existing
            // absorption, e.g. members with 4 and 10 give 8+4+6 = 18, and the second keeps 4.
            case GUARANTEE -> { float deposit = 8; var participants = new ArrayList<UUID>();
                for (UUID who : plan.people) { var member = SunPowers.player(p, who);
                    if (SunPowers.nearFriendly(p, member, 8) && !inAnyPool(member) && (member == p || consents(member, p))) { participants.add(who);
                        // Consent is spent on joining even when the member gave nothing.
                        float amount = Math.min(6, member.getAbsorptionAmount()); if (amount > 0) { member.setAbsorptionAmount(member.getAbsorptionAmount() - amount); deposit += amount; } CONSENTS.remove(who); } }
                // With no participants no pool is made and no absorption was taken.
                if (!participants.isEmpty()) POOLS.put(p.getUUID(), new Pool(p, plan.block, participants, deposit)); }
            default -> { }
        }
    }

    /**
     * True only for an unexpired consent naming this owner; expiry uses the owner's clock.
     */
    private static boolean consents(ServerPlayer who, ServerPlayer owner) {
        var c = CONSENTS.get(who.getUUID()); return c != null && c.owner.equals(owner.getUUID()) && c.until >= SunPowers.now(owner);
    }
    /**
     * Expired pools stay in POOLS until the owner's tick sweeps them, so membership also checks
     * until.
     */
    private static boolean inAnyPool(ServerPlayer p) { return POOLS.values().stream().anyMatch(pool -> pool.people.contains(p.getUUID()) && pool.until > SunPowers.now(p)); }
    private static Holder<MobEffect> removable(ServerPlayer caster, LivingEntity target) {
        boolean ally = target instanceof ServerPlayer p && SunPowers.friendly(caster, p);
        var choices = ally ? List.of(MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.SLOWNESS, MobEffects.BLINDNESS, MobEffects.NAUSEA)
                : List.of(MobEffects.STRENGTH, MobEffects.RESISTANCE, MobEffects.INVISIBILITY);
        for (var effect : choices) { var existing = target.getEffect(effect); if (existing != null && existing.getAmplifier() == 0 && !existing.isInfiniteDuration()) return effect; }
        return null;
    }

    /**
     * Each sweep here only touches entries owned by p, so an absent owner's entries stay until
     * clear.
     */
    static void tick(ServerPlayer p) {
        SunContracts.tick(p);
        var c = CHANNELS.get(p.getUUID());
        // The channel breaks on death, an open container other than the inventory, an epoch change
        // or a denied position, and completes once now reaches until.
        if (c != null) { if (!p.isAlive() || p.containerMenu != p.inventoryMenu || PlayerService.state(p).epoch() != c.plan.epoch || !WorldService.mayUse(p, p.blockPosition())) CHANNELS.remove(p.getUUID());
            else if (SunPowers.now(p) >= c.until) { CHANNELS.remove(p.getUUID()); SkillFeedback.resolved(p, c.plan.id); complete(p, c.plan); } }
        // A pool ends when expired, empty, when its owner dies, moves more than 12 blocks from the
        // centre (144 squared) or may no longer use that block.
        POOLS.entrySet().removeIf(e -> e.getValue().owner == p && (e.getValue().until <= SunPowers.now(p) || e.getValue().remaining <= 0 || !p.isAlive()
                || p.distanceToSqr(Vec3.atCenterOf(e.getValue().center)) > 144 || !WorldService.mayUse(p, e.getValue().center)));
        // AUTHENTICATED is keyed by target, so the entry's owner field is what ties it to this
        // notary.
        AUTHENTICATED.entrySet().removeIf(e -> e.getValue().owner == p && (e.getValue().until <= SunPowers.now(p) || !SunPowers.nearFriendly(p, e.getValue().target, 16)));
        VULNERABLE.entrySet().removeIf(e -> e.getValue().owner == p && e.getValue().until <= SunPowers.now(p));
    }
    /**
     * Drops pending and channelled work but leaves pools, consents and authentications running.
     */
    static void cancel(ServerPlayer p) { PREPARED.remove(p.getUUID()); CHANNELS.remove(p.getUUID()); }
    /**
     * Removes every entry where who is key or owner, including consents given to who and
     * authentications held on or by who; vulnerabilities keyed on who as target are kept.
     */
    static void clear(UUID who) {
        PREPARED.remove(who); CHANNELS.remove(who); CONSENTS.entrySet().removeIf(e -> e.getKey().equals(who) || e.getValue().owner.equals(who));
        OBSERVED.remove(who); FACTS.remove(who); POOLS.remove(who); AUTHENTICATED.entrySet().removeIf(e -> e.getKey().equals(who) || e.getValue().owner.getUUID().equals(who));
        VULNERABLE.entrySet().removeIf(e -> e.getValue().owner.getUUID().equals(who)); SunContracts.clear(who);
    }
    /**
     * Keeps only the newest fact per observer, and only for observers with SEAL, texts of at most
     * 180 characters and positions they may use.
     */
    static void observe(ServerPlayer observer, String text, BlockPos pos) {
        if (acquired(observer, SEAL) && text.length() <= 180 && WorldService.mayUse(observer, pos))
            FACTS.put(observer.getUUID(), new Fact(text, SunPowers.now(observer), observer.level().dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ()));
    }
    static void actualCleanse(ServerPlayer actor, BlockPos pos) { SunContracts.actualCleanse(actor, pos); observe(actor, "sculk removido", pos); }

    /**
     * Undead killed by a player become a fact for every SEAL holder within 16 of the corpse who
     * has line of sight and an allowed line from the eyes.
     */
    @SubscribeEvent
    public static void killed(LivingDeathEvent e) {
        if (!SunPowers.undead(e.getEntity()) || !(e.getSource().getEntity() instanceof ServerPlayer killer)) return;
        for (ServerPlayer observer : killer.level().getEntitiesOfClass(ServerPlayer.class, e.getEntity().getBoundingBox().inflate(16),
                p -> acquired(p, SEAL) && p.hasLineOfSight(e.getEntity()) && SunPowers.lineAllowed(p, p.getEyePosition(), e.getEntity().getEyePosition())))
            observe(observer, "morte:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()) + ":" + e.getEntity().getUUID(), e.getEntity().blockPosition());
    }
    /**
     * Any real damage to a channelling player cancels the channel; a prepared plan is unaffected.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e) {
        if (e.getInflictedDamage() > 0 && e.getEntity() instanceof ServerPlayer p) CHANNELS.remove(p.getUUID());
    }
    /**
     * The vulnerability bonus is applied first, so a pool absorbs the already raised amount.
     */
    @SubscribeEvent public static void beforeDamage(LivingDamageEvent.Pre e) {
        if (e.getNewDamage() <= 0) return; var vulnerability = VULNERABLE.get(e.getEntity().getUUID());
        // Only the marking notary's own hits, while the target is still a visible hostile, gain
        // 15%: 10 damage becomes 11.5.
        if (vulnerability != null && vulnerability.until > SunPowers.now(vulnerability.owner) && e.getSource().getEntity() == vulnerability.owner
                && SunPowers.visibleHostile(vulnerability.owner, e.getEntity(), 16)) e.setNewDamage(e.getNewDamage() * 1.15f);
        // Pools absorb only damage whose source entity is not a player.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getSource().getEntity() instanceof ServerPlayer) return;
        // The player must be within 8 blocks of the centre (64 squared), friendly to the pool
        // owner within 16, and visible from one block above the centre.
        for (var pool : POOLS.values()) if (pool.until > SunPowers.now(p) && pool.remaining > 0 && pool.people.contains(p.getUUID())
                && SunPowers.nearFriendly(pool.owner, p, 16) && p.distanceToSqr(Vec3.atCenterOf(pool.center)) <= 64
                && SunPowers.visibleBetween(pool.owner, Vec3.atCenterOf(pool.center).add(0, 1, 0), p.getEyePosition())) {
            // Only the first qualifying pool pays: a pool of 18 hit for 5 drops to 13 and the hit
            // to 0; a hit of 25 takes all 18, leaving 7.
            float used = Math.min(pool.remaining, e.getNewDamage()); pool.remaining -= used; e.setNewDamage(e.getNewDamage() - used); break;
        }
    }

    private SunNotaryPowers() { }

    private record Observed(ServerPlayer actor, String id, String kind, double amount, long at) { }
    private record Auth(ServerPlayer owner, ServerPlayer target, String id, String kind, long until) { }
    private record Consent(UUID owner, long until) { }
    private record Fact(String text, long at, String dimension, int x, int y, int z) { }
    private record Vulnerability(ServerPlayer owner, long until) { }
    private record Plan(String id, long at, long epoch, Vec3 start, UUID target, Holder<MobEffect> effect, BlockPos block, List<UUID> people) { }
    private record Channel(Plan plan, long until) { }
    /**
     * remaining is the only mutable field, drained by beforeDamage; the pool lasts 300 from
     * creation.
     */
    private static final class Pool { final ServerPlayer owner; final BlockPos center; final List<UUID> people; final long until; float remaining;
        Pool(ServerPlayer p, BlockPos pos, List<UUID> people, float amount) { owner = p; center = pos; this.people = people; remaining = amount; until = SunPowers.now(p) + 300; } }
}
