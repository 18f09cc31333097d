/*
 * Runs an in-world self-test of wild Beyonder NPC skills and returns how many checks it made. It
 * builds a stone-floored, air-filled box at a fixed spot and adds a fake survival player. It then
 * spawns NPCs through create and drives WildBeyonderPowers.begin and tick, advancing the level
 * clock by hand one tick at a time. The first pass checks every pathway's kits for Sequences 9 to
 * 5. Later scenarios each use one NPC to test hits, sidesteps, cover, protected cells, expired
 * hostility, control immunity, suppression, healing and armor repair. Any failed require throws,
 * and the finally block puts back blocks, clock and difficulty and resets use permission to allow
 * everything.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook.Spell;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * All state is static: the checks counter is shared by every call to run and is reset at its
 * start.
 */
public final class WildBeyonderPowerSmoke {
    /**
     * Prefix of persistent-data keys written by the power code; here it builds the per-spell
     * cooldown key P + "cd_" + spell id, checked after the paper hit.
     */
    private static final String P = "lotm_wild_power_";
    private static int checks;

    /**
     * Counts each assertion before testing it, and a failure aborts run, so the total that run
     * returns is the number of checks in a fully passing run.
     */
    private static void require(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("Wild Beyonder powers: " + message);
    }

    private WildBeyonderPowerSmoke() {
    }

    /**
     * Returns the require count only when every check passed; a failure leaves as
     * IllegalStateException after the finally block has undone the fixture.
     */
    public static int run(ServerLevel level) {
        // Boolean.getBoolean reads a JVM system property, so the test refuses to touch the world
        // unless the process was started with lotm.smoke set to true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        // The cast to ServerLevelData lets the test set game time directly; original is kept so
        // finally can rewind the clock.
        var clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        // Simulated time starts 100 ticks past the real clock and is bumped with ++now before each
        // tick, so the level clock and the now passed to begin and create stay in step.
        long now = original + 100L;
        Difficulty difficulty = level.getDifficulty();
        // Snapshot of every overwritten block state, in insertion order, used for restoration in
        // finally.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        List<WildBeyonderEntity> actors = new ArrayList<>();
        // A random UUID keeps the fake player apart from other profiles; survival mode matters
        // because WildBeyonderRelations.canFight rejects creative and spectator players, and
        // clearing permanent invulnerability lets the health checks see damage.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmWildSkillTest"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPermanentlyInvulnerable(false);
        player.connection.markClientLoaded();
        BlockPos base = new BlockPos(3968, 280, 3712);
        try (var diagnosticArea = new SmokeLoadedArea(level, base)) {
        // NORMAL difficulty is forced because canFight refuses to fight on PEACEFUL; the previous
        // difficulty is put back in finally.
        level.getServer().setDifficulty(Difficulty.NORMAL, true);
        // Allow-all use permission keeps the WorldService.mayUse checks from blocking the fixture;
        // the protected-cell scenario narrows it for a while.
        WorldService.setUsePermission((actor, pos) -> true);
        // Clears a 17 by 29 by 6 box (x -8..8, z -8..20, y -1..4), with stone at y -1 and air
        // above, covering the NPC spot at z 0 and player spots from z 3 to z 10.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 20; z++) for (int y = -1; y <= 4; y++) {
            BlockPos pos = base.offset(x, y, z);
            level.getChunk(pos);
            // Only block states are snapshotted, so a block entity here would lose its data on
            // restore; the test aborts instead.
            if (level.getBlockEntity(pos) != null) throw new IllegalStateException("Power fixture refuses existing block entity");
            blocks.put(pos, level.getBlockState(pos));
            // Flag 2 sends the change to clients without neighbour block updates.
            level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        }
        // Every NPC from create stands at z + 0.5, so this puts the player 10 blocks away along
        // +z.
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 10.5, 0, 0);
        level.addNewPlayer(player);
        diagnosticArea.ensureVisible();
        // 1000 health lets the player take every hit in all scenarios without dying, so the later
        // health comparisons stay meaningful.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        player.setHealth(1000.0F);

        // Runs once per catalog pathway for Sequences 9 down to 5, five kits per pathway.
        int kitCount = 0;
        for (var path : Catalog.INSTANCE.pathways()) for (int sequence = 9; sequence >= 5; sequence--) {
            kitCount++;
            List<Spell> own = WildBeyonderSpellbook.ownKit(path.id(), sequence);
            List<Spell> all = WildBeyonderPowers.spells(path.id(), sequence);
            // The own kit must hold one or two spells; the full loadout must contain it, have at
            // most ten spells and have no repeated id.
            require(!own.isEmpty() && own.size() <= 2, "explicit tactical current kit " + path.id() + "_" + sequence);
            require(all.containsAll(own) && all.size() <= 10, "bounded inherited loadout " + path.id() + "_" + sequence);
            require(new HashSet<>(all.stream().map(Spell::id).toList()).size() == all.size(), "no duplicate inherited skill");
            for (Spell spell : all) {
                var source = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(spell.id()).sequenceId());
                // Each spell must come from this pathway and from a Sequence between the current
                // one and 9; for a Sequence 7 NPC, spells from 7, 8 or 9 pass, while one from 6
                // fails.
                require(source.pathwayId().equals(path.id()) && source.level() >= sequence && source.level() <= 9,
                        "never borrow another pathway or future Sequence: " + spell.id());
                // Limits per spell: positive cost, cooldown of at least 100 ticks (5 s at 20 ticks
                // per second), windup of at least 18 ticks and damage of at most 9.
                require(spell.cost() > 0.0D && spell.cooldown() >= 100 && spell.windup() >= 18 && spell.damage() <= 9.0F,
                        "bounded cost, counterplay and damage: " + spell.id());
                require(!spell.cue().isBlank() && !WildBeyonderSpellbook.summary(spell).isBlank(), "readable actual NPC skill " + spell.id());
            }
            var npc = create(level, diagnosticArea, base, path.id(), sequence, player, now);
            actors.add(npc);
            npc.tickCount = 1000;
            npc.setHealth(npc.getMaxHealth() * 0.5F);
            npc.getItemBySlot(EquipmentSlot.CHEST).setDamageValue(40);
            // The player's spot, effects and control immunity are reset for every kit, so one
            // kit's casts cannot change the next kit's result.
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 10.5, 0, 0);
            player.removeAllEffects();
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 1000, 0));
            player.setOnGround(true);
            player.getPersistentData().remove("lotm_wild_power_control_immunity");
            boolean started = false;
            // Gives the AI up to 500 ticks to start one of the current-Sequence own spells;
            // inherited spells from earlier Sequences do not count as success.
            for (int step = 0; step < 500; step++) {
                clock.setGameTime(++now);
                WildBeyonderPowers.tick(npc);
                if (own.stream().anyMatch(s -> s.id().equals(npc.currentAbility()))) { started = true; break; }
            }
            require(started, "native AI selects a current-Sequence usable skill " + path.id() + "_" + sequence);
            npc.discard();
        }
        // Five Sequences per pathway means this passes only if the catalog holds exactly 22
        // pathways.
        require(kitCount == 110, "all 110 actual current kits select usable native tactics");
        player.removeAllEffects();
        player.setHealth(1000.0F);
        player.setOnGround(true);
        player.getPersistentData().remove("lotm_wild_power_control_immunity");

        // Paper scenario: the NPC is at z + 0.5 and the player at z + 8.5, 8 blocks away.
        var shot = create(level, diagnosticArea, base, "fool", 8, player, now);
        actors.add(shot);
        Spell paper = WildBeyonderSpellbook.get("fool_8_facas_de_papel");
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 0, 0);
        float before = player.getHealth();
        double sp = WildBeyonderPowers.spirituality(shot);
        WildBeyonderPowers.begin(shot, player, paper, now);
        // Spirituality must drop by exactly the spell cost right after begin, before any tick, and
        // the comparison uses exact double equality.
        require(WildBeyonderPowers.spirituality(shot) == sp - paper.cost(), "cost charged before native windup");
        // Runs windup minus one ticks, stopping short of the full windup, and confirms nothing has
        // hit yet.
        for (int i = 1; i < paper.windup(); i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(shot); }
        require(player.getHealth() == before, "no pre-telegraph damage");
        // Zeroing invulnerableTime and damageCooldownTime before every tick keeps hurt immunity
        // from swallowing a hit that does land.
        for (int i = 0; i < 30; i++) {
            player.setInvulnerableTime(0);
            player.damageCooldownTime = 0;
            clock.setGameTime(++now);
            WildBeyonderPowers.tick(shot);
        }
        require(player.getHealth() < before, "paper projectile really hits a standing rival");
        // The cooldown deadline stored under the P-prefixed cd key must still lie after the
        // current tick once the hit has happened.
        require(shot.getPersistentData().getLongOr(P + "cd_" + paper.id(), 0L) > now, "actual spell cooldown retained after hit");
        shot.discard();

        var dodge = create(level, diagnosticArea, base, "fool", 8, player, now);
        actors.add(dodge);
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 0, 0);
        before = player.getHealth();
        WildBeyonderPowers.begin(dodge, player, paper, now);
        // Moving the player 4 blocks sideways after begin tests that the aim was fixed when the
        // cast began.
        player.snapTo(base.getX() + 4.5, base.getY(), base.getZ() + 8.5, 0, 0);
        for (int i = 0; i < 50; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(dodge); }
        require(player.getHealth() == before, "sidestep avoids fixed paper aim");
        dodge.discard();

        var cover = create(level, diagnosticArea, base, "fool", 8, player, now);
        actors.add(cover);
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 0, 0);
        before = player.getHealth();
        WildBeyonderPowers.begin(cover, player, paper, now);
        // A three-high stone column at z + 4 stands between the NPC at z 0.5 and the player at z
        // 8.5; the channel must end with a blank currentAbility, and the column is cleared
        // afterwards.
        for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(), 2);
        for (int i = 0; i < 35; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(cover); }
        require(player.getHealth() == before && cover.currentAbility().isBlank(), "solid cover cancels channel and blocks hit");
        cover.discard();
        for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(), 2);

        var protectedNpc = create(level, diagnosticArea, base, "fool", 8, player, now);
        actors.add(protectedNpc);
        before = player.getHealth();
        WildBeyonderPowers.begin(protectedNpc, player, paper, now);
        // Denies use of every position with z equal to base + 4, the plane the cover column used,
        // while both endpoints stay allowed.
        WorldService.setUsePermission((actor, pos) -> pos.getZ() != base.getZ() + 4);
        for (int i = 0; i < 45; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(protectedNpc); }
        require(player.getHealth() == before, "protected intermediate cell prevents skill delivery");
        protectedNpc.discard();
        WorldService.setUsePermission((actor, pos) -> true);

        var peace = create(level, diagnosticArea, base, "fool", 8, player, now);
        actors.add(peace);
        before = player.getHealth();
        WildBeyonderPowers.begin(peace, player, paper, now);
        // With the deadline removed, retaliating reads it as 0 and returns false, so the NPC must
        // drop its target and deal no damage.
        peace.getPersistentData().remove("lotm_wild_retaliation_until");
        for (int i = 0; i < 45; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(peace); }
        require(player.getHealth() == before && peace.getTarget() == null, "ordinary player remains safe after hostility expires");
        peace.discard();

        var control = create(level, diagnosticArea, base, "justiciar", 9, player, now);
        actors.add(control);
        Spell command = WildBeyonderSpellbook.get("justiciar_9_autoridade_convincente");
        // The control spell is cast at a player only 3 blocks away, with immunity and effects
        // cleared first so the first cast can land.
        player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 0, 0);
        player.getPersistentData().remove("lotm_wild_power_control_immunity");
        player.removeAllEffects();
        WildBeyonderPowers.begin(control, player, command, now);
        for (int i = 0; i < command.windup() + 1; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(control); }
        // Slowness must last exactly 40 ticks, two seconds at 20 ticks per second.
        require(player.hasEffect(MobEffects.SLOWNESS) && player.getEffect(MobEffects.SLOWNESS).getDuration() == 40, "native control is two seconds, not player possession");
        long immunity = player.getPersistentData().getLongOr("lotm_wild_power_control_immunity", 0L);
        // The immunity deadline must sit 159 or 160 ticks after the current tick, one tick of
        // tolerance around eight seconds.
        require(immunity == now + 159L || immunity == now + 160L, "shared eight-second immunity follows control");
        player.removeAllEffects();
        // A second cast inside the immunity window must not apply slowness again.
        WildBeyonderPowers.begin(control, player, command, now);
        for (int i = 0; i < command.windup() + 1; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(control); }
        require(!player.hasEffect(MobEffects.SLOWNESS), "another control cannot chain-lock during immunity");
        control.discard();

        var suppressed = create(level, diagnosticArea, base, "fool", 8, player, now);
        actors.add(suppressed);
        WildBeyonderPowers.begin(suppressed, player, paper, now);
        // Setting lotm_skill_controlled after begin must cancel the channel, leaving
        // currentAbility blank and the player unhurt.
        suppressed.getPersistentData().putBoolean("lotm_skill_controlled", true);
        before = player.getHealth();
        for (int i = 0; i < 45; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(suppressed); }
        require(suppressed.currentAbility().isBlank() && player.getHealth() == before, "player subjugation suppresses NPC skill AI");
        suppressed.discard();

        var healer = create(level, diagnosticArea, base, "mother", 8, player, now);
        actors.add(healer);
        healer.tickCount = 1000;
        // The healer starts at 8 health and must end above it after windup plus one ticks.
        healer.setHealth(8.0F);
        Spell heal = WildBeyonderSpellbook.get("mother_8_tratamento_direcionado");
        WildBeyonderPowers.begin(healer, player, heal, now);
        for (int i = 0; i < heal.windup() + 1; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(healer); }
        require(healer.getHealth() > 8.0F, "actual self treatment heals bounded wounds");
        healer.discard();

        var craftsman = create(level, diagnosticArea, base, "paragon", 9, player, now);
        actors.add(craftsman);
        // Chest damage 50 must fall to exactly 26 after the repair spell, a restore of 24 points.
        craftsman.getItemBySlot(EquipmentSlot.CHEST).setDamageValue(50);
        Spell repair = WildBeyonderSpellbook.get("paragon_9_habilidade_pratica");
        WildBeyonderPowers.begin(craftsman, player, repair, now);
        for (int i = 0; i < repair.windup() + 1; i++) { clock.setGameTime(++now); WildBeyonderPowers.tick(craftsman); }
        require(craftsman.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() == 26, "Savant repairs actual equipped armor by 24 durability");
        craftsman.discard();
            return checks;
        } finally {
            // Cleanup runs on success or failure: allow-all permission, every spawned NPC still
            // present discarded, player removed, every snapshotted block restored, clock rewound
            // and difficulty restored.
            WorldService.setUsePermission((actor, pos) -> true);
            for (var npc : actors) if (!npc.isRemoved()) npc.discard();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            // Restores each block with the same flag 2 used when clearing.
            for (var e : blocks.entrySet()) level.setBlock(e.getKey(), e.getValue(), 2);
            clock.setGameTime(original);
            level.getServer().setDifficulty(difficulty, true);
        }
    }

    /**
     * Spawns one NPC for the given pathway and Sequence at base + (0.5, 0, 0.5), already
     * retaliating against the player until now + 10000 and targeting them, so
     * WildBeyonderRelations.retaliating holds during the scenario; require throws if the factory
     * returns null or the level refuses the entity.
     */
    private static WildBeyonderEntity create(ServerLevel level, br.com.dalnoren.powers.SmokeLoadedArea diagnosticArea, BlockPos base, String path, int sequence,
                                             FakePlayer player, long now) {
        var npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.COMMAND);
        require(npc != null, "native factory");
        npc.configure(path, sequence, 0, false);
        npc.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
        npc.getPersistentData().putString("lotm_wild_retaliation", player.getUUID().toString());
        npc.getPersistentData().putLong("lotm_wild_retaliation_until", now + 10_000L);
        npc.setTarget(player);
        require(level.addFreshEntity(npc), "native actor joined");
        diagnosticArea.ensureVisible();
        return npc;
    }
}
