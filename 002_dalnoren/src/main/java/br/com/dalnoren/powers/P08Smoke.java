/*
 * Runs a server-side scenario for several powers against the live overworld: it clears a block
 * volume, spawns two fake players and test mobs, and drives each power through prepare, a real
 * state debit, execute and simulated ticks, asserting every outcome with check. The sections run
 * in a fixed order and share one mob, one player state and one game clock, so each section depends
 * on what the earlier ones left behind; character is called again before most casts to reset the
 * saved state. The first failed check throws, and the finally block undoes power state, the
 * permission hook, entities, players, blocks, game time and per-player archive files. On success
 * it writes a JSON report and returns the number of checks.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Server-side smoke test for the P08 companion, persona, analysis and grazing powers; restores the world afterwards. */
public final class P08Smoke {
    /**
     * Power id of the controlled companion, used by the control, order, release, revocation and
     * capture sections.
     */
    private static final String CONTROL = "fool_5_criar_e_comandar_marionete";
    /**
     * Counts every call to check, passing or failing. It is static and shared, and run resets it
     * to zero at the start.
     */
    private static int checks;

    /**
     * Increments before testing, so a thrown failure is included in the count. The
     * IllegalStateException aborts run, and its finally block then restores the world.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("P08: " + why);
    }

    /**
     * Builds an actor with the given UUID. Passing an id that is already in use yields a second
     * actor that resolves the same per-id archive files, which the reload section relies on.
     * Turning off permanent invulnerability and using survival mode lets damage and costs apply to
     * it.
     */
    private static FakePlayer player(ServerLevel level, UUID id) {
        FakePlayer p = new FakePlayer(level, new GameProfile(id, "LotmP08"));
        p.setPermanentlyInvulnerable(false);
        p.setGameMode(GameType.SURVIVAL);
        p.connection.markClientLoaded();
        return p;
    }

    /**
     * Replaces the whole saved state with a fresh CharacterState plus overrides. For example, path
     * "fool" and rank 5 give sequenceId "fool_5", epoch 5 (10 - 5), spirituality 100 and history
     * fool_9, fool_8, fool_7, fool_6, fool_5.
     */
    private static void character(ServerPlayer p, String path, int rank) {
        JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        j.addProperty("sequenceId", path + "_" + rank);
        j.addProperty("epoch", 10 - rank);
        j.addProperty("spirituality", 100);
        JsonArray h = new JsonArray();
        // Walks down from 9 to the rank, inclusive, so rank 9 gives a single entry and any rank
        // above 9 gives an empty history.
        for (int i = 9; i >= rank; i--) h.add(path + "_" + i);
        j.add("history", h);
        PlayerService.save(p, CharacterState.fromJson(j.toString()));
    }

    /**
     * Points the player's eyes at the target's eye height, so powers that pick an entity from the
     * player's view get this one.
     */
    private static void aim(ServerPlayer p, LivingEntity target) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /**
     * Each iteration advances world game time and the player's tickCount by one and runs
     * ExpansionPowers.tick once. Nothing else is ticked, so mobs move only when the caller ticks
     * them itself. An n of zero does nothing.
     */
    private static void step(ServerLevelData clock, ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            p.tickCount++;
            ExpansionPowers.tick(p);
        }
    }

    /**
     * prepare returns null to accept and a reason string to reject. The debit through tryActivate
     * is saved before execute runs, so execute sees the already-debited state. Then the given
     * number of ticks is simulated.
     */
    private static void cast(ServerLevelData clock, ServerPlayer p, String id, int ticks) {
        String reason = ExpansionPowers.prepare(p, id);
        check(reason == null, "prepare " + id + " rejected=" + reason);
        CharacterState state = PlayerService.state(p);
        // Uses the level's game time, which step keeps advancing through the clock.
        check(state.tryActivate(id, p.level().getGameTime(), PlayerService.IMPLEMENTED).allowed(),
                "real debit " + id);
        PlayerService.save(p, state);
        ExpansionPowers.execute(p, id);
        step(clock, p, ticks);
    }

    /**
     * Spawns a Husk with AI off, centred on the block, and records it in actors so the finally
     * block discards it.
     */
    private static Mob zombie(ServerLevel level, BlockPos at, List<Entity> actors) {
        Husk mob = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
        mob.setNoAi(true);
        // The maximum is raised first because setHealth clamps to the current maximum. 40 of 100
        // is the 40% health the control power is later shown to accept.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        mob.setHealth(40.0F);
        mob.snapTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(mob);
        actors.add(mob);
        return mob;
    }

    /**
     * Refuses to run unless the lotm.smoke system property is set. It returns the check count and
     * writes the report only when every check passes.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the property's value equals "true", ignoring case.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture required");
        checks = 0;
        ServerLevel level = server.overworld();
        // The level data is cast so game time can be set directly; original is restored in
        // finally.
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        BlockPos base = new BlockPos(9520, 280, 9520);
        // Insertion order is kept, so restoration replays positions in the same order they were
        // cleared.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        // The main actor's id is also used for the soul and analysis archive paths and for the
        // reload actor.
        UUID id = UUID.randomUUID();
        FakePlayer p = player(level, id);
        FakePlayer q = player(level, UUID.randomUUID());
        Path soulFile = server.getWorldPath(LevelResource.ROOT)
                .resolve("lotm/grazing/" + id + ".json");
        // In Java the resource is closed when the try block exits, before the finally block below
        // runs.
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Clear the fixture volume to air over a stone floor, remembering the
            // original blocks for restoration.
            for (BlockPos at : BlockPos.betweenClosed(base.offset(-8, -1, -4),
                    base.offset(8, 4, 15))) {
                // betweenClosed reuses one mutable position, so each key must be copied or every
                // map entry would share the same object.
                BlockPos pos = at.immutable();
                // Only block states are saved, so any position holding a block entity aborts the
                // run before anything is changed.
                check(level.getBlockEntity(pos) == null, "fixture avoids containers");
                blocks.put(pos, level.getBlockState(pos));
                // The volume spans 17 by 6 by 20 blocks, with stone on the lowest layer and air
                // above. Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(pos, (pos.getY() == base.getY() - 1
                        ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
            q.snapTo(p.getX() + 2.0D, p.getY(), p.getZ());
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            character(p, "fool", 5);
            character(q, "fool", 5);
            area.ensureVisible();
            // The mob stands 7 blocks in front of p, targets p and holds a sword, so later checks
            // can compare target and equipment after release.
            Mob mob = zombie(level, base.offset(0, 0, 7), actors);
            mob.setTarget(p);
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // The identity and goal count are captured before any control, so release can be
            // compared against the untouched mob.
            UUID originalMob = mob.getUUID();
            int originalGoals = mob.goalSelector.getAvailableGoals().size();

            // Control is channelled; a second caster cannot reserve the same target.
            area.ensureVisible();
            aim(p, mob);
            aim(q, mob);
            check(ExpansionPowers.prepare(p, CONTROL) == null, "acquisition accepts weakened hostile");
            ExpansionPowers.execute(p, CONTROL);
            // While p's channel is running, q aiming at the same mob must get a rejection reason.
            check(ExpansionPowers.prepare(q, CONTROL) != null, "second caster cannot reserve same entity");
            // Forty ticks is shorter than the channel, so no companion may exist yet.
            step(clock, p, 40);
            check(ExpandedMechanics.companions(p) == 0, "not instant control");
            // The hit is attributed to q and lowers health by 1 before it is reset.
            mob.hurtServer(level, level.damageSources().playerAttack(q), 1.0F);
            // Healing back in the same tick must not hide the damage.
            mob.setHealth(40.0F);
            // One tick lets the power observe the hit.
            step(clock, p, 1);
            check(!ExpansionPowers.isChanneling(id) && ExpandedMechanics.companions(p) == 0,
                    "actual target damage interrupts even with same-tick healing");
            // 39 differs from the reset value of 40, so the next check proves the exact health is
            // carried through control.
            mob.setHealth(39.0F);

            // The saved state is reset before the second, uninterrupted attempt.
            character(p, "fool", 5);
            aim(p, mob);
            // One hundred ticks lets the channel finish.
            cast(clock, p, CONTROL, 100);
            check(ExpandedMechanics.companions(p) == 1 && originalMob.equals(mob.getUUID())
                    && mob.getHealth() == 39.0F, "exact entity and health retained");
            check(ExpandedMechanics.navigates(mob) && !mob.isNoAi(), "native navigation owns temporary goals");
            check(mob.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SWORD), "equipment never copied or removed");
            check(ExpansionPowers.prepare(q, CONTROL) != null, "owned entity cannot be stolen");
            // step does not tick mobs, so the mob is ticked by hand here. It must end at least 1
            // unit of squared distance closer than it started.
            double before = mob.distanceToSqr(p);
            for (int i = 0; i < 100; i++) {
                step(clock, p, 1);
                mob.tick();
            }
            check(mob.distanceToSqr(p) < before - 1.0D, "actual native follow movement");

            // G cycles the orders: GUARD, then back to FOLLOW.
            p.setYRot(180.0F);
            p.setXRot(-20.0F);
            check(ExpandedMechanics.secondary(p, CONTROL)
                    && ExpandedMechanics.order(p).equals("GUARD"), "G guards position");
            check(ExpandedMechanics.secondary(p, CONTROL)
                    && ExpandedMechanics.order(p).equals("FOLLOW"), "G cycles back to follow");

            // G on an aimed enemy orders an attack.
            Mob enemy = zombie(level, base.offset(0, 0, 3), actors);
            // The enemy starts at full health, so any drop proves that real damage was dealt.
            enemy.setHealth(100.0F);
            // The companion is moved next to the enemy before the attack order.
            mob.snapTo(base.getX() + 1.5D, base.getY(), base.getZ() + 2.5D, 0.0F, 0.0F);
            area.ensureVisible();
            aim(p, enemy);
            check(ExpandedMechanics.secondary(p, CONTROL)
                    && ExpandedMechanics.order(p).equals("ATTACK"), "G orders observed target");
            // Only step runs here and the mob is not ticked, so the damage has to come from the
            // ExpansionPowers.tick path.
            step(clock, p, 20);
            check(enemy.getHealth() < 100.0F, "ordered attack causes actual health damage");

            // Release preserves identity and restores the original AI state.
            p.setShiftKeyDown(true);
            check(ExpandedMechanics.secondary(p, CONTROL), "shift G releases without new cast");
            p.setShiftKeyDown(false);
            // The mob began with NoAI on and p as its target, so release must put both back and
            // remove the owned tag and any extra goals.
            check(mob.isNoAi() && mob.getTarget() == p && !mob.entityTags().contains("lotm_owned")
                    && mob.goalSelector.getAvailableGoals().size() == originalGoals,
                    "original NoAI target and goals restored");

            // After release under restored NoAI the mob must not keep drifting.
            Vec3 released = mob.position();
            // Horizontal displacement is measured with the vertical axis zeroed, so falling does
            // not count. The limit of 1e-4 squared is 0.01 blocks.
            for (int i = 0; i < 10; i++) mob.tick();
            check(mob.position().subtract(released).multiply(1.0D, 0.0D, 1.0D)
                    .lengthSqr() < 1.0e-4D,
                    "release clears movement input and cannot drift under restored NoAI");

            // A leftover control receipt is restored when the entity loads.
            mob.getPersistentData().putBoolean("lotm_skill_controlled", true);
            mob.getPersistentData().putBoolean("lotm_skill_prior_noai", false);
            mob.getPersistentData().putString("lotm_skill_prior_target", p.getUUID().toString());
            // The third event argument marks the entity as loaded from disk.
            mob.setNoAi(true);
            mob.entityTags().add("lotm_owned");
            ExpandedMechanics.loaded(new EntityJoinLevelEvent(mob, level, true));
            check(!mob.isNoAi() && mob.getTarget() == p
                    && !mob.getPersistentData().contains("lotm_skill_controlled"),
                    "crash receipt restores on entity load");

            // Revoking use permission releases control.
            mob.setNoAi(true);
            mob.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 7.5D, 0.0F, 0.0F);
            enemy.discard();
            character(p, "fool", 5);
            aim(p, mob);
            cast(clock, p, CONTROL, 100);
            // A predicate that denies every position. One tick of the power must notice it and
            // release control. finally also restores the allow-all predicate.
            WorldService.setUsePermission((who, pos) -> false);
            ExpansionPowers.tick(p);
            check(ExpandedMechanics.companions(p) == 0 && mob.isNoAi(), "permission revocation releases control");
            WorldService.setUsePermission((who, pos) -> true);

            // Capturing an expansion creature clears its hostile windup phase.
            Mob specimen = (Mob) ExpansionCreatureContent.SPECIES.get("shadow_lizard").get().create(level, EntitySpawnReason.EVENT);
            specimen.snapTo(base.getX() - 3.5D, base.getY(), base.getZ() + 5.5D, 0.0F, 0.0F);
            ExpansionCreatures.configure(specimen, level, specimen.blockPosition(), null, "");
            level.addFreshEntity(specimen);
            actors.add(specimen);
            specimen.setTarget(p);
            // Forty percent of maximum health, matching the weakened condition the zombie was
            // given.
            specimen.setHealth(specimen.getMaxHealth() * 0.4F);
            specimen.getPersistentData().putString("lotm_phase", "TELEGRAPH");
            area.ensureVisible();
            character(p, "fool", 5);
            aim(p, specimen);
            cast(clock, p, CONTROL, 100);
            // One tick of the creature logic runs, so the phase reset can take effect before the
            // check.
            ExpansionCreatures.tick(level, specimen);
            check(specimen.entityTags().contains("lotm_owned")
                    && specimen.getPersistentData().getStringOr("lotm_phase", "").equals("IDLE"),
                    "captured specimen clears its old hostile windup presentation");
            // Control state is cleared, so the next sections start with no companion.
            ExpansionPowers.clear(id);

            // Mundane undead must not be treated as possessed ghosts.
            character(p, "chained", 6);
            // mob is still the Husk, which this path must reject.
            aim(p, mob);
            check(ExpansionPowers.prepare(p, "chained_6_dominar_fantasmas") != null,
                    "ghost domination rejects mundane undead");

            // Persona cycling never renews lifetime or changes identity or items.
            character(p, "fool", 6);
            p.setYRot(180.0F);
            // A marker item is placed in slot 0 to detect any inventory change.
            p.getInventory().setItem(0, new ItemStack(Items.DIAMOND));
            UUID playerId = p.getUUID();
            cast(clock, p, "fool_6_disfarce_corporal", 10);
            // Right after a 10-tick cast the lifetime must still read exactly 1200 and no
            // invisibility effect may be present.
            check(FacelessPowers.active(p) && PowerForms.remaining(id) == 1200L
                    && !p.hasEffect(MobEffects.INVISIBILITY), "real persona declaration replaces invisibility decoy");
            long remaining = PowerForms.remaining(id);
            // Eight cycles in a row. The remaining lifetime is compared afterwards, so any renewal
            // would show.
            for (int i = 0; i < 8; i++) {
                check(FacelessPowers.secondary(p, "fool_6_disfarce_corporal", true), "persona cycle " + i);
            }
            check(PowerForms.remaining(id) == remaining && p.getUUID().equals(playerId)
                    && p.getInventory().getItem(0).is(Items.DIAMOND), "cycling cannot renew lifetime or mutate identity/items");
            p.setShiftKeyDown(true);
            // With shift held and false passed, the call ends the persona at once and the
            // remaining time drops to 0.
            check(FacelessPowers.secondary(p, "fool_6_disfarce_corporal", false)
                    && !FacelessPowers.active(p) && PowerForms.remaining(id) == 0L,
                    "bound-slot free restore");
            p.setShiftKeyDown(false);

            // Persona expires on its own and is removed by cleanup.
            character(p, "fool", 6);
            cast(clock, p, "fool_6_disfarce_corporal", 10);
            // 1200 ticks exhausts the lifetime reported above.
            step(clock, p, 1200);
            check(!FacelessPowers.active(p) && PowerForms.remaining(id) == 0L, "persona expires");
            character(p, "fool", 6);
            cast(clock, p, "fool_6_disfarce_corporal", 10);
            // clear stands in for logout cleanup and must remove an active persona.
            ExpansionPowers.clear(id);
            check(PowerForms.remaining(id) == 0L, "logout-style cleanup removes appearance");

            // Analysis must leave the legacy stolen-effect key untouched.
            p.getPersistentData().putString("lotm_skill_copied_effect", "strength");
            character(p, "white_tower", 6);
            mob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            // Armour is raised on the analysed target before the analysis cast.
            mob.getAttribute(Attributes.ARMOR).setBaseValue(8.0D);
            aim(p, mob);
            cast(clock, p, "white_tower_6_imitacao_compreendida", 40);
            // Any earlier Resistance is removed, so the next check sees only the effect from the
            // response cast.
            p.removeEffect(MobEffects.RESISTANCE);
            // The analysed armour grants the defensive response.
            cast(clock, p, "white_tower_6_r2_reflexo_da_tese", 10);
            check(p.hasEffect(MobEffects.RESISTANCE)
                    && p.getEffect(MobEffects.RESISTANCE).getDuration() == 160,
                    "analyzed armor produces actual bounded defense");
            // The analysis charge is spent, so a second prepare must be rejected.
            check(ExpansionPowers.prepare(p, "white_tower_6_r2_reflexo_da_tese") != null,
                    "analysis charge cannot replay twice");
            p.removeEffect(MobEffects.RESISTANCE);
            character(p, "white_tower", 6);
            aim(p, mob);
            cast(clock, p, "white_tower_6_imitacao_compreendida", 40);
            ExpansionPowers.clear(id);
            // The switch to another path comes after clear, and the legacy key must still hold its
            // planted value.
            character(p, "error", 5);
            check(p.getPersistentData().getStringOr("lotm_skill_copied_effect", "").equals("strength"),
                    "analysis never modifies the legacy stolen-effect space");
            p.getPersistentData().remove("lotm_skill_copied_effect");

            Path analysisFile = server.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/analysis/" + id + ".json");
            check(Files.isRegularFile(analysisFile), "analysis has independent world authority");
            // death runs for p, then the archive and its .lock sibling are removed so they do not
            // persist.
            AnalystPowers.death(p);
            Files.deleteIfExists(analysisFile);
            Files.deleteIfExists(analysisFile.resolveSibling(analysisFile.getFileName() + ".lock"));

            // Grazing
            character(p, "hanged_man", 5);
            WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            npc.configure("red_priest", 7, 0, false);
            npc.setNoAi(true);
            npc.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 4.5D, 0.0F, 0.0F);
            level.addFreshEntity(npc);
            actors.add(npc);
            area.ensureVisible();
            // The death event is recorded and then cancelled before confirmation, so confirmDeaths
            // must not grant a soul and the devour power must stay unprepared.
            LivingDeathEvent cancelled = new LivingDeathEvent(npc, level.damageSources().playerAttack(p));
            GrazingPowers.died(cancelled);
            cancelled.setCanceled(true);
            GrazingPowers.confirmDeaths(server);
            check(ExpansionPowers.prepare(p, "hanged_man_5_devorar_e_pastorear") != null, "cancelled death cannot mint echo");
            // 10,000 damage is far above the entity's health, so this ends in a real death.
            check(npc.hurtServer(level, level.damageSources().playerAttack(p), 10_000.0F), "native fatal hit");
            check(!npc.isAlive(), "native death confirmed");
            GrazingPowers.confirmDeaths(server);
            cast(clock, p, "hanged_man_5_devorar_e_pastorear", 40);
            JsonArray souls = GrazingPowers.snapshot(p).getAsJsonArray("souls");
            // The single captured soul starts with 3 charges.
            check(souls.size() == 1 && souls.get(0).getAsJsonObject().get("charges").getAsInt() == 3,
                    "captured soul has bounded actual charges");
            check(Files.isRegularFile(soulFile) && !p.getPersistentData().contains("lotm_grazing_v1"),
                    "world archive authoritative, legacy NBT removed");
            // The mob is restored to full health, so the soul-fire hit can be measured.
            mob.setHealth(100.0F);
            aim(p, mob);
            character(p, "hanged_man", 5);
            float hp = mob.getHealth();
            cast(clock, p, "hanged_man_5_r2_ceia_limitada", 20);
            check(mob.getHealth() < hp && mob.isOnFire(), "soul fire manifests actual hit and flame");
            // The file is read from disk, not memory: 3 charges minus the one spent equals 2.
            check(JsonParser.parseString(Files.readString(soulFile)).getAsJsonObject()
                    .getAsJsonArray("souls").get(0).getAsJsonObject().get("charges").getAsInt() == 2,
                    "durable charge debited before manifestation");


            // A fresh actor reloads the archive; after the souls are cleared, its
            // stale prepared response must not fire.
            FakePlayer reload = player(level, id);
            reload.snapTo(p.position());
            character(reload, "hanged_man", 5);
            check(GrazingPowers.snapshot(reload).getAsJsonArray("souls").get(0).getAsJsonObject()
                    .get("charges").getAsInt() == 2, "new actor context reloads consumed ledger");
            // death clears the archive through p while reload still holds its own earlier view.
            GrazingPowers.death(p);
            check(GrazingPowers.snapshot(p).getAsJsonArray("souls").isEmpty(), "confirmed death clears repertoire durably");
            aim(reload, mob);
            // Damage immunity is reset, so a hit would land if manifestation went ahead.
            mob.setInvulnerableTime(0);
            mob.damageCooldownTime = 0;
            float unchanged = mob.getHealth();
            // prepare must still accept, so the refusal comes from the later commit path. Health
            // must then be unchanged after 20 ticks.
            check(GrazingPowers.prepare(reload, "hanged_man_5_r2_ceia_limitada") == null,
                    "stale actor can reach commit gate");
            GrazingPowers.execute(reload, "hanged_man_5_r2_ceia_limitada");
            step(clock, reload, 20);
            check(mob.getHealth() == unchanged, "stale archive refuses manifestation");
            GrazingPowers.clear(id);

            // Skill details must mention the companion orders.
            for (String skill : List.of(CONTROL, "moon_8_vinculo_com_fera", "paragon_6_torreta_de_oficina")) {
                check(PowerDefinitions.detailLines(skill).contains("lotm.p08.companion_help"),
                        "discoverable orders in skill details " + skill);
            }

            // A relative path, resolved against the server process's working directory. The map
            // records the check count reached at this point.
            Path report = Path.of("../../build-reports/0190/p08-server.json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "status", "PASS",
                    "checks", checks,
                    "nativeNavigation", true,
                    "ownershipAndRestoration", true,
                    "personaState", true,
                    "soulArchiveTransactions", true,
                    "cancelledDeath", true,
                    "clientRendered", false,
                    "connectedMultiplayer", false)));
            return checks;
        } finally {
            // Clean-up runs whether the scenario passes or throws, and it clears both players'
            // power state first.
            ExpansionPowers.clear(id);
            ExpansionPowers.clear(q.getUUID());
            WorldService.setUsePermission((who, pos) -> true);
            for (Entity actor : actors) actor.discard();
            // The item box extends one block past the fixture on the upper x and z sides and
            // further on y, so drops on the edge blocks are removed as well.
            for (ItemEntity item : level.getEntitiesOfClass(
                    ItemEntity.class,
                    new AABB(Vec3.atLowerCornerOf(base.offset(-8, -3, -4)),
                            Vec3.atLowerCornerOf(base.offset(9, 6, 16))))) item.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(q, Entity.RemovalReason.DISCARDED);
            // Every saved block state is written back with the same flag that was used to clear
            // it.
            for (var row : blocks.entrySet()) {
                level.setBlock(row.getKey(), row.getValue(), 2);
            }
            clock.setGameTime(original);
            // The soul archive and its .lock file are deleted even when the run failed before
            // reaching them.
            Files.deleteIfExists(soulFile); Files.deleteIfExists(soulFile.resolveSibling(soulFile.getFileName() + ".lock"));
            // The path is computed again because the variable inside the try block is out of scope
            // here.
            Path analysisFile = server.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/analysis/" + id + ".json");
            Files.deleteIfExists(analysisFile);
            Files.deleteIfExists(analysisFile.resolveSibling(analysisFile.getFileName() + ".lock"));
        }
    }

    /**
     * Prevents instances; the class is used only through run.
     */
    private P08Smoke() {}
}
