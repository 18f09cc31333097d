/*
 * Builds and drives a scripted test arena for the darkness sequence 4 arts, and runs only when a
 * system property is set and the game directory matches one fixed path. scene takes an action name
 * from the caller and dispatches on it: "setup" resets the player and the arena, and later actions
 * cast, open or clear single arts. The "mp_" actions position a second player and check remote
 * damage. The static fields carry state from one action to a later one, so the actions assume an
 * order: "hair" before "wolf", and "mp_position" before "mp_verify".
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.FMLPaths;

/** Isolated real-client preparation only; disabled without the property and clean-game path. */
public final class NightwatcherAuditScene {
    /**
     * Husk spawned by the "hair" action as a target, and discarded and nulled by "wolf".
     */
    private static LivingEntity subject;
    /**
     * Random id claimed in the guest archive by the "spirit" action and passed on as a string to
     * SoulHosting.
     */
    private static UUID spirit;
    /**
     * Last player passed to scene, read by holding(); it stays null until scene has run once.
     */
    private static ServerPlayer host;
    /**
     * Health of the other player recorded by "mp_position", which "mp_verify" compares against to
     * detect a hit.
     */
    private static float peerHealth;

    /**
     * Both checks must pass: the boolean system property must be true, and the absolute,
     * normalized game directory must equal the fixed path.
     */
    public static boolean enabled() {
        return Boolean.getBoolean("lotm.nightwatcherAudit") && FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-nightwatcher-s4/client").toAbsolutePath().normalize());
    }

    /**
     * Action names that match no branch do nothing, but host is still updated before the dispatch.
     */
    public static void scene(ServerPlayer p, String action) throws Exception {
        if (!enabled()) throw new IllegalStateException("isolated_audit_only");
        host = p;
        if (action.equals("setup")) {
            p.level().getServer().getCommands().performPrefixedCommand(p.level().getServer().createCommandSourceStack(), "time set noon");
            RevampRuntime.clear(p);
            // Discards every non-player entity in the box from -32 to 32 on x and z and from 90 to
            // 120 on y, so leftovers from earlier runs are gone.
            for (var old : p.level().getEntities((net.minecraft.world.entity.Entity) null, new net.minecraft.world.phys.AABB(-32, 90, -32, 32, 120, 32))) if (!(old instanceof ServerPlayer)) old.discard();
            p.getPersistentData().remove("lotm_control_death_pending"); p.getPersistentData().remove("lotm_night_hair_ready"); p.getPersistentData().remove("lotm_night_veil_ready"); p.removeAllEffects(); p.getFoodData().setFoodLevel(20); p.deathTime = 0; p.closeContainer(); p.setGameMode(GameType.SURVIVAL);
            PlayerService.save(p, CharacterState.adminSequence("darkness", 4)); OccultService.save(p, new OccultState()); SequenceAttributes.reconcile(p, PlayerService.state(p)); p.setHealth(p.getMaxHealth());
            // Rebuilds x and z from -28 to 28: y 98 becomes stone, y 99 grass, and y 100 to 108
            // air. Flag 2 sends each change to clients without neighbor updates, and the chunk is
            // loaded before each write.
            for (var at : BlockPos.betweenClosed(new BlockPos(-28, 98, -28), new BlockPos(28, 108, 28))) { p.level().getChunkAt(at); p.level().setBlock(at, at.getY() < 100 ? (at.getY() == 99 ? net.minecraft.world.level.block.Blocks.GRASS_BLOCK : net.minecraft.world.level.block.Blocks.STONE).defaultBlockState() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2); }
            // Nine by nine grid of sea lanterns, six blocks apart from -24 to 24, replacing grass
            // at y 99 (81 blocks).
            for (int x = -24; x <= 24; x += 6) for (int z = -24; z <= 24; z += 6) p.level().setBlock(new BlockPos(x, 99, z), net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState(), 2);
            p.teleportTo(p.level(), .5, 100, .5, Set.of(), 0, 0, false); p.getInventory().clearContent(); p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET)); p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            // Binds the three tested arts to positions 0,0 through 0,2, then saves and syncs so
            // the client sees them.
            CharacterState c = PlayerService.state(p); c.bind(0,0,"darkness_4_night_domain"); c.bind(0,1,"darkness_4_night_manifestations"); c.bind(0,2,"darkness_4_incomplete_wolf"); PlayerService.save(p, c); PlayerService.sync(p, "");
        } else if (action.equals("domain")) NightwatcherArts.cast(p, "darkness_4_night_domain");
        else if (action.equals("menu")) NightwatcherArts.open(p, "domain");
        else if (action.equals("hair")) {
            subject = (LivingEntity) net.minecraft.world.entity.EntityTypes.HUSK.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.EVENT);
            // A husk with no AI and 100 health stands five blocks along +z, in front of a player
            // whose yaw is reset to 0.
            subject.setPos(.5, 100, 5.5); ((net.minecraft.world.entity.Mob) subject).setNoAi(true); subject.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100); subject.setHealth(100); p.level().addFreshEntity(subject);
            p.setYRot(0); p.setXRot(0); NightBindings.mode(p, 0); NightBindings.cast(p);
        } else if (action.equals("veil")) NightBindings.veil(p, p, false);
        else if (action.equals("wolf")) { NightBindings.clear(p); if (subject != null) { subject.discard(); subject = null; } p.setYRot(0); p.setXRot(0); NightWolf.cast(p); }
        else if (action.equals("howl")) NightWolf.howl(p);
        else if (action.equals("claw")) NightWolf.claw(p);
        else if (action.equals("revert")) NightWolf.clear(p);
        else if (action.equals("end")) NightwatcherArts.clear(p);
        else if (action.equals("spirit")) {
            // Mode 1 is expected to have been set on the domain by the client's menu button;
            // without it the step fails.
            if (NightwatcherArts.DOMAINS.get(p) == null || NightwatcherArts.DOMAINS.get(p).mode != 1) throw new IllegalStateException("real client mode button did not reach server");
            NightGuestArchive archive = NightGuestArchive.get(p.level().getServer()); spirit = UUID.randomUUID();
            archive.claim(spirit, p.getUUID(), NightGuestArchive.Kind.BANSHEE, "fauna_darkness_5", RevampSupport.now(p), NightwatcherArts.spiritCapacity(p)); SoulHosting.manifestSelected(p, spirit.toString());
        } else if (action.equals("mp_position")) { for (ServerPlayer q : p.level().players()) if (q != p) { q.teleportTo(q.level(), .5, 100, 4.5, Set.of(), 180, 0, false); peerHealth = q.getHealth(); } }
        else if (action.equals("mp_verify")) {
            // Passes if any other player's health is now below the recorded value.
            if (p.level().players().stream().noneMatch(other -> other != p && other.getHealth() < peerHealth)) throw new IllegalStateException("C2S claw failed to damage remote survival player");
        } else if (action.equals("mp_setup")) {
            RevampRuntime.clear(p); OccultService.save(p, new OccultState()); PlayerService.save(p, CharacterState.adminSequence("darkness", 4)); p.teleportTo(p.level(), .5, 100, .5, Set.of(), 0, 0, false);
            // When preparation is refused, the exception message lists the conditions checked:
            // channeling, free space for the wolf box, riding, and water.
            NightwatcherArts.cast(p, "darkness_4_night_domain"); NightWolf.cast(p); if (!NightWolf.preparing(p)) throw new IllegalStateException("MP preparation rejected: channel=" + PlayerService.channeling(p) + " collisionFree=" + p.level().noCollision(p, NightWolf.dimensions().makeBoundingBox(p.position())) + " passenger=" + p.isPassenger() + " water=" + p.isInWater());
            // Each other player becomes a survival sequence 5 character at full health, nine
            // blocks along +z, facing the host.
            for (ServerPlayer peer : p.level().players()) if (peer != p) { peer.setGameMode(GameType.SURVIVAL); PlayerService.save(peer, CharacterState.adminSequence("darkness", 5)); OccultService.save(peer, new OccultState()); SequenceAttributes.reconcile(peer, PlayerService.state(peer)); peer.setHealth(peer.getMaxHealth()); peer.teleportTo(p.level(), .5, 100, 9, Set.of(), 180, 0, false); }
        }
    }

    /**
     * True when at least one other player is in the same level.
     */
    public static boolean peer(ServerPlayer p) { return p.level().players().stream().anyMatch(q -> q != p); }
    public static boolean holding() { return host != null && NightWolf.preparing(host); }
    private NightwatcherAuditScene() {}
}
