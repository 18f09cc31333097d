/*
 * Runs a two-second song that subdues an artifact. cast picks a target and opens a per-player
 * Song. Each tick re-targets and cancels if the aim drifts, the hold lapses or permission is lost.
 * After 40 ticks the song spends 15 and disrupts the artifact for 80 ticks. Songs live in a weak
 * map keyed by player, and clear and stop end them and release the casting focus.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactAuthority;
import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.artifact.ArtifactSkills;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Tyrant subdues an artifact by staying engaged with it for two seconds. */
public final class CataclysmSong
{
    /**
     * Weak keys let an entry go once its player object is unreachable. Each player has at most one
     * song, and a new cast replaces the old one.
     */
    private static final Map<ServerPlayer, Song> SONGS = new WeakHashMap<>();

    private static final class Song
    {
        /**
         * start fixes when the 40-tick count began. held is refreshed by hold and must stay within
         * 25 ticks of now.
         */
        final RevampRuntime.Context context; final UUID item; final long start; long held;
        Song(ServerPlayer player, UUID item) { context = RevampRuntime.Context.capture(player); this.item = item; start = held = RevampSupport.now(player); }
    }

    private record Target(Entity body, ItemStack stack, ArtifactData identity) { }

    /**
     * Casts a ray up to 14 blocks or to the first block hit. It checks at most the 8 nearest live
     * entities whose slightly inflated box crosses the ray, and returns the first with clear sight
     * that qualifies: it carries a known-skill artifact (item entity stack, else main hand, else
     * off hand), has sequence level 4 or more, stands where the player may act, and, if living, is
     * an enemy. Returns null if none qualifies.
     */
    static Target target(ServerPlayer player)
    {
        Vec3 from = player.getEyePosition();
        BlockHitResult block = ArcaneGeometry.block(player, player.getLookAngle(), 14);
        Vec3 to = block.getLocation();
        for (Entity entity : player.level().getEntities(player, new AABB(from, to).inflate(0.6),
                entity -> entity.isAlive() && entity.getBoundingBox().inflate(0.25).clip(from, to).isPresent()).stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(8).toList())
        {
            if (!ArcaneGeometry.line(player, from, entity.getBoundingBox().getCenter())) continue;
            ItemStack stack = entity instanceof ItemEntity item ? item.getItem() : entity instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
            ArtifactData identity = ArtifactData.read(stack);
            if (identity == null && entity instanceof LivingEntity living) { stack = living.getOffhandItem(); identity = ArtifactData.read(stack); }
            if (identity == null || ArtifactSkills.get(identity.skill()) == null) continue;
            var seq = Catalog.INSTANCE.sequence(identity.sequence());
            if (seq == null || seq.level() < 4 || !WorldService.mayUse(player, entity.blockPosition())
                    || (entity instanceof LivingEntity living && !CataclysmPhysics.enemy(player, living))) continue;
            return new Target(entity, stack, identity);
        }
        return null;
    }

    public static boolean cast(ServerPlayer player, String skill)
    {
        // False means this handler does not apply. From here on the cast counts as handled, even
        // when it does nothing.
        if (!skill.equals("revamp_tirano_canto") || !CataclysmArts.acquired(player) || player.getPersistentData().getIntOr("lotm_sea_song", 0) != 2) return false;
        if (!CataclysmArts.permitted(player, skill) || PlayerService.channeling(player) || PlayerService.state(player).cooldownRemaining(skill, RevampSupport.now(player)) > 0) return true;
        Target target = target(player);
        if (target == null) { CataclysmArts.say(player, "artifact_target"); return true; }
        SONGS.put(player, new Song(player, target.identity.id())); CastingFocus.begin(player, 40, 0.5); return true;
    }

    public static boolean busy(ServerPlayer player) { return SONGS.containsKey(player); }
    public static void hold(ServerPlayer player) { var song = SONGS.get(player); if (song != null) song.held = RevampSupport.now(player); }

    static void tick(ServerPlayer player)
    {
        Song song = SONGS.get(player); if (song == null) return;
        Target target = target(player);
        // Targeting is redone each tick, so looking away or the artifact changing cancels the
        // song. With held at 100 and now at 126, 126 - 100 > 25 ends it.
        if (!song.context.valid(player) || !CataclysmArts.permitted(player, "revamp_tirano_canto") || RevampSupport.now(player) - song.held > 25 || target == null || !target.identity.id().equals(song.item))
        { clear(player); return; }
        if (RevampSupport.now(player) % 8 == 0)
            ArcaneGeometry.particles(player, player.getEyePosition(), target.body.getBoundingBox().getCenter(), 0xA9DDF4);
        // With start at 200 the song resolves at 240. The song is cleared whether the spend fails,
        // the disruption succeeds or an IOException is reported.
        if (RevampSupport.now(player) - song.start >= 40)
        {
            try
            {
                if (RevampSupport.spend(player, 15))
                { ArtifactAuthority.disrupt(player.level(), target.identity, RevampSupport.now(player), 80); CataclysmArts.cooldown(player, "revamp_tirano_canto", 180); CataclysmArts.say(player, "artifact_disrupted"); }
            }
            catch (IOException ex) { CataclysmArts.say(player, "artifact_target"); }
            clear(player);
        }
    }

    public static void clear(ServerPlayer player) { if (SONGS.remove(player) != null) CastingFocus.clear(player); }
    /**
     * Keys are copied first because clear removes from SONGS during the loop.
     */
    static void stop() { for (ServerPlayer player : List.copyOf(SONGS.keySet())) clear(player); }
    private CataclysmSong() { }
}
