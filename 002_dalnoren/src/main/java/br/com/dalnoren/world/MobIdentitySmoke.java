/*
 * Runs an in-server smoke test of the custom mob types from MobContent. It checks that each type
 * keeps its registry id, attributes, persistent data, classification and bundled texture across a
 * save and reload. It then checks that breeding, milking and food pickup are refused, and that
 * lightning converts a vanilla villager but leaves a tutor untouched. run is the entry point: it
 * resets and returns the static checks counter and throws on the first failed check. During the
 * lightning phase the class is registered on the NeoForge event bus so the two static listeners
 * fill shared static collections, and a finally block unregisters it and clears that state.
 */
package br.com.dalnoren.world;

import com.mojang.authlib.GameProfile;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

/** Integration smoke for unique mob identities. */
public final class MobIdentitySmoke {
    /**
     * Stores the conversion outcome keyed by the source entity's UUID. It compares by reference,
     * so only the two lightning fixtures are recorded and other conversions elsewhere on the
     * server are ignored.
     */
    @SubscribeEvent
    public static void conversion(LivingConversionEvent.Post event) {
        if (event.getEntity() == thunderControl || event.getEntity() == thunderTutor) {
            CONVERSIONS.put(event.getEntity().getUUID(), event.getOutcome());
        }
    }

    /**
     * Records every entity that joins the control villager's level while thunderControl is set,
     * including the fixtures themselves. The Witch check uses it to prove the conversion outcome
     * really entered the level.
     */
    @SubscribeEvent
    public static void thunderJoin(EntityJoinLevelEvent event) {
        if (thunderControl != null && event.getLevel() == thunderControl.level()) THUNDER_JOINS.add(event.getEntity().getUUID());
    }

    /**
     * Counts the check before testing it, so run's result is the number of require calls reached,
     * and the first false value aborts the whole smoke with its label.
     */
    private static void require(boolean value, String label) {
        checks++;
        if (!value) throw new IllegalStateException("Mob identity smoke: " + label);
    }

    /**
     * Refuses to run unless the system property lotm.smoke is "true" (case-insensitive), then
     * resets the counter so repeated runs each return their own total.
     */
    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        ServerLevel level = server.overworld();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmMobIdentity"));
        // The arrays below are parallel to this list and are read by the same index, so order and
        // length must match. For example, index 2 expects lotm:fog_treant, a 512x512 texture and
        // 40 max health.
        List<EntityType<? extends PathfinderMob>> types = List.of(
                MobContent.LAVOS.get(), MobContent.HORNACIS.get(), MobContent.FOG_TREANT.get(),
                MobContent.DARK_PATTERN_PANTHER.get(), MobContent.TUTOR.get());
        String[] ids = {"lavos_squid", "hornacis_goat", "fog_treant", "dark_pattern_panther", "pathway_tutor"};
        String[] skins = {"lavos", "hornacis", "fog_treant", "dark_pattern_panther", "tutor"};
        int[] width = {256, 256, 512, 256, 256};
        int[] height = {128, 256, 512, 128, 256};
        float[] health = {24f, 40f, 40f, 32f, 20f};
        for (int i = 0; i < types.size(); i++) {
            EntityType<? extends PathfinderMob> type = types.get(i);
            Mob actor = type.create(level, EntitySpawnReason.EVENT);
            require(actor != null, "factory " + ids[i]);
            require(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString().equals("lotm:" + ids[i]),
                    "dedicated registry identity " + ids[i]);
            require(type.getDefaultLootTable().isEmpty(), "no inherited vanilla loot " + ids[i]);
            require(actor.getMaxHealth() == health[i], "attributes " + ids[i]);
            // Health is set 3 below the maximum so the reload check proves health is persisted
            // rather than reset, e.g. Lavos 24 becomes 21.
            actor.setHealth(health[i] - 3f);
            actor.setPersistenceRequired();
            actor.getPersistentData().putString("lotm_expedition_owner", player.getUUID().toString());
            actor.getPersistentData().putInt("lotm_expedition_generation", 2);
            actor.getPersistentData().putInt("lotm_contain_steps", 2);
            actor.getPersistentData().putString("lotm_reserved_output", "fixture");
            // The discarding reporter drops serialization problems silently, so failures show only
            // through save's boolean result and the id check.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            require(actor.save(out), "full entity save " + ids[i]);
            CompoundTag nbt = out.buildResult();
            require(nbt.getStringOr("id", "").equals("lotm:" + ids[i]), "save keeps custom entity identifier " + ids[i]);
            ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), nbt);
            // Resolves the type from the saved "id" field; if it cannot be resolved, orElseThrow
            // fails the run without going through require.
            EntityType<?> restoredType = EntityType.by(in).orElseThrow();
            require(restoredType == type, "registry resolves persisted type " + ids[i]);
            Mob restored = (Mob) restoredType.create(level, EntitySpawnReason.EVENT);
            require(restored != null, "reload factory " + ids[i]);
            // Loads into a fresh instance from the same input, so UUID, health and persistent data
            // must all come from the saved tag.
            restored.load(in);
            require(restored.getType() == type && restored.getClass() == actor.getClass(),
                    "reload keeps subclass " + ids[i]);
            require(restored.getUUID().equals(actor.getUUID()) && restored.getHealth() == health[i] - 3f,
                    "reload keeps identity and health " + ids[i]);
            CompoundTag tag = restored.getPersistentData();
            require(tag.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())
                            && tag.getIntOr("lotm_expedition_generation", 0) == 2
                            && tag.getIntOr("lotm_contain_steps", 0) == 2
                            && tag.getStringOr("lotm_reserved_output", "").equals("fixture"),
                    "reload keeps containment and claim ownership " + ids[i]);
            // Type-specific checks by index: 0 is Lavos, 1 is Hornacis, and 2 and 3 are the
            // Magician specimens.
            if (i == 0) {
                require(WorldService.isLavos(restored), "Lavos classification survives reload");
                require(restored.typeHolder().is(EntityTypeTags.AQUATIC), "Lavos remains aquatic for aura classification");
                require(restored.typeHolder().is(EntityTypeTags.CAN_BREATHE_UNDER_WATER), "Lavos retains underwater breathing tag");
            }
            if (i == 1) require(WorldService.isHornacis(restored), "Hornacis classification survives reload");
            if (i == 2 || i == 3) {
                require(MagicianEncounters.isSpecimen(restored), "Magician specimen classification survives reload");
                require(restored.typeHolder().is(EntityTypeTags.FALL_DAMAGE_IMMUNE),
                        "custom identity retains base fall immunity " + ids[i]);
                // A real twelve-block fall must leave health unchanged.
                float beforeFall = restored.getHealth();
                // Passes only if causeFallDamage reports no damage and health is also unchanged
                // after a 12-block fall with multiplier 1.
                require(!restored.causeFallDamage(12d, 1f, restored.damageSources().fall())
                                && restored.getHealth() == beforeFall,
                        "actual twelve-block fall preserves health " + ids[i]);
            }
            // Try-with-resources closes the stream; a missing resource yields null and fails the
            // require before ImageIO reads it.
            try (InputStream stream = MobIdentitySmoke.class
                    .getResourceAsStream("/assets/lotm/textures/entity/" + skins[i] + ".png")) {
                require(stream != null, "bundled original skin " + skins[i]);
                BufferedImage image = ImageIO.read(stream);
                require(image != null && image.getWidth() == width[i] && image.getHeight() == height[i],
                        "native UV integer resolution " + skins[i]);
                boolean colored = false;
                boolean empty = false;
                // Scans every pixel: colored needs alpha 0xff with non-zero RGB, and empty needs
                // alpha 0. For example, 0xFF000000 (opaque black) sets neither flag, while
                // 0x00FFFFFF sets empty.
                for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    colored |= (argb >>> 24) == 0xff && (argb & 0xffffff) != 0;
                    empty |= (argb >>> 24) == 0;
                }
                require(colored && empty, "opaque painted islands and unused alpha " + skins[i]);
            }
            // Both the original and the restored instance are discarded before the next type is
            // tested.
            actor.discard();
            restored.discard();
        }
        // These fresh instances are not added to the level; only their methods are exercised.
        MobContent.Hornacis goat = MobContent.HORNACIS.get().create(level, EntitySpawnReason.EVENT);
        MobContent.DarkPatternPanther cat = MobContent.DARK_PATTERN_PANTHER.get().create(level, EntitySpawnReason.EVENT);
        MobContent.Tutor tutor = MobContent.TUTOR.get().create(level, EntitySpawnReason.EVENT);
        require(!goat.isFood(new ItemStack(Items.WHEAT)) && !cat.isFood(new ItemStack(Items.COD)),
                "specimens reject vanilla breeding food");
        require(goat.getBreedOffspring(level, goat) == null && cat.getBreedOffspring(level, cat) == null
                        && !tutor.canBreed(),
                "no ordinary animal or villager breeding farm");
        // An empty bucket in the fake player's main hand must still be a bucket afterwards and the
        // interaction must return PASS, which shows no milk was given.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        require(goat.mobInteract(player, InteractionHand.MAIN_HAND) == InteractionResult.PASS
                        && player.getMainHandItem().is(Items.BUCKET),
                "Hornacis does not become unlimited milk source");
        require(!goat.dropHorn(), "Hornacis does not drop ordinary goat horns outside receipt flow");
        require(!tutor.wantsToPickUp(level, new ItemStack(Items.BREAD)),
                "service tutor cannot consume dropped food");
        goat.discard();
        cat.discard();
        tutor.discard();
        // The lightning checks add to the same counter before the total is returned.
        lightning(server);
        return checks;
    }

    private static void lightning(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Uses a fixed position far from spawn, and loads the chunk first so addFreshEntity can
        // place entities there.
        BlockPos pos = new BlockPos(2512, 300, 2512);
        level.getChunk(pos);
        Villager control = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        MobContent.Tutor tutor = MobContent.TUTOR.get().create(level, EntitySpawnReason.EVENT);
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        // The fields are set before the listeners are registered, so the listeners filter on these
        // instances from the first event onward.
        thunderControl = control;
        thunderTutor = tutor;
        CONVERSIONS.clear();
        THUNDER_JOINS.clear();
        // Registering the class subscribes its static @SubscribeEvent methods; the finally block
        // always unregisters them.
        NeoForge.EVENT_BUS.register(MobIdentitySmoke.class);
        try {
            // The vanilla villager-to-Witch conversion is expected only on non-peaceful
            // difficulty, so the control check would be meaningless on peaceful.
            require(level.getDifficulty() != Difficulty.PEACEFUL,
                    "lightning control needs ordinary non-peaceful fixture");
            require(control != null && tutor != null && bolt != null,
                    "real lightning conversion fixture types");
            control.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
            // Invulnerability and disabled AI make the control a stricter case: the conversion
            // must still remove the source.
            control.setPermanentlyInvulnerable(true);
            control.setNoAi(true);
            require(level.addFreshEntity(control), "vanilla invulnerable control added");
            // The conversion event is read straight after thunderHit returns, so this relies on
            // the outcome being recorded during that call.
            control.thunderHit(level, bolt);
            LivingEntity converted = CONVERSIONS.get(control.getUUID());
            require(control.isRemoved(), "successful vanilla conversion removes invulnerable source");
            require(converted != null && converted.getType() == EntityTypes.WITCH && !converted.isRemoved()
                            && THUNDER_JOINS.contains(converted.getUUID()),
                    "actual Witch conversion outcome joins level despite source invulnerability");
            tutor.snapTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
            tutor.setPermanentlyInvulnerable(true);
            tutor.getPersistentData().putBoolean("lotm_tutor", true);
            tutor.getPersistentData().putString("lotm_branch", "lightning-fixture");
            require(level.addFreshEntity(tutor), "service tutor added");
            UUID id = tutor.getUUID();
            float health = tutor.getHealth();
            // Snapshots the conversion count so that any conversion caused by the tutor's strike
            // would show as a change.
            int conversions = CONVERSIONS.size();
            tutor.thunderHit(level, bolt);
            require(tutor.isAlive() && !tutor.isRemoved() && tutor.getUUID().equals(id)
                            && tutor.getType() == MobContent.TUTOR.get()
                            && tutor.getHealth() == health,
                    "tutor retains identity and health after actual thunder handler");
            require(WorldService.isTutor(tutor) && WorldService.branchId(tutor).equals("lightning-fixture")
                            && CONVERSIONS.size() == conversions && !CONVERSIONS.containsKey(tutor.getUUID()),
                    "branch service remains and no tutor conversion occurs");
        } finally {
            // Cleanup runs even when a check throws: fixtures and any recorded conversion outcomes
            // are discarded and the shared state is reset.
            NeoForge.EVENT_BUS.unregister(MobIdentitySmoke.class);
            if (control != null) control.discard();
            if (tutor != null) tutor.discard();
            if (bolt != null) bolt.discard();
            for (LivingEntity e : CONVERSIONS.values()) e.discard();
            CONVERSIONS.clear();
            THUNDER_JOINS.clear();
            thunderControl = null;
            thunderTutor = null;
        }
    }

    /**
     * Number of require calls in the current run, returned by run.
     */
    private static int checks;
    private static LivingEntity thunderControl;
    private static LivingEntity thunderTutor;
    /**
     * Conversion outcomes keyed by source UUID, filled only by the conversion listener.
     */
    private static final Map<UUID, LivingEntity> CONVERSIONS = new HashMap<>();
    /**
     * UUIDs of entities seen joining the fixture level during the lightning phase.
     */
    private static final Set<UUID> THUNDER_JOINS = new HashSet<>();

    private MobIdentitySmoke() {}
}
