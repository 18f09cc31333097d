/*
 * Runs Door-pathway abilities one after another against real server objects in the overworld and
 * fails on the first unmet expectation by throwing from check. Each cast goes through cast, which
 * resets the player with a fresh character, checks preconditions, fires the cast action, verifies
 * the spirituality payment and then ticks the clock forward. The run edits blocks, spawns mobs,
 * items and projectiles, and moves the game clock. It records each original block state and each
 * spawned entity so the finally block can undo them. The static checks counter and CASTS set are
 * shared by all helpers and are reset at the start of run.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.DoorWaypoints;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Uses native NeoForge actors, actual use, damage, items, logout, death and saved anchors. */
public final class DoorKitSmoke {
    /**
     * Counts every check call, including the one that fails, and is reset to zero by run; the
     * final value is returned and written to the report.
     */
    private static int checks;
    /**
     * Ability ids that completed a paid cast, in first-cast order; an ability cast several times
     * appears once.
     */
    private static final Set<String> CASTS = new LinkedHashSet<>();

    /**
     * The counter is incremented before the test, so a failing check is counted too; the thrown
     * message is the failure label with the door_fixture_ prefix.
     */
    private static void check(boolean ok, String failure) {
        checks++;
        if (!ok) throw new IllegalStateException("door_fixture_" + failure);
    }
    /** Fake player that also snaps to the target position after a successful teleport. */
    private static final class Probe extends FakePlayer {
        /**
         * A random UUID per probe keeps the two probes' power state apart, since clear calls and
         * state lookups use the UUID. Survival mode and a non-invulnerable body let damage and
         * death checks take effect.
         */
        Probe(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "LotmDoor")); setPermanentlyInvulnerable(false); setGameMode(GameType.SURVIVAL); connection.markClientLoaded(); }
        /**
         * After a successful teleport, snapTo writes the same target coordinates and rotation
         * again, so position reads right after the call return the target. A failed teleport
         * leaves the position as it was.
         */
        @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean record) {
            boolean ok = super.teleportTo(level, x, y, z, relatives, yaw, pitch, record);
            if (ok) snapTo(x, y, z, yaw, pitch);
            return ok;
        }
    }
    /**
     * Builds a character able to bind the given ability by editing the JSON of a fresh state: it
     * sets the sequence, epoch, full spirituality and history, parses it back, and requires bind
     * at slot (0,0) to be allowed.
     */
    private static CharacterState character(String ability) {
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(ability).sequenceId());
        var root = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        root.addProperty("sequenceId", sequence.id());
        // Epoch counts up as the sequence level goes down: level 9 gives 1 and level 5 gives 5.
        root.addProperty("epoch", 10 - sequence.level());
        root.addProperty("spirituality", 100);
        var history = new JsonArray();
        // History lists every level from 9 down to the ability's own level, so a level-7 sequence
        // records the pathway id with suffixes _9, _8 and _7.
        for (int level = 9; level >= sequence.level(); level--) history.add(sequence.pathwayId() + "_" + level);
        root.add("history", history);
        CharacterState candidate = CharacterState.fromJson(root.toString());
        check(candidate.bind(0, 0, ability).allowed(), "bind_" + ability);
        return candidate;
    }
    /**
     * Every cast starts from this reset: power state is cleared, a fresh character with 100
     * spirituality is saved, and effects are removed. Effect checks therefore only see the latest
     * cast.
     */
    private static void ready(ServerPlayer player, String ability) {
        ExpansionPowers.clear(player.getUUID());
        PlayerService.save(player, character(ability));
        player.removeAllEffects();
    }
    /**
     * Moves the clock one tick at a time and calls the power tick after each step, so tick-driven
     * logic sees every game time in order rather than one jump.
     */
    private static void advance(ServerLevelData clock, ServerPlayer player, int ticks) {
        for (int tick = 0; tick < ticks; tick++) { clock.setGameTime(clock.getGameTime() + 1); ExpansionPowers.tick(player); }
    }
    /**
     * Order matters here. Preparation must report no failure (null) before the cast action is
     * sent. The payment check then needs spirituality to have dropped by at least the effective
     * cost, and only after that is the ability recorded and recovery ticks run.
     */
    private static void cast(ServerPlayer player, String ability, ServerLevelData clock, int recoveryTicks) {
        ready(player, ability);
        String failure = ExpansionPowers.prepare(player, ability);
        check(failure == null, "preconditions_" + ability + "_" + failure);
        double before = PlayerService.state(player).spirituality();
        PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
        check(PlayerService.state(player).spirituality() <= before - PowerDefinitions.effectiveCost(ability), "actual_payment_" + ability);
        CASTS.add(ability);
        advance(clock, player, recoveryTicks);
    }
    /**
     * With no pickup delay the item can be collected on the same tick. Adding it to owned lets the
     * finally block discard it if it still exists.
     */
    private static void item(List<Entity> owned, ServerLevel level, Vec3 position, ItemStack stack) {
        ItemEntity entity = new ItemEntity(level, position.x, position.y, position.z, stack);
        entity.setNoPickUpDelay(); level.addFreshEntity(entity); owned.add(entity);
    }
    public static int run(MinecraftServer server) throws Exception {
        // Without the lotm.smoke system property set to true, the run throws before touching the
        // world.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0; CASTS.clear();
        ServerLevel level = server.overworld(); ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // The original game time is kept so the finally block can rewind the clock that advance
        // and the casts moved.
        long originalClock = level.getGameTime(); BlockPos base = new BlockPos(6256, 288, 6256);
        Probe player = new Probe(level); Probe sibling = new Probe(level);
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>(); ArrayList<Entity> owned = new ArrayList<>();
        // Three loaded areas, 32 and 64 blocks east of the base, cover the Traveler anchor and the
        // crossing cell used later. They are closed when the try statement exits.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base); SmokeLoadedArea reachArea = new SmokeLoadedArea(level, base.offset(32, 0, 0)); SmokeLoadedArea remoteArea = new SmokeLoadedArea(level, base.offset(64, 0, 0))) {
            // Allows use everywhere, so only the permission rule swapped in later can cause a
            // rejection.
            WorldService.setUsePermission((who, pos) -> true);
            // Lays a stone floor from x -3 to 70 and z -3 to 12 below base height, 74 by 16
            // columns, which spans all three areas. Each original state is stored before it is
            // overwritten.
            for (int x = -3; x <= 70; x++) for (int z = -3; z <= 12; z++) {
                BlockPos floor = base.offset(x, -1, z); blocks.put(floor, level.getBlockState(floor));
                level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
            }
            // The second probe stands 8 blocks east and 10 blocks south of the player.
            player.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0); sibling.snapTo(player.getX() + 8, player.getY(), player.getZ() + 10, 0, 0);
            level.addNewPlayer(player); level.addNewPlayer(sibling);
            area.ensureVisible();
            Zombie hostile = (Zombie) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT); Skeleton archer = (Skeleton) EntityTypes.SKELETON.create(level, EntitySpawnReason.EVENT); Blaze blaze = (Blaze) EntityTypes.BLAZE.create(level, EntitySpawnReason.EVENT);
            check(hostile != null && archer != null && blaze != null, "native_scene_actors");
            // No AI and 100 health keep the three mobs where they are snapped and let many hits
            // land without killing them. All of them start 8 blocks east and 8 blocks south of the
            // player.
            for (Mob body : List.of(hostile, archer, blaze)) { body.setNoAi(true); body.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100); body.setHealth(100); body.snapTo(player.getX() + 8, player.getY(), player.getZ() + 8, 0, 0); level.addFreshEntity(body); owned.add(body); }
            // The blaze is then moved straight ahead along +Z, 8 blocks from the player.
            blaze.snapTo(player.getX(), player.getY(), player.getZ() + 8, 0, 0);
            area.ensureVisible();
            // A stone wall two blocks thick (z+2 and z+3) and three blocks tall stands directly in
            // front of the start, which the player faces at yaw 0.
            for (int z = 2; z <= 3; z++) for (int y = 0; y < 3; y++) { BlockPos wall = base.offset(0, y, z); blocks.put(wall, level.getBlockState(wall)); level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3); }
            player.setYRot(0); player.setXRot(0); Vec3 start = player.position();
            cast(player, "door_9_abrir_passagem_espiritual", clock, 40);
            // Passing requires ending more than 3 blocks south of the start, which means being
            // beyond the wall's far face.
            check(player.getZ() > start.z + 3, "apprentice_crosses_only_valid_thin_wall");
            player.snapTo(start.x, start.y, start.z, 0, 0);
            // The wall is cleared to air for the following casts. Its original states were already
            // recorded, so cleanup still restores them.
            for (int z = 2; z <= 3; z++) for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, z), Blocks.AIR.defaultBlockState(), 3);
            cast(player, "door_9_r2_marca_de_retorno", clock, 10);
            // The first return-mark cast must leave a navigation point that is valid at the
            // current game time.
            check(DoorPowers.state(player).navigation(clock.getGameTime()) != null, "measured_navigation_saved");
            player.snapTo(start.x + 2, start.y, start.z, 0, 0);
            cast(player, "door_9_r2_marca_de_retorno", clock, 10);
            // The second cast is made 2 blocks east of the start, and the player must stay within
            // about 0.03 blocks of that spot.
            check(player.position().distanceToSqr(start.add(2, 0, 0)) < 1.0E-3, "apprentice_mark_does_not_teleport");
            cast(player, "door_9_r2_sentido_de_encerramento", clock, 10);
            // A closed default oak fence gate at offset (4,0,4) is the target for the seal, and
            // later for the remote toggle.
            BlockPos gate = base.offset(4, 0, 4); blocks.put(gate, level.getBlockState(gate)); level.setBlock(gate, Blocks.OAK_FENCE_GATE.defaultBlockState(), 3);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(gate));
            cast(player, "door_9_r2_toque_de_soleira", clock, 40);
            cast(player, "door_9_r2_trinco_espiritual", clock, 10);
            check(!level.getBlockState(gate).getValue(BlockStateProperties.OPEN), "seal_closes_actual_gate");
            // Aims at the floor block directly under the start position.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(base.below()));
            cast(player, "door_9_r2_fresta_de_reconhecimento", clock, 10);
            cast(player, "door_9_r2_passagem_compartilhada", clock, 10);
            check(player.hasEffect(MobEffects.SPEED), "shared_passage_applies_real_group_speed");
            player.setYRot(0); player.setXRot(0);
            cast(player, "door_9_r2_escape_por_abertura", clock, 25);
            check(player.getZ() > start.z + 4, "apprentice_escape_moves_over_supported_ground");
            player.snapTo(start.x, start.y, start.z, 0, 0);
            // The trick pack is cast three times, advancing the selection after each cast. The
            // expected effects are, in order, night vision, slow falling and absorption.
            for (int index = 0; index < 3; index++) {
                cast(player, "door_8_pacote_de_truques", clock, 10);
                check(player.hasEffect(index == 0 ? MobEffects.NIGHT_VISION : index == 1 ? MobEffects.SLOW_FALLING : MobEffects.ABSORPTION), "selected_trick_has_actual_effect_" + index);
                clock.setGameTime(clock.getGameTime() + 1); DoorPowers.order(player, "door_trick_next");
            }
            ItemStack original = new ItemStack(Items.DIAMOND, 3); original.set(DataComponents.CUSTOM_NAME, Component.literal("Door fixture original"));
            item(owned, level, player.position().add(0, 0, 4), original.copy()); area.ensureVisible();
            cast(player, "door_8_r2_mao_de_prestidigitacao", clock, 10);
            // Scans the 36 main inventory slots for a stack that matches both item and components,
            // including the custom name, with all 3 diamonds, so a renamed or split stack fails.
            check(IntStream.range(0, 36).anyMatch(slot -> ItemStack.isSameItemSameComponents(player.getInventory().getItem(slot), original) && player.getInventory().getItem(slot).getCount() == 3), "hand_picks_original_component_stack");
            // An emerald that can never be picked up must make preparation fail, so no cast or
            // charge happens. The emerald is then discarded.
            ItemEntity blocked = new ItemEntity(level, player.getX(), player.getY(), player.getZ() + 4, new ItemStack(Items.EMERALD)); blocked.setNeverPickUp(); level.addFreshEntity(blocked); owned.add(blocked); area.ensureVisible(); ready(player, "door_8_r2_mao_de_prestidigitacao"); check(ExpansionPowers.prepare(player, "door_8_r2_mao_de_prestidigitacao") != null, "unpickable_item_does_not_charge"); blocked.discard();
            cast(player, "door_8_ilusao_menor", clock, 10);
            // Exactly one mob tagged as a skill projection must be inside the player's box grown
            // by 4 blocks.
            check(level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(4), mob -> mob.entityTags().contains("lotm_skill_projection")).size() == 1, "illusion_has_real_short_lived_actor");
            for (String ability : List.of("door_8_r2_rajada_leve", "door_8_r2_fagulha_precisa")) {
                // Health, invulnerability time and damage cooldown are reset before each
                // projectile, so any hit lowers health below 100.
                hostile.snapTo(player.getX(), player.getY(), player.getZ() + 6); hostile.setHealth(100); hostile.setInvulnerableTime(0); hostile.damageCooldownTime = 0;
                player.lookAt(EntityAnchorArgument.Anchor.EYES, hostile.getEyePosition()); cast(player, ability, clock, 35); check(hostile.getHealth() < 100, "real_projectile_" + ability);
            }
            hostile.snapTo(player.getX(), player.getY(), player.getZ() + 3); player.setYRot(0); player.setXRot(0);
            cast(player, "door_8_r2_clarao_de_saida", clock, 10); check(hostile.hasEffect(MobEffects.WEAKNESS), "exit_flash_afflicts_actual_hostile");
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(gate));
            cast(player, "door_8_r2_troca_de_fechadura", clock, 10); check(level.getBlockState(gate).getValue(BlockStateProperties.OPEN), "remote_gate_native_toggle");
            player.lookAt(EntityAnchorArgument.Anchor.EYES, hostile.getEyePosition()); cast(player, "door_8_r2_corda_de_vento", clock, 10);
            // Sixty extra ticks pass after the wind cast before the level-7 abilities are used.
            advance(clock, player, 60);
            cast(player, "door_7_r2_leitura_de_constelacao", clock, 10); cast(player, "door_7_r2_rota_celeste", clock, 10);
            for (String ability : List.of("door_7_r2_geada_do_astrologo", "door_7_r2_cometa_de_gelo")) {
                hostile.setHealth(100); hostile.setInvulnerableTime(0); hostile.damageCooldownTime = 0; hostile.snapTo(player.getX(), player.getY(), player.getZ() + 7);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, hostile.getEyePosition()); cast(player, ability, clock, 35); check(hostile.getHealth() < 100, "distinct_ice_impact_" + ability);
            }
            player.lookAt(EntityAnchorArgument.Anchor.EYES, hostile.getEyePosition()); cast(player, "door_7_r2_constelacao_de_marcas", clock, 10); check(hostile.hasEffect(MobEffects.GLOWING), "observed_hostile_marker");
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(base.offset(0, -1, 3))); cast(player, "door_7_r2_selo_de_hemisferio", clock, 10);
            // The hostile is moved to the center of the block above the aimed floor block
            // (0,-1,3). Twenty-one ticks must be enough for the hemisphere to damage it.
            hostile.snapTo(base.getX() + .5, base.getY(), base.getZ() + 3.5); hostile.setInvulnerableTime(0); hostile.damageCooldownTime = 0; float beforeHemisphere = hostile.getHealth(); advance(clock, player, 21);
            check(hostile.getHealth() < beforeHemisphere, "hemisphere_triggers_once_on_real_hostile");
            cast(player, "door_7_r2_orbita_protetora", clock, 10);
            ArrayList<Entity> arrows = new ArrayList<>();
            // Four archer-owned arrows are placed 0.4 blocks east and 1 up, stepping 0.1 blocks
            // along Z.
            for (int index = 0; index < 4; index++) { Arrow arrow = (Arrow) EntityTypes.ARROW.create(level, EntitySpawnReason.EVENT); check(arrow != null, "native_arrow"); arrow.setOwner(archer); arrow.setPos(player.position().add(.4, 1, .4 + index * .1)); level.addFreshEntity(arrow); owned.add(arrow); arrows.add(arrow); }
            area.ensureVisible(); advance(clock, player, 1);
            // After one tick exactly three arrows must be gone and the orbit counter must read 0,
            // so the budget is three in total rather than three per tick.
            check(arrows.stream().filter(Entity::isRemoved).count() == 3 && DoorPowers.snapshot(player).get("orbit").getAsInt() == 0, "orbital_budget_exactly_three_not_three_per_tick");
            arrows.forEach(Entity::discard);
            hostile.snapTo(player.getX() + 8, player.getY(), player.getZ() + 8); blaze.snapTo(player.getX(), player.getY(), player.getZ() + 8); player.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
            // The record ability is cast with an 11-tick recovery. A small fireball is then
            // launched from the blaze's eye along +Z, and one tick later a counter page must
            // exist.
            cast(player, "door_6_registrar_capacidade", clock, 11); SmallFireball fire = new SmallFireball(level, blaze, new Vec3(0, 0, 1)); fire.setPos(blaze.getEyePosition()); level.addFreshEntity(fire); owned.add(fire); advance(clock, player, 1);
            check(ScribePowers.counterPage(player) != null, "counter_requires_real_observed_matrix");
            cast(player, "door_6_r2_caderno_de_contramedidas", clock, 10); check(ScribePowers.counterPage(player) == null, "counter_consumes_one_durable_page");
            player.setHealth(20); player.setInvulnerableTime(0); player.damageCooldownTime = 0; float beforeCounter = player.getHealth();
            // A tagged 10-damage hit must cost 4 health, within 0.01. The counter removes sixty
            // percent: 10 times 0.4 is 4.
            PowerDamage.tagged("door_8_r2_fagulha_precisa", () -> player.hurtServer(level, level.damageSources().generic(), 10)); check(Math.abs(beforeCounter - player.getHealth() - 4) < 1.0E-2, "matching_counter_reduces_next_hit_by_sixty_percent_actual_" + (beforeCounter - player.getHealth()));
            // The same hit again must cost the full 10, since the page was used up.
            player.setHealth(20); player.setInvulnerableTime(0); player.damageCooldownTime = 0; beforeCounter = player.getHealth(); PowerDamage.tagged("door_8_r2_fagulha_precisa", () -> player.hurtServer(level, level.damageSources().generic(), 10)); check(Math.abs(beforeCounter - player.getHealth() - 10) < 1.0E-2, "counter_cannot_repeat_without_new_page");
            player.setHealth(20); hostile.snapTo(player.getX(), player.getY(), player.getZ() + 6); hostile.setHealth(100); hostile.setInvulnerableTime(0); hostile.damageCooldownTime = 0; player.lookAt(EntityAnchorArgument.Anchor.EYES, hostile.getEyePosition());
            cast(player, "door_6_r2_descarga_encadeada", clock, 30); check(hostile.getHealth() < 100, "scribe_has_own_lightning_attack");
            // Paper and a feather are given before the utility record. Afterwards a paper stack
            // carrying custom data must be in the main slots.
            player.getInventory().add(new ItemStack(Items.PAPER)); player.getInventory().add(new ItemStack(Items.FEATHER));
            cast(player, "door_6_r2_registro_de_utilidade", clock, 10); check(IntStream.range(0, 36).mapToObj(slot -> player.getInventory().getItem(slot)).anyMatch(stack -> stack.is(Items.PAPER) && stack.has(DataComponents.CUSTOM_DATA)), "utility_scroll_is_physical");
            player.lookAt(EntityAnchorArgument.Anchor.EYES, hostile.getEyePosition()); cast(player, "door_6_r2_pagina_de_interrupcao", clock, 10);
            advance(clock, player, 60); item(owned, level, player.position().add(1, 0, 2), new ItemStack(Items.GOLD_INGOT, 2)); area.ensureVisible();
            cast(player, "door_6_r2_organizacao_instantanea", clock, 10); check(player.getInventory().countItem(Items.GOLD_INGOT) >= 2, "organization_collects_existing_items");
            // Spirituality starts at 100 from ready, and marking the anchor 64 blocks east must
            // leave exactly 92, a cost of 8. The player then returns to the start.
            ready(player, "door_5_viagem_espiritual"); player.snapTo(base.getX() + 64.5, base.getY(), base.getZ() + .5, 0, 0); clock.setGameTime(clock.getGameTime() + 1); DoorPowers.order(player, "door_anchor_mark"); check(PlayerService.state(player).spirituality() == 92, "anchor_mark_cost_exact_eight"); player.snapTo(start.x, start.y, start.z, 0, 0);
            // The selected anchor's coordinates serve as the expected arrival point for travel and
            // as the block used by the arrival check.
            Vec3 anchor = vec(DoorPowers.state(player).selected(clock.getGameTime()));
            cast(player, "door_5_r2_instinto_de_espaco", clock, 10); cast(player, "door_5_viagem_espiritual", clock, 60);
            check(player.position().distanceToSqr(anchor) < 1.0E-2, "Traveler_visits_measured_anchor_beyond_Apprentice_range");
            check(DoorPowers.state(player).selected(clock.getGameTime()) != null, "reusable_anchor_is_not_Apprentice_marker");
            // Saves the player through the native serializer and loads that into a new probe that
            // is never added to the level. The serialized waypoint strings must match.
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess()); player.saveWithoutId(saved);
            Probe restored = new Probe(level); restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            check(DoorPowers.state(restored).write().equals(DoorPowers.state(player).write()), "native_saved_player_location_round_trip");
            player.snapTo(start.x, start.y, start.z, 0, 0); ready(player, "door_5_viagem_espiritual");
            // Denies use only in the column 32 blocks east of the base, between the start and the
            // anchor. Preparation must fail before any charge.
            WorldService.setUsePermission((who, pos) -> pos.getX() != base.getX() + 32); check(ExpansionPowers.prepare(player, "door_5_viagem_espiritual") != null, "protected_intermediate_cells_reject_before_charge");
            // Stone placed at the anchor block must make preparation fail; the block is then reset
            // to air.
            WorldService.setUsePermission((who, pos) -> true); BlockPos block = BlockPos.containing(anchor); blocks.put(block, level.getBlockState(block)); level.setBlock(block, Blocks.STONE.defaultBlockState(), 3); check(ExpansionPowers.prepare(player, "door_5_viagem_espiritual") != null, "blocked_arrival_rejected_before_charge"); level.setBlock(block, Blocks.AIR.defaultBlockState(), 3);
            ready(player, "door_5_viagem_espiritual"); PlayerService.action(player, new LotmNetwork.Action("cast", "", 0)); check(DoorPowers.channeling(player.getUUID()), "travel_started_for_interrupt_test"); double beforeInterrupt = PlayerService.state(player).spirituality();
            // One point of damage during the channel, then 61 ticks. The player must still be at
            // the start, no longer channeling, and hold the same spirituality as just after the
            // cast began.
            player.setInvulnerableTime(0); player.damageCooldownTime = 0; player.hurtServer(level, level.damageSources().generic(), 1); advance(clock, player, 61); check(player.position().distanceToSqr(start) < 1.0E-2 && !DoorPowers.channeling(player.getUUID()) && PlayerService.state(player).spirituality() == beforeInterrupt, "environmental_damage_interrupts_without_teleport_or_refund");
            cast(player, "door_5_r2_linha_de_retorno", clock, 10); check(DoorPowers.state(player).navigation(clock.getGameTime()) == null, "Traveler_return_consumes_only_navigation_mark");
            // Facing +Z from the start, the dash must cover more than 10 blocks.
            player.setYRot(0); player.setXRot(0); Vec3 beforeDash = player.position(); cast(player, "door_5_r2_salto_entre_passos", clock, 25); check(player.position().distanceTo(beforeDash) > 10, "Traveler_dash_exceeds_Apprentice_distance");
            // The sustained rescue aura is cleared after its check so it does not carry into later
            // casts.
            cast(player, "door_5_r2_porta_de_resgate", clock, 10); check(SustainedAuras.active(player, "door_5_r2_porta_de_resgate") && player.hasEffect(MobEffects.SPEED) && player.hasEffect(MobEffects.SLOW_FALLING), "rescue_is_sustained_mobile_group_support"); SustainedAuras.clear(player.getUUID());
            item(owned, level, player.position().add(1, 0, 2), new ItemStack(Items.IRON_INGOT)); area.ensureVisible(); cast(player, "door_5_r2_embarque_de_carga", clock, 10);
            // The wall is rebuilt at z+2 to z+3 so the flank door has to cross it again.
            player.snapTo(start.x, start.y, start.z, 0, 0); for (int z = 2; z <= 3; z++) for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, z), Blocks.STONE.defaultBlockState(), 3); player.setYRot(0); player.setXRot(0); cast(player, "door_5_r2_porta_de_flanco", clock, 10); check(player.getZ() > start.z + 3, "Traveler_flank_faster_wall_scene");
            ready(player, "door_5_viagem_espiritual"); PlayerService.action(player, new LotmNetwork.Action("cast", "", 0)); check(DoorPowers.channeling(player.getUUID()), "travel_started_before_logout");
            // Logout must end the channel but keep the selected anchor.
            PlayerService.logout(new PlayerEvent.PlayerLoggedOutEvent(player)); check(!DoorPowers.channeling(player.getUUID()) && DoorPowers.state(player).selected(clock.getGameTime()) != null, "native_logout_handler_cancels_channel_preserves_anchor");
            // Swaps the stored waypoints for one in the_nether, valid for 72000 ticks. Preparation
            // must fail, and then the previous serialized state is written back.
            ready(player, "door_5_viagem_espiritual"); DoorWaypoints before = DoorPowers.state(player); DoorWaypoints other = new DoorWaypoints(); other.mark(new DoorWaypoints.Point("minecraft:the_nether", player.getX(), player.getY(), player.getZ(), clock.getGameTime(), clock.getGameTime() + 72000)); player.getPersistentData().putString("lotm_door_waypoints_v1", other.write()); check(ExpansionPowers.prepare(player, "door_5_viagem_espiritual") != null, "other_dimension_anchor_rejected_before_charge"); player.getPersistentData().putString("lotm_door_waypoints_v1", before.write());
            // A 1000-point hit on a 20-health, effect-free player must be accepted and kill it.
            player.removeAllEffects(); player.setHealth(20); player.setInvulnerableTime(0); player.damageCooldownTime = 0; check(player.hurtServer(level, level.damageSources().generic(), 1000) && !player.isAlive(), "native_damage_reaches_zero_health");
            // The death event is posted directly and the death finishing step is run with a
            // post-tick event, so both anchors must be cleared afterward.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, level.damageSources().generic())); PlayerService.finishDeaths(new ServerTickEvent.Post(() -> true, server));
            check(DoorPowers.state(player).selected(clock.getGameTime()) == null && DoorPowers.state(player).navigation(clock.getGameTime()) == null, "native_death_handler_clears_personal_locations");
            // Only checks and nativeCastIds come from this run; the other fields are fixed
            // literals.
            JsonObject report = new JsonObject(); report.addProperty("status", "PASS"); report.addProperty("checks", checks); report.addProperty("reviewedAbilityIds", 40); report.add("nativeCastIds", new Gson().toJsonTree(CASTS)); report.addProperty("sequencesWithUsefulScenes", 5); report.addProperty("nativeAnchorPersistence", true); report.addProperty("nativeLogoutAndDeathHandlers", true); report.addProperty("matchingCounterDamage", true); report.addProperty("orbitalBudget", 3); report.addProperty("clientOpened", false); report.addProperty("connectedMultiplayer", false);
            // The relative path is resolved against the process working directory, and missing
            // parent folders are created first.
            Path output = Path.of("../../build-reports/0109/door-server.json"); Files.createDirectories(output.getParent()); Files.writeString(output, report.toString()); return checks;
        } finally {
            // Cleanup restores allow-all permission, discards spawned entities that still exist,
            // and writes back recorded block states in insertion order.
            WorldService.setUsePermission((who, pos) -> true);
            for (Entity entity : owned) if (!entity.isRemoved()) entity.discard();
            for (Map.Entry<BlockPos, BlockState> edit : blocks.entrySet()) level.setBlock(edit.getKey(), edit.getValue(), 3);
            // Both probes lose their power and feedback state and are removed from their level.
            // The clock then goes back to its starting time.
            for (Probe probe : List.of(player, sibling)) { ExpansionPowers.clear(probe.getUUID()); SkillFeedback.clear(probe); probe.level().removePlayerImmediately(probe, Entity.RemovalReason.DISCARDED); }
            clock.setGameTime(originalClock);
        }
    }
    /**
     * Copies only the waypoint's coordinates; dimension and time fields are dropped.
     */
    private static Vec3 vec(DoorWaypoints.Point point) { return new Vec3(point.x(), point.y(), point.z()); }
}
