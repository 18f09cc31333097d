/*
 * Casts one power per pathway (sun, tyrant, white tower, hanged man) and one per Sequence 4
 * module, sending the same network actions the client sends. Every test shares one session and one
 * player. Each sets a rank with the admin command or demigod, then binds a skill id and casts it,
 * mostly through cast, which binds to slot 0 and returns the next tick's output. Tests assert on
 * chat lines, spirituality costs read from the saved state, and mob motion, health and tags.
 * Spawned mobs and placed blocks are removed in finally blocks, and some tests spend extra ticks
 * so combat or rate-limit state doesn't reach the next test.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactAuthority;
import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.artifact.ArtifactSkills;
import br.com.dalnoren.client.BlackKnightScreen;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One power per pathway (sun, tyrant, white tower, hanged man) and one per Sequence 4 module, bound and cast as the client sends it. */
class SunTyrantWhiteTowerHangedManCastTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Arguments are resolved into the translated text, so the expected line carries the same
     * values the server filled in.
     */
    private static String chat(String key, Object... args) { return "[chat] " + Component.translatable(key, args).getString(); }

    /**
     * Read from the saved character state on each call, so a before value and an after value
     * bracket a cast's cost.
     */
    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    /**
     * Always uses slot 0 and runs exactly one tick, so it returns only the messages from the
     * cast's first tick.
     */
    private static List<String> cast(String id) {
        LotmNetwork.sendAction("bind", id, 0);
        LotmNetwork.sendAction("cast", "", 0);
        return session.run("tick");
    }

    /** Sequence 4 is below the admin command's 5..9 range: the test saves the admin state directly. */
    private static void demigod(String pathway) {
        // The command sets the pathway at Sequence 5, then the saved admin state replaces it with
        // Sequence 4.
        session.run("/lotm admin sequence Dev " + pathway + " 5");
        PlayerService.save(session.player(), CharacterState.adminSequence(pathway, 4));
    }

    private static Zombie zombie(BlockPos at) {
        return EntityTypes.ZOMBIE.spawn((ServerLevel) session.player().level(), at, EntitySpawnReason.NATURAL);
    }

    @Test
    void sunHymnSingsASongThatShortensNausea() {
        session.run("/lotm admin sequence Dev sun 9");
        ServerPlayer player = session.player();
        double before = spirituality();
        cast("revamp_sol_hino");
        // The 1e-6 tolerance absorbs floating error in the double spirituality.
        assertEquals(before - 4, spirituality(), 1e-6, "the hymn costs 4");
        List<String> shown = session.run("tick 31");
        // The song line carries phrase 0 and the number 1.
        assertTrue(shown.contains(chat("lotm.liturgy.song", Component.translatable("lotm.liturgy.phrase.0"), 1)), shown.toString());
        // The effect is added after the song and its duration is read at once: 200 less a quarter
        // (50) is 150.
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200));
        assertEquals(150, player.getEffect(MobEffects.NAUSEA).getDuration(), "the song's first phrase takes a quarter off nausea");
        player.removeEffect(MobEffects.NAUSEA);
    }

    @Test
    void dawnSummonFindsNoWeakApparitionInAPlainZombie() {
        session.run("/lotm admin sequence Dev sun 7");
        ServerPlayer player = session.player();
        Zombie zombie = zombie(player.blockPosition().south(4));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            // Bound and cast on slot 1 rather than through cast, and given ten ticks before the
            // check.
            LotmNetwork.sendAction("bind", "sun_7_r2_convocacao_do_amanhecer", 1);
            LotmNetwork.sendAction("cast", "", 1);
            List<String> shown = session.run("tick 10");
            // Matched as the raw line from the client chat, not through a translation key.
            assertTrue(shown.contains("[client chat] Não há aparições fracas visíveis a até doze blocos."), shown.toString());
            // Neither glowing nor the corporeal tag may appear on the zombie.
            assertTrue(!zombie.hasEffect(MobEffects.GLOWING) && !zombie.entityTags().contains("lotm_sun_corporeal"),
                    "an ordinary zombie is left as it was");
        } finally {
            zombie.discard();
        }
    }

    /** The only affliction, a sanguine scar, is gone before the windup ends: the purification is refused, not turned on the caster. */
    @Test
    void solarPurificationOfAScarGoneDuringTheWindupDoesNotHurtTheCaster() throws Exception {
        session.run("/lotm admin sequence Dev sun 7");
        ServerPlayer player = session.player();
        player.setHealth(player.getMaxHealth());
        // Looking straight up keeps any mob out of the cast's aim, leaving the scar as the only
        // thing to purify.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition().add(0, 10, 0));
        // Reflection builds the nested Scar with its (ServerPlayer, long) constructor and reaches
        // the static SCARS map, so the player can be marked with no sanguine cast.
        var scar = Class.forName("br.com.dalnoren.revamp.SanguineArts$Scar").getDeclaredConstructor(ServerPlayer.class, long.class);
        scar.setAccessible(true);
        var scars = SanguineArts.class.getDeclaredField("SCARS");
        scars.setAccessible(true);
        @SuppressWarnings("unchecked") var marks = (java.util.Map<Object, Object>) scars.get(null);
        // The long argument is 200 ticks past the player's current time.
        marks.put(player, scar.newInstance(player, RevampSupport.now(player) + 200));
        try {
            cast("revamp_sol_purificacao");
            // Being busy shows the windup started, so the scar counted as something to purify.
            assertTrue(SolarArts.busy(player), "the scar is a ground to purify");
            // The scar is purged during the windup, before the 25 ticks that finish it.
            SanguineArts.purge(player, 7);
            float health = player.getHealth();
            List<String> shown = session.run("tick 25");
            assertEquals(health, player.getHealth(), "the caster is not hurt by their own purification");
            assertTrue(shown.contains(chat("lotm.solar.changed")), shown.toString());
        } finally {
            // The map is static and outlives the test, so the entry must be removed by hand.
            marks.remove(player);
            player.setHealth(player.getMaxHealth());
            session.run("tick 201"); // a hurt caster is in combat for ten seconds, which would lock the other tests' bindings
        }
    }

    /** Five hundred blessings are more text than one saved NBT string holds (65535 bytes): the ledger still saves and reads back. */
    @Test
    void solarLedgerOfFiveHundredBlessingsIsSavedAndReadBack() throws Exception {
        ServerPlayer player = session.player();
        SolarLedger ledger = SolarLedger.get((ServerLevel) player.level());
        List<UUID> made = new ArrayList<>();
        try {
            // Every blessing gets its own UUID. The UUIDs are kept so that exactly these can be
            // removed from the shared ledger afterwards.
            for (int i = 0; i < 500; i++) made.add(ledger.create(player.getUUID(), "minecraft:iron_sword", "weapon", RevampSupport.now(player)));
            CompoundTag root = new CompoundTag();
            // The ledger is encoded with its codec, written as binary NBT and read back, then
            // decoded and compared whole.
            root.put("data", SolarLedger.TYPE.codec().encodeStart(NbtOps.INSTANCE, ledger).getOrThrow());
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            NbtIo.write(root, new DataOutputStream(saved));
            Tag data = NbtIo.read(new DataInputStream(new ByteArrayInputStream(saved.toByteArray()))).get("data");
            assertEquals(ledger.blessings, SolarLedger.TYPE.codec().parse(NbtOps.INSTANCE, data).getOrThrow().blessings);
            SolarLedger.Blessing one = ledger.blessings.get(made.getFirst());
            // Builds the single-string JSON form of a one-blessing ledger, with the blessing
            // serialised by Gson, to check that the codec still parses it.
            String old = "{\"blessings\":{\"" + made.getFirst() + "\":" + new com.google.gson.Gson().toJson(one) + "}}";
            assertEquals(one, SolarLedger.TYPE.codec().parse(NbtOps.INSTANCE, StringTag.valueOf(old)).getOrThrow().blessings.get(made.getFirst()),
                    "a ledger saved as one string still reads");
        } finally {
            made.forEach(ledger.blessings::remove);
        }
    }

    @Test
    void tyrantDeckHookCatchesTheZombieAndPullsItIn() {
        session.run("/lotm admin sequence Dev tyrant 9");
        ServerPlayer player = session.player();
        // An empty main hand is set before the cast.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Zombie zombie = zombie(player.blockPosition().south(5));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            // The first cast throws the hook, and six ticks later it must report that it attached.
            assertTrue(cast("revamp_tirano_conves").contains(chat("lotm.deck.rescue_cast")));
            List<String> shown = session.run("tick 6");
            assertTrue(shown.contains(chat("lotm.deck.attached")), shown.toString());
            double before = spirituality();
            // A second cast with the hook attached is the pull, sent without binding again.
            LotmNetwork.sendAction("cast", "", 0);
            assertTrue(session.run("tick").contains(chat("lotm.deck.pulled")));
            // The zombie stands south, at larger z, so a pull toward the player is negative z
            // motion, faster than 0.3 per tick.
            assertTrue(zombie.getDeltaMovement().z < -0.3, "the zombie is pulled toward the player: " + zombie.getDeltaMovement());
            assertEquals(before - 3, spirituality(), 1e-6, "a hook pull costs 3");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void whiteTowerDebatePresentsEvidenceToAMerchant() {
        session.run("/lotm admin sequence Dev white_tower 8");
        ServerPlayer player = session.player();
        Zombie zombie = zombie(player.blockPosition().east(3));
        // A zombie three blocks east holds the iron sword that serves as evidence.
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Villager villager = EntityTypes.VILLAGER.spawn((ServerLevel) player.level(), player.blockPosition().south(3), EntitySpawnReason.NATURAL);
        // One offer buys an iron sword for an emerald: 12 uses, 1 experience, price multiplier
        // 0.05.
        villager.setOffers(new MerchantOffers(List.of(new MerchantOffer(new ItemCost(Items.IRON_SWORD), new ItemStack(Items.EMERALD), 12, 1, 0.05F))));
        try {
            // Twenty ticks pass with the armed zombie nearby before the player picks up a sword
            // and faces the villager.
            session.run("tick 20");
            ItemStack sample = new ItemStack(Items.IRON_SWORD);
            player.setItemInHand(InteractionHand.MAIN_HAND, sample);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, villager.getEyePosition());
            List<String> shown = cast("revamp_white_tower_debate");
            // The response names the villager and the sword, with the numbers 1 and 0.
            assertTrue(shown.contains(chat("lotm.investigate.response", villager.getDisplayName(), sample.getHoverName(), 1, 0)),
                    "the merchant buys the seen sword in one offer: " + shown);
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            zombie.discard();
            villager.discard();
        }
    }

    @Test
    void hangedManSupplicationAtTheAltarRaisesAWard() {
        session.run("/lotm admin sequence Dev hanged_man 9");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        BlockPos altar = player.blockPosition().south(2);
        // The altar is placed two blocks south and the player faces its centre.
        level.setBlockAndUpdate(altar, LotmMod.ALTAR.get().defaultBlockState());
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(altar));
        try {
            double before = spirituality();
            List<String> shown = cast("revamp_hanged_man_suplica");
            // The cast's first tick shows the prayer in mode 0 with the number 1.
            assertTrue(shown.contains(chat("lotm.whisper.praying", Component.translatable("lotm.whisper.prayer.mode.0"), 1)), shown.toString());
            // After 101 more ticks the ward must be up and the cost of 4 paid.
            shown = session.run("tick 101");
            assertTrue(shown.contains(chat("lotm.whisper.ward")), shown.toString());
            assertEquals(before - 4, spirituality(), 1e-6, "the ward prayer costs 4");
        } finally {
            level.setBlockAndUpdate(altar, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void hangedManMentalGuardKeepsTheSecretSenseClosedForTenSeconds() {
        session.run("/lotm admin sequence Dev hanged_man 8");
        ServerPlayer player = session.player();
        // One tick lets the Sequence 8 secret sense open before it is checked.
        session.run("tick");
        assertTrue(WhisperArts.sustained(player), "the secret sense is open");
        cast("revamp_hanged_man_fechar");
        session.run("tick 20");
        assertFalse(WhisperArts.sustained(player), "the guard keeps it closed");
        // Counting the cast's own tick, 1 + 20 + 180 = 201 ticks pass, just over ten seconds at 20
        // ticks a second.
        session.run("tick 180");
        assertTrue(WhisperArts.sustained(player), "and it opens again after ten seconds");
    }

    @Test
    void cataclysmHurricaneEyeFormsOnTheGroundAndDrawsTheZombieUp() {
        demigod("tyrant");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        // The eye's centre is eight blocks south, one block below the player's feet. A 7 × 7 stone
        // pad around it gives the ground the eye forms on.
        BlockPos centre = player.blockPosition().below().south(8);
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-3, 0, -3), centre.offset(3, 0, 3))) level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        Zombie zombie = zombie(centre.above().east(2));
        // The player aims 0.5 above the centre block's midpoint, which is its top face.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(centre).add(0, 0.5, 0));
        try {
            // Cast just after the once-a-second regeneration: the 30-tick channel blocks the next one, the read comes before the one after.
            while (player.tickCount % 20 != 0) session.run("tick");
            double max = PlayerService.state(player).maxSpirituality(), before = spirituality();
            cast("tyrant_4_hurricane_eye");
            session.run("tick 31");
            // The cost scales with the maximum: with a maximum of 200 the value must fall by at
            // least 36.
            assertTrue(spirituality() <= before - max * .18 + 1e-6, "the eye takes 18% of spirituality: " + before + " -> " + spirituality());
            double y = zombie.getY();
            session.run("tick 5");
            // Either a higher position or upward motion within five ticks counts as a lift.
            assertTrue(zombie.getY() > y || zombie.getDeltaMovement().y > 0, "the eye lifts the zombie: " + zombie.position());
        } finally {
            zombie.discard();
            for (BlockPos at : BlockPos.betweenClosed(centre.offset(-3, 0, -3), centre.offset(3, 0, 3))) level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        }
    }

    /** A Tyrant 4 left on the song against artifacts and given the rank again: the mode key turns the song on to its first mode. */
    @Test
    void tyrantSongModeKeyGoesOnFromTheArtifactSongAfterTheRankIsGivenAgain() {
        session.run("tick 20"); // keys pressed a second apart from other tests' fall in their own window of the action rate limit
        demigod("tyrant");
        LotmNetwork.sendAction("bind", "revamp_tirano_canto", 0);
        String artifactSong = chat("lotm.sea.song_mode", Component.translatable("lotm.sea.song.2"));
        boolean artifact = false;
        // The mode key is pressed up to three times, stopping once the song against artifacts is
        // announced.
        for (int press = 0; press < 3 && !artifact; press++) {
            LotmNetwork.sendAction("magician_aux", "", 0);
            artifact = session.run("tick").contains(artifactSong);
        }
        assertTrue(artifact, "three presses at most reach the song against artifacts");
        // Giving the rank again and binding anew; a single press must then show mode 0.
        demigod("tyrant");
        LotmNetwork.sendAction("bind", "revamp_tirano_canto", 0);
        LotmNetwork.sendAction("magician_aux", "", 0);
        List<String> shown = session.run("tick");
        assertTrue(shown.contains(chat("lotm.sea.song_mode", Component.translatable("lotm.sea.song.0"))), shown.toString());
        // Trailing ticks keep this test's key presses apart from the next test's.
        session.run("tick 20");
    }

    /** The sea song's mode key, pressed twice, selects a Tyrant 4's third mode, the song against artifacts. */
    @Test
    void tyrantSongHeldTwoSecondsDisruptsTheArtifactInTheZombiesHand() throws Exception {
        demigod("tyrant");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        Zombie zombie = zombie(player.blockPosition().south(5));
        zombie.setNoAi(true);
        // The artifact's spell is the first skill that sun Sequence 5 owns, and its sequence comes
        // from that spell.
        String spell = ArtifactSkills.own("sun", 5).getFirst().id();
        ArtifactData identity = new ArtifactData(UUID.randomUUID(), ArtifactSkills.sequence(spell), spell, "minecraft:clock", player.getUUID(), "paragon_shop", "");
        // The clock is minted with the authority for this identity and placed in the zombie's
        // hand. With AI off the zombie keeps still and stays in the line of sight.
        zombie.setItemSlot(EquipmentSlot.MAINHAND, ArtifactAuthority.mint(level, identity, new ItemStack(Items.CLOCK)));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            LotmNetwork.sendAction("bind", "revamp_tirano_canto", 0);
            LotmNetwork.sendAction("magician_aux", "", 0); // the mode key: the ocean song, then the song against artifacts
            LotmNetwork.sendAction("magician_aux", "", 0);
            session.run("tick");
            List<String> shown = new ArrayList<>(cast("revamp_tirano_canto"));
            // Four holds with ten ticks after each: 40 ticks, the two seconds in the test name.
            // Messages from every tick are collected.
            for (int i = 0; i < 4; i++) {
                LotmNetwork.sendAction("revamp_hold", "", 0); // the held skill key, as the client sends it every 10 ticks
                shown.addAll(session.run("tick 10"));
            }
            assertTrue(shown.contains(chat("lotm.cataclysm.artifact_disrupted")), shown.toString());
            // At least 79 ticks of the 80 remain, allowing one tick to pass before the read.
            assertTrue(ArtifactAuthority.remaining(level, identity, RevampSupport.now(player)) >= 79, "the artifact is held back 80 ticks");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void prophecyChargeLetsTheProphetEvadeAZombieStrike() {
        demigod("white_tower");
        ServerPlayer player = session.player();
        cast("white_tower_4_prophecy");
        // The prophecy charge gets 320 ticks before the zombie is spawned next to the player.
        session.run("tick 320");
        Zombie zombie = zombie(player.blockPosition().south(1));
        try {
            float health = player.getHealth();
            // The zombie strikes at once, through doHurtTarget.
            zombie.doHurtTarget((ServerLevel) player.level(), player);
            assertEquals(health, player.getHealth(), "a foreseen strike is evaded");
        } finally {
            zombie.discard();
            // The same 201-tick wait as the purification test, after a strike on the player.
            session.run("tick 201");
        }
    }

    @Test
    void corruptedShadowBindHoldsTheZombieInPlace() {
        demigod("hanged_man");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        BlockPos floor = player.blockPosition().below().south(4);
        // The bind needs a shadow, so the zombie stands on a stone block four blocks south and is
        // marked as on the ground.
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Zombie zombie = zombie(floor.above());
        zombie.setOnGround(true);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            double before = spirituality();
            cast("hanged_man_4_corrupted_shadows");
            session.run("tick");
            BlackKnightScreen screen = assertInstanceOf(BlackKnightScreen.class, session.client().gui.screen(), "the shadows window opens");
            String bind = Component.translatable("lotm.blackknight.bind").getString();
            // Unlike press, this matches the translated bind text exactly.
            AbstractWidget button = screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                    .filter(w -> w.getMessage().getString().equals(bind)).findFirst().orElseThrow();
            assertTrue(button.active, "the zombie on stone has a shadow to bind");
            MouseHandler mouse = session.client().mouseHandler;
            // Clicks two pixels inside the button, a left press then release, as press does.
            mouse.onMove(button.getX() + 2, button.getY() + 2);
            mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
            mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
            session.run("tick");
            assertEquals(before - 30, spirituality(), 1e-6, "the bind costs 30");
            Vec3 anchor = zombie.position();
            // The zombie is moved 1.5 blocks east, and one tick later it must be back at exactly
            // the anchored position.
            zombie.setPos(anchor.add(1.5, 0, 0));
            session.run("tick");
            assertEquals(anchor, zombie.position(), "the shadow pulls the zombie back");
        } finally {
            zombie.discard();
            level.setBlockAndUpdate(floor, Blocks.AIR.defaultBlockState());
        }
    }

    /** Two infections of one zombie, a parasitism then time worms (integrity 4): the worms that severed the first leave the second its four hits. */
    @Test
    void prophetWormsGiveAReinfectedTimeParasiteItsFullIntegrity() throws Exception {
        demigod("white_tower");
        ServerPlayer player = session.player();
        ProphetState s = ProphetArts.state(player);
        // The saved prophet state learns worms, adds the time fragment and selects worms, so the
        // grimoire cast fires worms.
        s.learned.add("worms"); s.fragments.add("time"); s.selectedSpell = "worms";
        ProphetArts.save(player, s);
        Zombie zombie = zombie(player.blockPosition().south(5));
        zombie.setNoAi(true);
        zombie.getPersistentData().putInt("lotm_fragment_owner_rank", 4); // what an Error 4 owner's infection records
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        // Infections are claimed straight into the archive under a random owner, with no infecting
        // cast.
        InfectedArchive archive = InfectedArchive.get(session.server());
        UUID owner = UUID.randomUUID();
        String dimension = player.level().dimension().identifier().toString();
        try {
            // The first claim is a parasitism, and one worms hit must leave its record dead.
            archive.claim(zombie.getUUID(), owner, "zombie", "error", 4, dimension, "error_4_parasitism", false, player.level().getGameTime(), 100);
            cast("white_tower_4_astral_grimoire");
            session.run("tick 31");
            assertTrue(archive.find(zombie.getUUID()).dead(), "one worms hit severs the parasitism");
            session.run("tick 700"); // the worms cooldown
            // The same zombie is claimed again, now as time worms.
            archive.claim(zombie.getUUID(), owner, "zombie", "error", 4, dimension, "error_4_time_worms", false, player.level().getGameTime(), 100);
            cast("white_tower_4_astral_grimoire");
            session.run("tick 31");
            // The worms cooldown running again shows that the second cast hit.
            assertTrue(ProphetGrimoire.remaining(player, "worms") > 0, "the worms struck again");
            assertFalse(archive.find(zombie.getUUID()).dead(), "the time worms keep three of their four integrity");
        } finally {
            zombie.discard();
        }
    }
}
