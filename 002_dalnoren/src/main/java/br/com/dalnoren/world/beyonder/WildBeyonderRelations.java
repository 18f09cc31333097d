/*
 * Decides how a wild Beyonder NPC treats one player: whether they may fight or trade, and which
 * translation key labels the NPC. Pathway relations are passed on to WildBeyonderRules, and each
 * player's pathway is read through PlayerService and cached. Retaliation comes from two NPC
 * persistent-data keys, a player UUID string and a game-time deadline; it blocks trading and
 * outranks the friendly label.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;

/** Relationship, trade and label checks between wild Beyonders and players. */
public final class WildBeyonderRelations {
    /**
     * Pairs the saved character data string with the pathway derived from it.
     */
    private record PathCache(String saved, String path) {}

    /**
     * Weak keys let an entry go once its player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, PathCache> PATHS = new WeakHashMap<>();

    public static WildBeyonderRules.Relation relation(String npcPath, String playerPath) {
        return WildBeyonderRules.relation(npcPath, playerPath);
    }

    /** Caches the player's pathway until the saved character data changes. */
    public static String playerPath(ServerPlayer player) {
        // The saved data string is the cache key: only an equal string reuses the stored path;
        // otherwise the path is recomputed from the current Sequence and stored. No Sequence gives
        // an empty path, which WildBeyonderRules.relation treats as FRIENDLY.
        String saved = player.getData(LotmMod.CHARACTER);
        var previous = PATHS.get(player);
        if (previous != null && previous.saved().equals(saved)) return previous.path();
        var sequence = PlayerService.state(player).currentSequence();
        String path = sequence == null ? "" : sequence.pathwayId();
        PATHS.put(player, new PathCache(saved, path));
        return path;
    }

    /**
     * Every condition must hold: both alive, same level, player neither creative nor spectator,
     * difficulty not PEACEFUL, and the player may use both the NPC's block and their own.
     */
    public static boolean canFight(WildBeyonderEntity npc, ServerPlayer player) {
        return npc.isAlive() && player.isAlive()
            && npc.level() == player.level()
            && !player.isCreative()
            && !player.isSpectator()
            && npc.level().getDifficulty() != Difficulty.PEACEFUL
            && WorldService.mayUse(player, npc.blockPosition())
            && WorldService.mayUse(player, player.blockPosition());
    }

    /**
     * True only while the stored UUID matches this player and the deadline is strictly after the
     * current game time; missing keys read as an empty string and 0, which gives false.
     */
    public static boolean retaliating(WildBeyonderEntity npc, ServerPlayer player) {
        CompoundTag data = npc.getPersistentData();
        return data.getStringOr("lotm_wild_retaliation", "").equals(player.getUUID().toString())
            && data.getLongOr("lotm_wild_retaliation_until", 0L) > npc.level().getGameTime();
    }

    public static boolean isHostile(WildBeyonderEntity npc, ServerPlayer player) {
        return BeyonderActors.hostile(npc, player);
    }

    /**
     * distanceToSqr is squared, so 36.0 means within 6 blocks; trading also needs line of sight,
     * no corruption, not a dungeon guard, no active retaliation, and either a city NPC or one
     * friendly to the player as RevampBodies perceives them.
     */
    public static boolean canTrade(WildBeyonderEntity npc, ServerPlayer player) {
        return !npc.corrupted() && !BeyonderActors.dungeonGuard(npc)
            && npc.isAlive() && player.isAlive()
            && npc.level() == player.level()
            && !player.isSpectator()
            && !retaliating(npc, player)
            && npc.distanceToSqr(player) <= 36.0D
            && npc.hasLineOfSight(player)
            && WorldService.mayUse(player, npc.blockPosition())
            && WorldService.mayUse(player, player.blockPosition())
            && (BeyonderActors.city(npc)
            || BeyonderActors.friendly(npc, RevampBodies.perceived(npc, player)));
    }

    /**
     * Checks run in priority order: corrupted, dungeon guard, retaliating, friendly, then hostile
     * or reserved; a corrupted NPC is labelled corrupted even while it retaliates.
     */
    public static String label(WildBeyonderEntity npc, ServerPlayer player) {
        if (npc.corrupted()) return "lotm.ai.corrupted";
        if (BeyonderActors.dungeonGuard(npc)) return "lotm.ai.hostile";
        if (retaliating(npc, player)) return "lotm.ai.retaliating";
        if (BeyonderActors.city(npc)
            || BeyonderActors.friendly(npc, RevampBodies.perceived(npc, player))) {
            return "lotm.ai.friendly";
        }
        return BeyonderActors.hostile(npc, player)
            ? "lotm.ai.hostile" : "lotm.ai.reserved";
    }

    private WildBeyonderRelations() {
    }
}
