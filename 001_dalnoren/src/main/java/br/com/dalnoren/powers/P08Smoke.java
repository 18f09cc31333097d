/*
 * Runs a server-side smoke scenario that drives several power modules end to end with two fake
 * players, counting every assertion and stopping at the first one that fails. run only starts when
 * the lotm.smoke system property is set. It first snapshots a block region at a fixed position and
 * replaces it with a stone floor and air above, then spawns hosts and mobs into it. The helpers
 * reset a player, bind a skill to the first hotbar slot, cast it, and advance game time by ticking
 * the player's runtimes directly. The steps cover infection control, animal transformation,
 * imitation study and pages, and shepherd souls, then write a JSON summary. The finally block
 * discards the spawned entities, removes both players, puts back every captured block and rewinds
 * the game clock.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.InfectedArchive;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InfectedNetwork;
import br.com.dalnoren.revamp.InteractionMenus;
import br.com.dalnoren.revamp.LearnedImitation;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.RevampStorage;
import br.com.dalnoren.revamp.ShepherdArchive;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.revamp.ShepherdNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class P08Smoke {
    /**
     * Counts check calls in the current run. run resets it to zero, returns it, and also writes it
     * into the report.
     */
    private static int checks;

    /**
     * The counter goes up before the test, so the count includes the check that failed. A false
     * condition throws with the reason prefixed by P08, and the finally block in run still
     * restores the world.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("P08: " + why);
    }

    /**
     * Each call uses a random UUID, so p and q are separate identities. The fake player is made
     * vulnerable and put in survival mode so later hurtServer calls against it can succeed, and
     * its connection is marked as client-loaded.
     */
    private static FakePlayer player(ServerLevel level) {
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmP08"));
        p.setPermanentlyInvulnerable(false);
        p.setGameMode(GameType.SURVIVAL);
        p.connection.markClientLoaded();
        return p;
    }

    /**
     * Resets one player between sections: runtime and expansion power state, effects, inventory,
     * sneaking and occult state. It then saves an admin character at the given path and rank,
     * refills health, and clears both damage-immunity counters so the next hit registers.
     */
    private static void ready(ServerPlayer p, String path, int rank) {
        RevampRuntime.clear(p);
        ExpansionPowers.clear(p.getUUID());
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setShiftKeyDown(false);
        p.setOnGround(true);
        PlayerService.save(p, CharacterState.adminSequence(path, rank));
        p.setHealth(p.getMaxHealth());
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
        OccultService.save(p, new OccultState());
    }

    /**
     * Binds the id to slot (0, 0) and requires that the bind is allowed. It also requires the
     * first binding to equal the canonical id computed from the same state, then writes the
     * changed state back. Callers compare the returned id to the expected current module; for
     * example, "fool_5_criar_e_comandar_marionete" must come back as "revamp_fool_marionete".
     */
    private static String bind(ServerPlayer p, String id) {
        var c = PlayerService.state(p);
        check(c.bind(0, 0, id).allowed(), "bind " + id);
        var canonical = RevampModules.canonical(c, id);
        check(c.bindings().getFirst().equals(canonical), "canonical binding " + id);
        PlayerService.save(p, c);
        return canonical;
    }

    private static void cast(ServerPlayer p) {
        // Sends the same "cast" action a client would, with an empty argument and 0. It acts on
        // whatever skill bind last placed in the first slot.
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    private static void aim(ServerPlayer p, LivingEntity target) {
        // Turns the player's eyes toward the target's eyes before a cast or a book use.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /**
     * Each iteration is one game tick: the world clock goes up by 1, then only this player's
     * revamp runtime and expansion powers are ticked, so step(clock, p, 60) advances exactly 60
     * ticks. Other entities are not ticked by this loop.
     */
    private static void step(ServerLevelData clock, ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) {
            clock.setGameTime(clock.getGameTime() + 1);
            p.tickCount++;
            RevampRuntime.tick(p);
            ExpansionPowers.tick(p);
        }
    }

    // Reads a private menu nonce so the test can answer the menu like the client would.
    private static String nonce(Class<?> type, String name, ServerPlayer p) throws Exception {
        // getDeclaredMethod reaches a private method. Invoking it with a null receiver requires
        // the method to be static and to take only the player.
        Method m = type.getDeclaredMethod(name, ServerPlayer.class);
        m.setAccessible(true);
        return (String) m.invoke(null, p);
    }

    private static JsonObject imitation(ServerPlayer p) throws Exception {
        // Parses imitation/<uuid>.json under the player's storage root again on each call. Checks
        // therefore see what has been persisted, not in-memory state.
        return JsonParser.parseString(Files.readString(RevampStorage.root(p)
                .resolve("imitation/" + p.getUUID() + ".json"))).getAsJsonObject();
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with -Dlotm.smoke=true, because run rewrites
        // overworld blocks and game time.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture required");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Saved so the finally block can rewind the clock after all the step calls.
        long original = clock.getGameTime();
        BlockPos base = new BlockPos(9520, 280, 9520);
        Vec3 at = Vec3.atBottomCenterOf(base);
        // Holds the state of every overwritten cell, in visiting order, so the finally block can
        // write each one back.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        FakePlayer p = player(level), q = player(level);
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Grants use permission to everyone everywhere. It is later switched to deny to test
            // revocation, and the finally block resets it to allow.
            WorldService.setUsePermission((who, pos) -> true);
            // Covers x -8..8, y -1..4 and z -4..15 around base, which is 17 × 6 × 20 = 2040 cells.
            // Each cell must have no block entity because only its BlockState is captured. The
            // layer at y-1 becomes stone and every other cell becomes air; flag 2 sends the change
            // to clients.
            for (BlockPos cell : BlockPos.betweenClosed(
                    base.offset(-8, -1, -4), base.offset(8, 4, 15))) {
                // betweenClosed yields one mutable position that it reuses, so a copy is needed as
                // the map key.
                BlockPos pos = cell.immutable();
                check(level.getBlockEntity(pos) == null, "fixture avoids containers");
                blocks.put(pos, level.getBlockState(pos));
                level.setBlock(pos, (pos.getY() == base.getY() - 1 ? Blocks.STONE : Blocks.AIR)
                        .defaultBlockState(), 2);
            }
            p.snapTo(at);
            // q stands 3 blocks along +x from p; the host is placed 4 blocks along +z.
            q.snapTo(at.add(3, 0, 0));
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            ready(p, "fool", 5);
            ready(q, "fool", 5);

            // host is a "sun" sequence 9 wild beyonder with AI on, half health and an iron sword.
            // The later control checks compare exactly these values.
            var host = ((EntityType<WildBeyonderEntity>) WildBeyonderContent.TYPE.get())
                    .create(level, EntitySpawnReason.EVENT);
            check(host != null, "native host");
            host.configure("sun", 9, 0, false);
            host.setNoAi(false);
            host.setOnGround(true);
            host.snapTo(at.add(0, 0, 4));
            host.setHealth(host.getMaxHealth() * .5F);
            host.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            level.addFreshEntity(host);
            actors.add(host);
            area.ensureVisible();

            check(bind(p, "fool_5_criar_e_comandar_marionete").equals("revamp_fool_marionete"),
                    "old control migrates to persistent marionette");
            aim(p, host);
            // Spirituality is recorded before the cast to prove that the infection charged a cost.
            double before = PlayerService.state(p).spirituality();
            cast(p);
            check(InfectedControl.busy(p), "hotbar starts original-body infection");
            // The caster is turned away before the 60 ticks, so the ownership check passes only if
            // the infection finishes without the caster still facing the host.
            p.setYRot(120);
            step(clock, p, 60);
            var infections = InfectedArchive.get(server);
            var claim = infections.find(host.getUUID());
            check(claim != null && claim.owner().equals(p.getUUID()) && !claim.dead(),
                    "durable original-body ownership");
            check(PlayerService.state(p).spirituality() < before, "infection pays current module cost");

            // q aims at the host p already owns and casts a different fool skill; q must not
            // become busy.
            aim(q, host);
            bind(q, "revamp_fool_fios");
            cast(q);
            check(!InfectedControl.busy(q), "second caster cannot take owned host");

            // Snapshots health, UUID, the weapon instance and spirituality so the checks after
            // control can compare them.
            float hp = host.getHealth();
            UUID identity = host.getUUID();
            var weapon = host.getMainHandItem();
            double hostSp = WildBeyonderPowers.spirituality(host);
            // Casting while sneaking, then sending "select" with the host's UUID string, picks
            // that exact host from the roster.
            p.setShiftKeyDown(true);
            cast(p);
            p.setShiftKeyDown(false);
            InfectedControl.input(p, new InfectedNetwork.Input("select",
                    identity.toString(), 0, 0, 0));
            check(InfectedControl.controlling(p) && InfectedControl.controller(host) == p,
                    "roster controls exact host");
            // The weapon is compared by reference, so the same ItemStack instance must still be in
            // the host's hand.
            check(level.getEntity(identity) == host && host.getMainHandItem() == weapon
                    && host.getHealth() == hp, "control retains body health and equipment");
            check(WildBeyonderPowers.spirituality(host) == hostSp
                    && !InfectedControl.hostSkills(host).isEmpty(), "control retains source budget and skills");
            var from = host.position();
            // This loop is used instead of step so a "move" input is sent before each runtime
            // tick; ExpansionPowers is not ticked here. After 20 ticks the host must have moved
            // more than about 0.32 blocks (distance squared > .1), while p must stay within 0.1
            // blocks of its spot.
            for (int i = 0; i < 20; i++) {
                clock.setGameTime(clock.getGameTime() + 1);
                p.tickCount++;
                InfectedControl.input(p, new InfectedNetwork.Input("move", "", 1, 0, 0));
                RevampRuntime.tick(p);
            }
            check(host.position().distanceToSqr(from) > .1, "real host moves from player controls");
            check(p.position().distanceToSqr(at) < .01, "owner body stays in world");
            // With permission denied, one tick must end control, switch off the host's AI and keep
            // the claim alive and owned by p.
            WorldService.setUsePermission((who, pos) -> false);
            step(clock, p, 1);
            check(!InfectedControl.controlling(p) && host.isNoAi()
                    && infections.find(identity) != null && !infections.find(identity).dead()
                    && infections.find(identity).owner().equals(p.getUUID()),
                    "permission revocation ends control and preserves the owned body in inert standby");
            WorldService.setUsePermission((who, pos) -> true);
            check(infections.find(identity) != null && !infections.find(identity).dead(),
                    "session exit preserves persistent infection");
            // Damage immunity is cleared so the 10000 damage lands. The real death must mark the
            // claim dead; only after that is the entity discarded.
            host.setInvulnerableTime(0);
            host.damageCooldownTime = 0;
            host.hurtServer(level, level.damageSources().generic(), 10000);
            check(infections.find(identity).dead(), "real host death tombstones ownership");
            host.discard();

            ready(p, "mother", 5);
            p.snapTo(at);
            // Three diamonds in slot 4 and health 5 below max act as markers that a transformation
            // must not reset.
            p.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
            p.setHealth(p.getMaxHealth() - 5);
            float health = p.getHealth();
            UUID playerId = p.getUUID();
            bind(p, "revamp_mother_formas");
            cast(p);
            step(clock, p, 13);
            // The check expects a width of 1.4 as a bear after 13 ticks, then 0.6 after casting
            // again with no ticks in between.
            check(RevampBodies.animal(p) && Math.abs(p.getBbWidth() - 1.4) < .01,
                    "bear has actual body dimensions");
            check(p.getUUID().equals(playerId) && p.getHealth() == health
                    && p.getInventory().getItem(4).getCount() == 3,
                    "transformation preserves identity health and items");
            cast(p);
            check(!RevampBodies.animal(p) && Math.abs(p.getBbWidth() - 0.6) < .01,
                    "same bound skill restores normal body");

            ready(p, "white_tower", 6);
            p.snapTo(at);
            check(bind(p, "white_tower_6_r2_reflexo_da_tese")
                    .equals("revamp_white_tower_imitar"), "old thesis maps to current imitation");
            cast(p);
            // With no evidence collected yet, the imitation cast must not confirm any technique.
            check(LearnedImitation.confirmed(p).isEmpty(), "empty archive cannot fabricate learned power");

            var blaze = EntityTypes.BLAZE.create(level, EntitySpawnReason.EVENT);
            blaze.setNoAi(true);
            blaze.snapTo(at.add(0, 0, 5));
            level.addFreshEntity(blaze);
            actors.add(blaze);
            area.ensureVisible();
            // Each round waits 12 ticks, then spawns a fireball at the blaze's eyes moving along
            // -z toward p. Only the first two rounds also hurt p with that fireball, which is why
            // the check expects seen == 3 and received == 2.
            for (int i = 0; i < 3; i++) {
                step(clock, p, 12);
                var fire = new SmallFireball(level, blaze, new Vec3(0, 0, -1));
                fire.setPos(blaze.getEyePosition());
                level.addFreshEntity(fire);
                actors.add(fire);
                if (i < 2) {
                    p.setInvulnerableTime(0);
                    p.damageCooldownTime = 0;
                    check(p.hurtServer(level, level.damageSources().fireball(fire, blaze), 2),
                            "actual source impact provides evidence");
                }
            }
            // Evidence entries are keyed by the source UUID plus "/vanilla_blaze_fireball".
            var proof = imitation(p).getAsJsonObject("evidence")
                    .getAsJsonObject(blaze.getUUID() + "/vanilla_blaze_fireball");
            check(proof.get("seen").getAsInt() == 3 && proof.get("received").getAsInt() == 2,
                    "observation and real impact counted separately");
            aim(p, blaze);
            bind(p, "revamp_white_tower_analisar");
            cast(p);
            // The menu nonce is read reflectively and passed back with the chosen option, as a
            // client reply would. The study then needs 600 ticks before the technique counts as
            // confirmed.
            check(InteractionMenus.select(p, nonce(InteractionMenus.class, "nonce", p),
                    blaze.getUUID() + "/vanilla_blaze_fireball"),
                    "qualified source starts study through native menu");
            step(clock, p, 600);
            check(LearnedImitation.confirmed(p).contains("vanilla_blaze_fireball"),
                    "completed study persists actual source technique");
            // Two sheets of paper and a book are placed in the inventory. Choosing "page" in the
            // imitation menu must produce exactly one stored page.
            p.getInventory().setItem(3, new ItemStack(Items.PAPER, 2));
            p.getInventory().setItem(4, new ItemStack(Items.BOOK));
            bind(p, "revamp_white_tower_imitar");
            cast(p);
            check(InteractionMenus.select(p, nonce(InteractionMenus.class, "nonce", p),
                    blaze.getUUID() + "/vanilla_blaze_fireball"), "native catalogue selects learned source");
            check(InteractionMenus.select(p, nonce(InteractionMenus.class, "nonce", p), "page"),
                    "physical paper becomes single-charge page");
            check(imitation(p).getAsJsonObject("pages").size() == 1, "durable one-page authority");
            // Takes the first inventory stack whose custom data has lotm_imitation_book set to
            // true.
            ItemStack book = ItemStack.EMPTY;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                var stack = p.getInventory().getItem(i);
                if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getBooleanOr("lotm_imitation_book", false)) {
                    book = stack;
                    break;
                }
            }
            check(!book.isEmpty(), "actual imitation book exists");
            p.setItemInHand(InteractionHand.MAIN_HAND, book);
            blaze.discard();
            var enemy = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
            enemy.setNoAi(true);
            // A husk with 100 health and no AI replaces the blaze as the target, so any loss of
            // health can be measured.
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            enemy.setHealth(100);
            enemy.snapTo(at.add(0, 0, 5));
            level.addFreshEntity(enemy);
            actors.add(enemy);
            area.ensureVisible();
            aim(p, enemy);
            // Fires the right-click event handler directly. The page must already be gone from the
            // file before any tick runs.
            LearnedImitation.bookUse(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
            check(imitation(p).getAsJsonObject("pages").isEmpty(), "book consumes durable page before effect");
            // The player turns away and 50 ticks pass; the effect must still damage the husk and
            // set it on fire.
            p.setYRot(100);
            step(clock, p, 50);
            check(enemy.getHealth() < 100 && enemy.isOnFire(), "learned source manifests damage and fire after turning");
            float remaining = enemy.getHealth();
            // After 150 more ticks the book is used again. The 30 ticks that follow must leave the
            // husk's health exactly unchanged.
            step(clock, p, 150);
            aim(p, enemy);
            LearnedImitation.bookUse(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
            step(clock, p, 30);
            check(enemy.getHealth() == remaining, "consumed page cannot repeat or duplicate effect");
            enemy.discard();

            ready(p, "hanged_man", 5);
            p.snapTo(at);
            check(bind(p, "hanged_man_5_devorar_e_pastorear")
                    .equals("revamp_hanged_man_pastoreio"), "old grazing maps to persistent shepherd");
            var npc = ((EntityType<WildBeyonderEntity>) WildBeyonderContent.TYPE.get())
                    .create(level, EntitySpawnReason.EVENT);
            npc.configure("red_priest", 7, 0, false);
            npc.setNoAi(true);
            npc.snapTo(at.add(0, 0, 3));
            level.addFreshEntity(npc);
            actors.add(npc);
            area.ensureVisible();
            // The death event is handed to died first and cancelled only afterwards, before the
            // confirming tick. This order simulates a later listener cancelling the death, and no
            // soul may be stored.
            var cancelled = new LivingDeathEvent(npc, level.damageSources().playerAttack(p));
            ShepherdArts.died(cancelled);
            cancelled.setCanceled(true);
            ShepherdArts.confirmed(new ServerTickEvent.Post(
                    () -> true, server));
            check(ShepherdArchive.get(server).find(npc.getUUID()) == null,
                    "cancelled death cannot mint soul");
            // A real fatal hit follows, and a second confirming tick lets the death count.
            check(npc.hurtServer(level, level.damageSources().playerAttack(p), 10000) && !npc.isAlive(),
                    "native fatal hit");
            ShepherdArts.confirmed(new ServerTickEvent.Post(
                    () -> true, server));
            step(clock, p, 1);
            // The capture cast starts one tick after the death. The player then turns away for 60
            // ticks before the soul is read from the archive.
            cast(p);
            check(ShepherdArts.busy(p), "current hotbar capture begins");
            p.setYRot(100);
            step(clock, p, 60);
            var soul = ShepherdArchive.get(server).find(npc.getUUID());
            check(soul != null && soul.status() == ShepherdArchive.Status.SOUL
                    && !soul.retained().isEmpty(), "persistent soul keeps source techniques");
            check(soul.path().equals("red_priest") && soul.rank() == 7 && soul.physique() != null,
                    "source path sequence and native stats retained");
            check(bind(p, "hanged_man_5_r2_ceia_limitada")
                    .equals("revamp_hanged_man_manifestar"), "old manifestation maps to chosen actual soul");
            // Opens the soul window and sends "physique" with the npc's UUID, using the window
            // nonce read reflectively. After 60 ticks only that source may be active.
            ShepherdArts.open(p);
            ShepherdArts.action(p, new ShepherdNetwork.Action(
                    nonce(ShepherdArts.class, "windowNonce", p), "physique", npc.getUUID().toString(), ""));
            check(ShepherdArts.busy(p), "current soul menu starts physique embodiment");
            step(clock, p, 60);
            check(ShepherdArts.active(p, npc.getUUID()), "only chosen source is active");
            // A cast while physique is active must not make the player busy.
            cast(p);
            check(!ShepherdArts.busy(p), "physique cannot cast techniques simultaneously");
            ShepherdArts.open(p);
            ShepherdArts.action(p, new ShepherdNetwork.Action(
                    nonce(ShepherdArts.class, "windowNonce", p), "rest", "", ""));
            check(!ShepherdArts.active(p, npc.getUUID()), "rest revokes borrowed source");

            // Reached only after every check passes. The report records the check count and fixed
            // true flags for the covered areas, and marks client rendering and connected
            // multiplayer as not covered.
            Path out = Path.of("build-reports/0796/p08-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create()
                    .toJson(Map.of("status", "PASS", "checks", checks,
                            "canonicalHotbarMigration", true, "originalBodyControl", true,
                            "physicalTransformation", true, "evidenceAndPhysicalPage", true,
                            "persistentSourceSouls", true, "clientRendered", false,
                            "connectedMultiplayer", false)));
            return checks;
        } finally {
            // Runs whether the run passed or failed. Runtime state is cleared before entities are
            // discarded and players removed, then the blocks are restored and the clock is rewound
            // to its saved value.
            RevampRuntime.clear(p);
            RevampRuntime.clear(q);
            ExpansionPowers.clear(p.getUUID());
            ExpansionPowers.clear(q.getUUID());
            WorldService.setUsePermission((who, pos) -> true);
            for (Entity actor : actors) actor.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(q, Entity.RemovalReason.DISCARDED);
            for (var row : blocks.entrySet()) {
                level.setBlock(row.getKey(), row.getValue(), 2);
            }
            clock.setGameTime(original);
        }
    }

    private P08Smoke() {}
}
