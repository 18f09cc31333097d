/*
 * Implements eight Sun-path abilities in two steps, plus the world effects they leave behind:
 * prepare checks the world and stores a Plan per caster, and execute runs it in the same tick.
 * HALO, HEAL and SHELTER become timed channels that tick advances, while the others finish at once
 * through complete. Their ongoing effects live in static maps keyed by the caster's UUID: circles,
 * villager convoys, recovery bonds, recorded aggressions and punishments. tick updates these maps
 * each tick for each player. Event handlers break channels and bonds when the player is hurt,
 * absorb damage to escorted villagers, block natural undead spawns near shelters and keep the
 * exorcism marks inert.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SanityCare;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class SunPurifierPowers {
    /**
     * Ability identifiers, matched against the player's available abilities and used as the switch
     * keys in prepare and complete.
     */
    static final String HALO = "sun_5_halo_de_purificacao";
    static final String BEAM = "sun_5_luz_da_santidade";
    static final String HEAL = "sun_5_r2_liturgia_de_cura";
    static final String CIRCLE = "sun_5_r2_circulo_de_expulsao";
    static final String PROCESSION = "sun_5_r2_refugio_da_procissao";
    static final String SHELTER = "sun_5_r2_consagracao_do_abrigo";
    static final String PUNISH = "sun_5_r2_punicao_do_profanador";
    static final String RECOVERY = "sun_5_r2_vinculo_de_recuperacao";
    /**
     * Serves both as an entity tag and as a boolean key in persistent data on every MarkActor;
     * interact and loaded check these two.
     */
    private static final String MARK = "lotm_sun_exorcism_mark";
    private static final Set<String> IDS = Set.of(HALO, BEAM, HEAL, CIRCLE, PROCESSION, SHELTER, PUNISH, RECOVERY);
    /**
     * At most one pending plan per caster; prepare clears it first and execute removes it, so a
     * plan is used only once.
     */
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    /**
     * Active timed channels (HALO, HEAL, SHELTER); an entry here also blocks a new prepare through
     * SunPowers.isChanneling.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<UUID, Circle> CIRCLES = new HashMap<>();
    private static final Map<UUID, Convoy> CONVOYS = new HashMap<>();
    /**
     * Keyed by the consenting member, not the healer, so each player can back only one healer at a
     * time; a later allow replaces the earlier one.
     */
    private static final Map<UUID, Consent> CONSENTS = new HashMap<>();
    private static final Map<UUID, Recovery> RECOVERIES = new HashMap<>();
    /**
     * Holds only the most recent qualifying hit per PUNISH holder; a newer aggression overwrites
     * an older one.
     */
    private static final Map<UUID, Aggression> AGGRESSIONS = new HashMap<>();
    private static final Map<UUID, Punishment> PUNISHMENTS = new HashMap<>();
    /**
     * Keyed by the string "casterUUID:attackerUUID" with an expiry tick; expired entries are
     * purged at the end of every tick call.
     */
    private static final Map<String, Long> PUNISH_IMMUNITY = new HashMap<>();
    private SunPurifierPowers() {}

    static Set<String> abilityIds() { return IDS; }
    static boolean handles(String id) { return IDS.contains(id); }
    static boolean isChanneling(UUID id) { return CHANNELS.containsKey(id); }
    /**
     * An ability counts only if it appears in the player's current list of available abilities,
     * which is read fresh on each call.
     */
    private static boolean acquired(ServerPlayer p, String id) {
        return PlayerService.state(p).availableAbilityIds().contains(id);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /lotm_sun recovery allow <healer> and /lotm_sun recovery revoke, the consent
        // half of the RECOVERY bond.
        event.getDispatcher().register(Commands.literal("lotm_sun").then(
                Commands.literal("recovery")
                        .then(Commands.literal("allow").then(Commands.argument("healer", StringArgumentType.word())
                                .executes(c -> {
                                    var p = c.getSource().getPlayerOrException();
                                    var healer = SunContracts.named(p,
                                            StringArgumentType.getString(c, "healer"));
                                    // Consent fails silently (result 0) unless the named healer is
                                    // another player, friendly within 8 blocks, has RECOVERY, and
                                    // the consenting player has at least 5 spirituality to pay the
                                    // five pulses.
                                    if (healer == null || healer == p
                                            || !SunPowers.nearFriendly(p, healer, 8)
                                            || !acquired(healer, RECOVERY)
                                            || PlayerService.state(p).spirituality() < 5.0) return 0;
                                    // The consent expires 600 ticks after it is given, the 30
                                    // seconds the message announces; consents checks it against
                                    // the healer's clock.
                                    CONSENTS.put(p.getUUID(),
                                            new Consent(healer.getUUID(), SunPowers.now(p) + 600));
                                    SunPowers.say(p, "Vínculo autorizado por" + "30s: até5"
                                            + " espiritualidade real será dividida"
                                            + " em cinco pulsos; pare de atacar."
                                            + " /lotm_sun recovery revoke cancela"
                                            + " antes ou durante o tratamento.");
                                    return 1;
        })))
        .then(Commands.literal("revoke").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            CONSENTS.remove(p.getUUID());
            // Revoking also ends any bond the player already belongs to, so a treatment in
            // progress stops at its next tick.
            RECOVERIES.entrySet().removeIf(e -> e.getValue().people.contains(p.getUUID()));
            return 1;
        }))));
    }

    /**
     * Returns null when a plan was stored, or otherwise a message for the player explaining why
     * the ability cannot start.
     */
    static String prepare(ServerPlayer p, String id) {
        // The old plan is dropped before any check, so a failed attempt never leaves a stale plan
        // for execute to find.
        PREPARED.remove(p.getUUID());
        if (!IDS.contains(id) || !acquired(p, id) || !p.isAlive()
                || p.isSpectator() || p.isSleeping() || p.isPassenger()
                || !WorldService.mayUse(p, p.blockPosition())) return "Poder de luz indisponível.";
        if (SunPowers.isChanneling(p.getUUID())) return "Termine a canalização solar anterior.";
        // Each ability fills only the fields it needs; the rest keep these empty defaults in the
        // Plan.
        UUID target = null; List<UUID> people = List.of(); BlockPos focus = null;
        List<BlockPos> blocks = List.of(); int extra = 0;
        switch (id) {
            case HALO -> {
                // Targets at most four visible hostile undead within 8 blocks; the same query runs
                // again on each halo pulse.
                var enemies = p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(8), e -> SunPowers.undead(e)
                                && SunPowers.visibleHostile(p, e, 8)).stream().limit(4).toList();
                people = SunPowers.party(p, 4).stream().filter(e -> e.hasEffect(MobEffects.POISON))
                        .map(Entity::getUUID).toList();
                if (enemies.isEmpty() && people.isEmpty())
                    return "Reúna mortos-vivos visíveis ou aliados envenenados em raio8.";
                // Each participant past the first adds 2 spirituality. With 3 undead and 2
                // poisoned allies, extra = (5 - 1) * 2 = 8, so canPay is checked against 28;
                // execute later spends only the stored extra.
                extra = Math.max(0, enemies.size() + people.size() - 1) * 2;
                if (!OccultService.canPay(p, 20 + extra))
                    return "Halo exige20 espiritualidade mais2"
                            + " por participante adicional (máximo34).";
            }
            case BEAM -> {
                var enemy = SunPowers.lookedHostile(p, 24);
                if (enemy == null) return "Mire um hostil comum visível a24blocos.";
                target = enemy.getUUID();
            }
            case HEAL -> {
                // Allies qualify if they are fed and either below max health or in need of sanity
                // care by SanityCare's rule for HEAL.
                people = SunPowers.party(p, 4).stream()
                    .filter(e -> SunPowers.fed(e) && (e.getHealth() < e.getMaxHealth()
                        || SanityCare.needed(HEAL, e))).map(Entity::getUUID).toList();
                if (people.isEmpty()) return "Até quatro aliados feridos e alimentados a8blocos podem dividir24HP após quatro segundos.";
            }
            case CIRCLE -> {
                // Only one exorcism circle per caster at a time.
                if (CIRCLES.containsKey(p.getUUID())) return "O círculo anterior ainda existe.";
                focus = SunPowers.lookedBlock(p, 5);
                if (focus == null || SunPowers.count(p, Items.GLOWSTONE_DUST) < 4)
                    return "Mire chão livre e leve quatro glowstone dust para as marcas físicas.";
                // The four marks sit three blocks out along the x and z axes from the block above
                // the targeted one. Each of them must have safe footing or the plan is refused.
                var center = focus.above();
                blocks = List.of(center.offset(3, 0, 0), center.offset(-3, 0, 0),
                        center.offset(0, 0, 3), center.offset(0, 0, -3));
                if (blocks.stream().anyMatch(pos -> !SunPowers.safeFeet(p, Vec3.atBottomCenterOf(pos))))
                    return "As quatro marcas precisam de chão livre e autorizado a três blocos do centro.";
            }
            case PROCESSION -> {
                if (CONVOYS.containsKey(p.getUUID())) return "A procissão anterior ainda está ativa.";
                people = villagers(p).stream().map(Entity::getUUID).toList();
                if (people.isEmpty()) return "Aproxime-se de aldeões comuns com rota livre; lojas, tutores e atores de jogadores não são deslocados.";
            }
            case SHELTER -> {
                if (p.level().dimension() != Level.OVERWORLD) return "Consagre abrigo no Overworld.";
                focus = SunPowers.lookedBlock(p, 5);
                // A lit lantern or campfire whose block above cannot see the sky is what counts as
                // a covered shelter.
                if (focus == null || !lit(p.level().getBlockState(focus))
                        || p.level().canSeeSky(focus.above())) return "Mire lanterna ou fogueira acesa dentro de um abrigo coberto.";
                var state = SunPowerState.get(p.level());
                if (state.shelters.size() >= 1000) return "O arquivo de abrigos está cheio.";
                var found = new ArrayList<BlockPos>();
                // Searches an 11x5x11 box (605 positions) around the light for up to three sculk
                // veins in loaded, usable chunks that the caster has a clear line to. Finding none
                // does not refuse the plan.
                for (BlockPos pos : BlockPos.betweenClosed(focus.offset(-5,-2,-5), focus.offset(5,2,5))) {
                    if (!p.level().hasChunkAt(pos) || !WorldService.mayUse(p, pos)
                            || !p.level().getBlockState(pos).is(Blocks.SCULK_VEIN)
                            || !SunPowers.lineAllowed(p, p.getEyePosition(), Vec3.atCenterOf(pos))) continue;
                    // betweenClosed hands back one mutable position that it moves on each step, so
                    // each kept position has to be copied with immutable().
                    found.add(pos.immutable());
                    if (found.size() == 3) break;
                }
                blocks = found;
            }
            case PUNISH -> {
                var recorded = AGGRESSIONS.get(p.getUUID());
                var enemy = recorded == null ? null : SunPowers.entity(p, recorded.attacker);
                // The recorded attacker must have struck within the last 200 ticks, still exist,
                // be a visible hostile within 24 blocks, and not be under an unexpired immunity
                // for this caster.
                if (recorded == null || SunPowers.now(p) - recorded.at > 200 || enemy == null
                        || !SunPowers.visibleHostile(p, enemy, 24)
                        || PUNISH_IMMUNITY.getOrDefault(p.getUUID() + ":" + recorded.attacker, 0L)
                        > SunPowers.now(p)) {
                    return "Exige agressor que realmente feriu um"
                        + " protegido dentro do seu círculo/abrigo"
                        + " nos últimos10s; repetição possui imunidade"
                        + " de60s.";
                }
                target = recorded.attacker;
            }
            case RECOVERY -> {
                if (RECOVERIES.containsKey(p.getUUID())) return "Um vínculo já está ativo.";
                // Takes the first two party members other than the caster who consented to this
                // caster, are fed and hold at least 5 spirituality. The check below then needs
                // exactly two of them and at least one who is hurt.
                people = SunPowers.party(p, 4).stream().filter(e -> e != p && consents(e, p)
                    && SunPowers.fed(e) && PlayerService.state(e).spirituality() >= 5).map(Entity::getUUID).limit(2).toList();
                if (people.size() != 2 || people.stream().map(who -> SunPowers.player(p, who))
                        .noneMatch(e -> e.getHealth() < e.getMaxHealth()))
                    return "Dois aliados alimentados precisam consentir com /lotm_sun recovery"
                        + " allow nome e reservar5 espiritualidade cada;"
                        + " pelo menos um deve estar ferido.";
            }
        }
        // The plan records the current tick and the player's epoch; execute refuses it if either
        // no longer matches.
        PREPARED.put(p.getUUID(), new Plan(id, SunPowers.now(p),
                PlayerService.state(p).epoch(), p.position(), target, people, focus, blocks, extra));
        return null;
    }

    /**
     * Must run in the same tick as prepare, with the same ability id and unchanged epoch, or the
     * plan is silently discarded.
     */
    static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.id.equals(id) || plan.at != SunPowers.now(p)
                || plan.epoch != PlayerService.state(p).epoch()) return;
        // Only the HALO participant surcharge is spent here. If OccultService refuses the spend,
        // the ability does not start, and state is saved only after a successful spend.
        if (plan.extraCost > 0) {
            var state = PlayerService.state(p);
            if (!OccultService.spend(p, state, plan.extraCost).allowed()) return;
            PlayerService.save(p, state);
        }
        if (id.equals(HALO) || id.equals(HEAL) || id.equals(SHELTER)) {
            // HALO channels for 200 ticks with a damage budget of 30. HEAL and SHELTER wait 80
            // ticks, and their budget of 24 is not read by tick.
            CHANNELS.put(p.getUUID(), new Channel(plan, SunPowers.now(p) +
                    (id.equals(HALO) ? 200 : 80), id.equals(HALO) ? 30F : 24F));
            SkillFeedback.begin(p, id, id.equals(HALO) ? 200 : 80);
        } else complete(p, plan);
    }

    /**
     * Runs the effect of a plan, either straight from execute or when a channel ends. Each case
     * checks its conditions again because the world may have changed since prepare.
     */
    private static void complete(ServerPlayer p, Plan plan) {
        switch (plan.id) {
            case BEAM -> {
                var target = SunPowers.entity(p, plan.target);
                // Deals 32 damage to the still-visible target. If the damage lands and the target
                // is weak undead, the priest reveal is applied for 100 ticks.
                if (target != null && SunPowers.visibleHostile(p, target, 24)
                        && SunPowers.damage(p, target, 32, BEAM) && SunPowers.weakUndead(target))
                    SunPriestPowers.reveal(p, target, SunPowers.now(p) + 100);
            }
            case HEAL -> {
                // A shared 24 HP pool is given out in plan order, and each ally's actual health
                // gain is subtracted. Example: allies missing 10 and 20 HP get 10 and 14.
                float budget = 24;
                for (UUID who : plan.people) {
                    ServerPlayer member = SunPowers.player(p, who);
                    if (SunPowers.nearFriendly(p, member, 8) && SunPowers.fed(member)) {
                        SanityCare.recover(HEAL, member);
                        float before = member.getHealth();
                        member.heal(Math.min(budget, member.getMaxHealth() - before)); budget -= Math.max(0, member.getHealth() - before); if (budget <= 0) break;
                    }
                }
            }
            case CIRCLE -> {
                // Dust and footing are checked again because the channel-free path still follows a
                // prepare from the same tick, yet blocks may differ by the time entities spawn.
                if (SunPowers.count(p, Items.GLOWSTONE_DUST) < 4 || plan.blocks.stream().anyMatch(pos -> !SunPowers.safeFeet(p, Vec3.atBottomCenterOf(pos)))) break;
                var actors = new ArrayList<MarkActor>();
                for (BlockPos pos : plan.blocks) {
                    var mark = new MarkActor(p);
                    mark.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
                    // If any mark fails to spawn, the marks already placed are removed so no
                    // partial circle is left behind.
                    if (!p.level().addFreshEntity(mark)) { actors.forEach(Entity::discard); return; }
                    actors.add(mark);
                }
                // Dust is taken only after all four marks exist. If that fails, the marks are
                // removed and no circle is recorded.
                if (!SunPowers.consume(p, Items.GLOWSTONE_DUST, 4)) { actors.forEach(Entity::discard); break; }
                CIRCLES.put(p.getUUID(), new Circle(p, Vec3.atBottomCenterOf(plan.focus.above()), actors));
            }
            case PROCESSION -> {
                var npcs = new ArrayList<Villager>();
                // Villagers are resolved again by UUID and kept only if still eligible and still
                // able to reach the caster safely.
                for (UUID who : plan.people) if (SunPowers.entity(p, who) instanceof Villager npc
                        && eligible(p, npc) && SunPowers.safeRoute(p, npc.position(), p.position())) npcs.add(npc);
                if (!npcs.isEmpty()) CONVOYS.put(p.getUUID(), new Convoy(p, npcs));
            }
            case SHELTER -> {
                // The light, cover and every stored vein are checked again; if any fail, nothing
                // is cleansed or recorded.
                if (!lit(p.level().getBlockState(plan.focus)) || p.level().canSeeSky(plan.focus.above())
                        || plan.blocks.stream().anyMatch(pos -> !WorldService.mayUse(p, pos)
                        || !p.level().getBlockState(pos).is(Blocks.SCULK_VEIN)
                        || !SunPowers.lineAllowed(p, p.getEyePosition(), Vec3.atCenterOf(pos)))) break;
                for (BlockPos pos : plan.blocks) if (p.level().removeBlock(pos, false))
                    SunNotaryPowers.actualCleanse(p, pos);
                // The shelter lasts until the end of the current 24000-tick day. With a clock of
                // 30000, floorMod gives 6000, so 18000 ticks remain.
                long remaining = 24000 - Math.floorMod(p.level().getOverworldClockTime(), 24000);
                var state = SunPowerState.get(p.level());
                // The key joins the dimension and the packed focus position, so consecrating the
                // same light again replaces the earlier record.
                state.shelters.put(p.level().dimension().identifier() + ":" + plan.focus.asLong(),
                        new SunPowerState.Shelter(p.getUUID().toString(),
                        p.level().dimension().identifier().toString(),
                        plan.focus.getX(), plan.focus.getY(), plan.focus.getZ(), SunPowers.now(p) + remaining));
                state.setDirty();
                SunPowers.say(p, "lotm.skills.revised.shelter");
            }
            case PUNISH -> {
                if (plan.target == null) break;
                // Opens a 200-tick window in which damageBonus adds 12 against this attacker, and
                // blocks punishing the same attacker again for 1200 ticks.
                PUNISHMENTS.put(p.getUUID(), new Punishment(plan.target, SunPowers.now(p) + 200));
                PUNISH_IMMUNITY.put(p.getUUID() + ":" + plan.target, SunPowers.now(p) + 1200);
                // The aggression that justified the punishment is used up here.
                AGGRESSIONS.remove(p.getUUID());
            }
            case RECOVERY -> {
                // Both members must still be online, friendly within 8 blocks and consenting. The
                // bond then runs until 100 ticks from now, with its first pulse 20 ticks from now.
                if (plan.people.stream().map(who -> SunPowers.player(p, who))
                        .allMatch(member -> member != null && SunPowers.nearFriendly(p, member, 8)
                        && consents(member, p))) {
                    RECOVERIES.put(p.getUUID(), new Recovery(p, plan.people,
                            SunPowers.now(p) + 100, SunPowers.now(p) + 20));
                    // Consents are used up when the bond starts, so a new bond needs a fresh
                    // allow.
                    for (UUID who : plan.people) CONSENTS.remove(who);
                }
            }
            default -> {}
        }
    }

    /**
     * Called once per player per tick. It advances, in order, that player's channel, circle,
     * convoy and recovery bond, then purges expired immunities and shelters.
     */
    static void tick(ServerPlayer p) {
        long t = SunPowers.now(p);
        var channel = CHANNELS.get(p.getUUID());
        if (channel != null) {
            // An open container screen (any menu other than the player's own inventory), death,
            // spectator mode, an epoch change or an unusable position cancels the channel without
            // completing it.
            if (!p.isAlive() || p.isSpectator() || p.containerMenu != p.inventoryMenu
                    || PlayerService.state(p).epoch() != channel.plan.epoch
                    || !WorldService.mayUse(p, p.blockPosition())) cancel(p);
            else {
                // Pulse k fires once the tick reaches at + 20k. Over a 200-tick channel that gives
                // ten pulses of at most 3 damage each, matching the budget of 30.
                if (channel.plan.id.equals(HALO) && t >= channel.plan.at + (channel.pulses + 1) * 20) {
                    channel.pulses++; float pulse = Math.min(3F, channel.remaining);
                    for (LivingEntity enemy : p.level().getEntitiesOfClass(LivingEntity.class,
                            p.getBoundingBox().inflate(8), e -> SunPowers.undead(e)
                                    && SunPowers.visibleHostile(p, e, 8)).stream().limit(4).toList()) {
                        // Damage is counted by the actual drop in health, so damage that is
                        // resisted or blocked does not use up the pulse or the channel budget.
                        float before = enemy.getHealth(); SunPowers.damage(p, enemy, pulse, HALO);
                        float dealt = Math.max(0, before - enemy.getHealth()); pulse -= dealt;
                        channel.remaining -= dealt; if (pulse <= 0) break;
                    }
                    // Only on the first pulse is poison on each nearby listed ally removed and put
                    // back one amplifier lower with its remaining duration; amplifier 0 is cleared
                    // outright.
                    if (channel.pulses == 1) for (UUID who : channel.plan.people) {
                        ServerPlayer member = SunPowers.player(p, who);
                        if (SunPowers.nearFriendly(p, member, 8)) {
                            var poison = member.getEffect(MobEffects.POISON);
                            if (poison != null) { member.removeEffect(MobEffects.POISON);
                                if (poison.getAmplifier() > 0) member.addEffect(new MobEffectInstance(
                                        MobEffects.POISON, poison.getDuration(), poison.getAmplifier() - 1)); }
                        }
                    }
                }
                // On the final tick HALO has already acted through its pulses, so only HEAL and
                // SHELTER go on to complete.
                if (t >= channel.until) { CHANNELS.remove(p.getUUID()); SkillFeedback.resolved(p, channel.plan.id);
                    if (!channel.plan.id.equals(HALO)) complete(p, channel.plan); }
            }
        }
        var circle = CIRCLES.get(p.getUUID());
        if (circle != null) {
            // The circle breaks when it expires, when the caster dies or moves more than 16 blocks
            // (256 squared) from its centre, or when fewer than three marks survive.
            if (t >= circle.until || !p.isAlive() || p.position().distanceToSqr(circle.center) > 256
                    || circle.marks.stream().filter(Entity::isAlive).count() < 3) {
                circle.marks.forEach(Entity::discard); CIRCLES.remove(p.getUUID());
            } else {
                // Every other tick, up to eight visible non-boss hostiles in a box reaching 4
                // blocks around the centre block are pushed away.
                if (t % 2 == 0) for (LivingEntity enemy : p.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(BlockPos.containing(circle.center)).inflate(4),
                        e -> !SkillTargets.boss(e) && SunPowers.visibleHostile(p, e, 16)).stream().limit(8).toList()) {
                    // A mob standing almost exactly at the centre is pushed along +x, since there
                    // is no direction to normalize.
                    Vec3 delta = enemy.position().subtract(circle.center); if (delta.horizontalDistanceSqr() < 0.01) delta = new Vec3(1,0,0);
                    Vec3 destination = enemy.position().add(new Vec3(delta.x,0,delta.z).normalize().scale(0.4));
                    // The push at 0.18 speed is applied only if the point 0.4 blocks further out
                    // has safe footing and a permitted line from the mob's eyes.
                    if (SunPowers.safeFeet(p, destination) && SunPowers.lineAllowed(p, enemy.getEyePosition(), destination.add(0, enemy.getEyeHeight(), 0))) {
                        enemy.setDeltaMovement(new Vec3(delta.x,0,delta.z).normalize().scale(0.18)); enemy.syncVelocity = true;
                    }
                }
            }
        }
        var convoy = CONVOYS.get(p.getUUID());
        if (convoy != null) {
            // The convoy ends at 300 ticks, when its 40-point absorption pool is used up, or when
            // the caster dies; every villager's pathing is stopped then.
            if (t >= convoy.until || convoy.remaining <= 0 || !p.isAlive()) { convoy.npcs.forEach(npc -> npc.getNavigation().stop()); CONVOYS.remove(p.getUUID()); }
            else if (t % 10 == 0) for (Villager npc : convoy.npcs) if (eligible(p, npc) && p.distanceToSqr(npc) <= 256 && !p.isSprinting() && SunPowers.safeRoute(p, npc.position(), p.position())) npc.getNavigation().moveTo(p, 0.65);
                else npc.getNavigation().stop();
        }
        var recovery = RECOVERIES.get(p.getUUID());
        // Pulses run every 20 ticks. From start s they fall at s+20 through s+100, five in all,
        // since the end check uses strict greater-than.
        if (recovery != null && t >= recovery.next) {
            var members = recovery.people.stream().map(who -> SunPowers.player(p, who)).toList();
            // The bond is dropped without a pulse if it has expired, the healer is dead, any
            // member is missing, far, unfed or below 1 spirituality, or nobody needs healing any
            // more.
            if (t > recovery.until || !p.isAlive() || members.stream().anyMatch(member -> member == null
                    || !SunPowers.nearFriendly(p, member, 8) || !SunPowers.fed(member)
                    || PlayerService.state(member).spirituality() < 1) || members.stream()
                    .noneMatch(member -> member.getHealth() < member.getMaxHealth())) RECOVERIES.remove(p.getUUID());
            else { for (ServerPlayer member : members) { var s = PlayerService.state(member); s.spendSpirituality(1); PlayerService.save(member, s); }
                // A 4 HP pool per pulse is shared in member order by actual health gained, and
                // sanity care is applied to every member.
                float budget = 4; for (ServerPlayer member : members) { SanityCare.recover(HEAL, member); float before = member.getHealth();
                    member.heal(Math.min(budget, member.getMaxHealth() - before)); budget -= Math.max(0, member.getHealth() - before); }
                // Recovery is a record, so the next pulse time is advanced by storing a new
                // instance.
                if (t >= recovery.until) RECOVERIES.remove(p.getUUID()); else RECOVERIES.put(p.getUUID(), new Recovery(p, recovery.people, recovery.until, t + 20)); }
        }
        PUNISH_IMMUNITY.entrySet().removeIf(e -> e.getValue() <= t);
        // Every 200 ticks, expired shelters are removed from the world-saved archive, and it is
        // marked dirty only if something was removed.
        if (t % 200 == 0) { var state = SunPowerState.get(p.level()); if (state.shelters.entrySet().removeIf(e -> e.getValue().until() <= t)) state.setDirty(); }
    }

    /**
     * Adds 12 damage only when an unexpired punishment names this target and the ability is one of
     * the four listed light attacks; otherwise it returns 0.
     */
    static float damageBonus(ServerPlayer p, LivingEntity target, String ability) {
        var punishment = PUNISHMENTS.get(p.getUUID());
        return punishment != null && punishment.until > SunPowers.now(p)
                && punishment.target.equals(target.getUUID()) && Set.of(BEAM,
                "sun_8_purificacao_solar", "sun_8_r2_chama_clara",
                "sun_7_coluna_solar").contains(ability) ? 12 : 0;
    }

    static void damageConfirmed(ServerPlayer p, LivingEntity target, String id, double actual) {
        // The punishment is used up by the first eligible hit that actually deals damage.
        if (actual > 0 && damageBonus(p, target, id) > 0) PUNISHMENTS.remove(p.getUUID());
    }
    private static boolean consents(ServerPlayer member, ServerPlayer healer) {
        var consent = CONSENTS.get(member.getUUID());
        // A consent counts only for the healer it names, and it stays valid up to and including
        // its expiry tick.
        return consent != null && consent.healer.equals(healer.getUUID())
                && consent.until >= SunPowers.now(healer);
    }
    /**
     * Picks up to six eligible villagers within 8 blocks that the caster can see and that have a
     * safe route to the caster.
     */
    private static List<Villager> villagers(ServerPlayer p) { return p.level().getEntitiesOfClass(
            Villager.class, p.getBoundingBox().inflate(8), e -> eligible(p, e)
                    && p.hasLineOfSight(e) && SunPowers.safeRoute(p, e.position(), p.position())).stream().limit(6).toList(); }
    private static boolean eligible(ServerPlayer p, Villager npc) {
        // Excludes villagers that are dead, without AI, trading, or tagged as service, owned or
        // summoned, and any standing where the caster may not act.
        return npc.isAlive() && !npc.isNoAi() && !npc.isTrading()
                && !npc.entityTags().contains("lotm_service_npc")
                && !npc.entityTags().contains("lotm_owned")
                && !npc.entityTags().contains("lotm_summoned") && WorldService.mayUse(p, npc.blockPosition());
    }
    private static boolean lit(BlockState state) {
        // The && binds tighter than ||, so any lantern counts while a campfire counts only when
        // lit.
        return state.is(Blocks.LANTERN) || state.getBlock() instanceof CampfireBlock
                && state.getValue(BlockStateProperties.LIT);
    }
    /**
     * A point is protected if it lies within 6 blocks (36 squared) of the owner's live circle with
     * at least three marks, or of the centre of one of the owner's valid shelters.
     */
    private static boolean sheltered(ServerPlayer owner, Vec3 point) {
        var circle = CIRCLES.get(owner.getUUID());
        if (circle != null && circle.until > SunPowers.now(owner)
                && circle.marks.stream().filter(Entity::isAlive).count() >= 3
                && point.distanceToSqr(circle.center) <= 36) return true;
        for (var shelter : SunPowerState.get(owner.level()).shelters.values()) {
            if (!shelter.owner().equals(owner.getUUID().toString()) || !validShelter(owner, shelter)) continue;
            BlockPos pos = new BlockPos(shelter.x(), shelter.y(), shelter.z());
            if (point.distanceToSqr(Vec3.atCenterOf(pos)) <= 36) return true;
        }
        return false;
    }
    private static boolean validShelter(ServerPlayer p, SunPowerState.Shelter shelter) {
        BlockPos pos = new BlockPos(shelter.x(), shelter.y(), shelter.z());
        // A shelter counts only while unexpired, in the owner's dimension, within 32 blocks of the
        // owner (1024 squared), loaded, usable, still lit and still covered.
        return shelter.until() > SunPowers.now(p)
                && shelter.dimension().equals(p.level().dimension().identifier().toString())
                && p.distanceToSqr(Vec3.atCenterOf(pos)) <= 1024 && p.level().hasChunkAt(pos)
                && WorldService.mayUse(p, pos) && lit(p.level().getBlockState(pos))
                && !p.level().canSeeSky(pos.above());
    }
    @SubscribeEvent
    public static void spawning(FinalizeSpawnEvent event) {
        // Only natural spawns of weak undead are considered; every other spawn passes through.
        if (event.getSpawnType() != EntitySpawnReason.NATURAL
                || !(event.getLevel() instanceof ServerLevel level)
                || !SunPowers.weakUndead(event.getEntity())) return;
        // Every online player's own valid shelters are checked; a spawn within 6 blocks of one, in
        // view of its owner and on usable ground, is cancelled.
        for (ServerPlayer p : level.players())
            for (var shelter : SunPowerState.get(level).shelters.values()) {
                if (!shelter.owner().equals(p.getUUID().toString()) || !validShelter(p, shelter)) continue;
                BlockPos pos = new BlockPos(shelter.x(), shelter.y(), shelter.z());
                if (event.getEntity().position().distanceToSqr(Vec3.atCenterOf(pos)) <= 36
                        && SunPowers.lineAllowed(p, p.getEyePosition(), event.getEntity().getEyePosition())
                        && WorldService.mayUse(p, event.getEntity().blockPosition())) {
                    event.setSpawnCancelled(true); return;
                }
            }
    }
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post e) {
        // Only hits that dealt positive damage count.
        if (e.getInflictedDamage() <= 0) return;
        if (e.getEntity() instanceof ServerPlayer p) {
            // A hurt player loses any channel in progress and ends every recovery bond they lead
            // or belong to.
            CHANNELS.remove(p.getUUID());
            RECOVERIES.entrySet().removeIf(entry -> entry.getValue().owner == p || entry.getValue().people.contains(p.getUUID()));
            // Each PUNISH holder within 16 blocks who protects the victim by circle or shelter and
            // sees the attacker within 24 blocks records the attacker as an aggression.
            if (e.getSource().getEntity() instanceof LivingEntity attacker)
                for (ServerPlayer owner : p.level().players())
                    if (acquired(owner, PUNISH) && SunPowers.nearFriendly(owner, p, 16)
                            && sheltered(owner, p.position()) && SunPowers.visibleHostile(owner, attacker, 24))
                        AGGRESSIONS.put(owner.getUUID(), new Aggression(attacker.getUUID(), SunPowers.now(owner)));
        }
    }
    @SubscribeEvent public static void attack(AttackEntityEvent e) {
        // Any attack by a player breaks every bond that player leads or joins, which the consent
        // message's "stop attacking" depends on.
        if (e.getEntity() instanceof ServerPlayer p) RECOVERIES.entrySet().removeIf(entry -> entry.getValue().owner == p || entry.getValue().people.contains(p.getUUID()));
    }
    @SubscribeEvent
    public static void beforeDamage(LivingDamageEvent.Pre e) {
        // Only damage from a living attacker to a villager is considered.
        if (e.getNewDamage() <= 0 || !(e.getEntity() instanceof Villager npc)
                || !(e.getSource().getEntity() instanceof LivingEntity attacker)) return;
        for (var convoy : CONVOYS.values()) {
            ServerPlayer p = convoy.owner;
            // The first convoy that holds the villager absorbs the damage if its caster stands
            // within 6 blocks, is not sprinting and can see it, and the hostile attacker is more
            // than 6 blocks from the caster.
            if (convoy.until > SunPowers.now(p) && convoy.remaining > 0 && convoy.npcs.contains(npc)
                    && eligible(p, npc) && !p.isSprinting() && p.distanceToSqr(npc) <= 36
                    && SunPowers.hostile(p, attacker) && p.distanceToSqr(attacker) > 36
                    && SunPowers.visibleBetween(p, p.getEyePosition(), npc.getEyePosition())) {
                // Absorption is capped by the pool. Example: with 10 left and a 15 hit, 10 is
                // absorbed and 5 goes through.
                float absorbed = Math.min(convoy.remaining, e.getNewDamage());
                convoy.remaining -= absorbed; e.setNewDamage(e.getNewDamage() - absorbed); return;
            }
        }
    }
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        // An entity carrying the mark flag that is not a MarkActor object is cancelled and
        // removed, so a mark never exists without the circle code that tracks it.
        if (e.getEntity().getPersistentData().getBooleanOr(MARK, false)
                && !(e.getEntity() instanceof MarkActor)) { e.setCanceled(true); e.getEntity().discard(); }
    }
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        // Interactions with a tagged mark are cancelled and reported as handled, so the armor
        // stand cannot be used.
        if (e.getTarget().entityTags().contains(MARK)) { e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); }
    }
    /**
     * Drops only the pending plan and the channel; circles, convoys and bonds stay active.
     */
    static void cancel(ServerPlayer p) { PREPARED.remove(p.getUUID()); CHANNELS.remove(p.getUUID()); }
    /**
     * Full cleanup for one player: removes their marks, halts their villagers, and drops consents
     * given by or to them and bonds they lead or join.
     */
    static void clear(UUID who) { PREPARED.remove(who); CHANNELS.remove(who);
        var circle = CIRCLES.remove(who); if (circle != null) circle.marks.forEach(Entity::discard);
        var convoy = CONVOYS.remove(who); if (convoy != null) convoy.npcs.forEach(npc -> npc.getNavigation().stop());
        CONSENTS.entrySet().removeIf(e -> e.getKey().equals(who) || e.getValue().healer.equals(who));
        RECOVERIES.entrySet().removeIf(e -> e.getKey().equals(who) || e.getValue().people.contains(who));
        AGGRESSIONS.remove(who); PUNISHMENTS.remove(who); }

    /**
     * Snapshot taken by prepare. at and epoch bind it to one tick and one state epoch, and
     * extraCost is the HALO surcharge paid in execute.
     */
    private record Plan(String id, long at, long epoch, Vec3 start, UUID target, List<UUID> people, BlockPos focus, List<BlockPos> blocks, int extraCost) {}
    /**
     * remaining is the HALO damage budget, reduced by damage actually dealt. pulses counts the
     * pulses fired and also marks the first pulse for poison relief.
     */
    private static final class Channel { final Plan plan; final long until; float remaining; int pulses; Channel(Plan p, long until, float budget) { plan = p; this.until = until; remaining = budget; } }
    /**
     * A circle lasts 200 ticks from creation. marks are the four spawned entities, which must be
     * discarded whenever the circle ends.
     */
    private static final class Circle { final ServerPlayer owner; final Vec3 center; final List<MarkActor> marks; final long until;
        Circle(ServerPlayer p, Vec3 center, List<MarkActor> actors) { owner = p; this.center = center; marks = actors; until = SunPowers.now(p) + 200; } }
    /**
     * A convoy lasts 300 ticks and shares a 40-point pool for absorbing damage across all its
     * villagers.
     */
    private static final class Convoy { final ServerPlayer owner; final List<Villager> npcs; final long until; float remaining = 40;
        Convoy(ServerPlayer owner, List<Villager> npcs) { this.owner = owner; this.npcs = npcs; until = SunPowers.now(owner) + 300; } }
    private record Consent(UUID healer, long until) {}
    private record Recovery(ServerPlayer owner, List<UUID> people, long until, long next) {}
    private record Aggression(UUID attacker, long at) {}
    private record Punishment(UUID target, long until) {}
    /**
     * An invisible, gravity-free armor stand with its own 8-point health, named and tagged as an
     * exorcism mark and wearing the mark item.
     */
    private static final class MarkActor extends ArmorStand {
        final ServerPlayer owner; float health = 8;
        MarkActor(ServerPlayer p) { super(p.level(), 0, 0, 0); owner = p; setNoGravity(true); setInvisible(true); setCustomName(L10n.component("Marca solar ·8HP")); setCustomNameVisible(true); entityTags().add(MARK); entityTags().add("lotm_summoned"); getPersistentData().putBoolean(MARK, true); setItemSlot(EquipmentSlot.HEAD, new ItemStack(SunContent.EXORCISM_MARK.get())); }
        @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
            // Non-finite or non-positive damage, or damage where the owner may not act, is
            // ignored.
            if (!Float.isFinite(amount) || amount <= 0 || !WorldService.mayUse(owner, blockPosition())) return false;
            Entity actor = source.getEntity();
            // Only the owner or a living source hostile to the owner can wear the mark down.
            if (actor != owner && (!(actor instanceof LivingEntity living) || !SunPowers.hostile(owner, living))) return false;
            // Health falls by each accepted hit. Example: hits of 5 and 4 take it from 8 to 3 and
            // then to -1, which discards it.
            health -= amount; if (health <= 0) discard(); return true;
        }
        /**
         * Any interaction reports success and does nothing else.
         */
        public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) { return InteractionResult.SUCCESS; }
    }
}
