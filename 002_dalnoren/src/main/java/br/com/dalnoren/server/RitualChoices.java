/*
 * Keeps each player's ritual progress as a JSON string in player attachment data. A "reading"
 * marks one block for a limited time. Breaking that block tags its drops, and harvesting it
 * records a pending proof keyed by a receipt. Picking up the tagged drops, or a delivery of the
 * receipt, credits a distinct material to a "collected" list that awards advancement criteria.
 * Every method parses a fresh copy through state and writes it back with save, so a copy must be
 * re-read after any call that saves.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class RitualChoices {
    /**
     * Legacy table, read once at class initialization; an IOException while reading it aborts
     * initialization of the class.
     */
    private static final JsonObject OLD = loadLegacy();

    private static JsonObject loadLegacy() {
        try (var in = RitualChoices.class.getResourceAsStream("/lotm/ritual-legacy-v1.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * If the stored owner is a different UUID, an empty object is returned so that player's data
     * is not reused; otherwise the owner is stamped with this player's UUID.
     */
    private static JsonObject state(ServerPlayer player) {
        var json = JsonParser.parseString(player.getData(LotmMod.RITUAL_CHOICES)).getAsJsonObject();
        if (json.has("owner") && !json.get("owner").getAsString().equals(player.getUUID().toString())) {
            return new JsonObject();
        }
        json.addProperty("owner", player.getUUID().toString());
        return json;
    }

    private static void save(ServerPlayer player, JsonObject json) {
        player.setData(LotmMod.RITUAL_CHOICES, json.toString());
    }
    /**
     * Runs its body once per player because of the "observed" flag. A legacy key is preserved only
     * if every advancement id in its array is done: for ids a and b with only a done, complete
     * ends false. An empty array leaves complete true, so that key is preserved.
     */
    public static void migrate(ServerPlayer player) { var json=state(player); if(json.has("observed")){return;} var preserved=new JsonArray(); OLD.entrySet().forEach(entry->{boolean complete=true; for(var id:entry.getValue().getAsJsonArray()) complete&=AdvancementRituals.done(player,id.getAsString()); if(complete) preserved.add(entry.getKey());}); json.add("legacy", preserved); json.addProperty("observed",true); save(player, json); }
    /**
     * migrate saves its result, so state is parsed again afterwards to see the "legacy" array.
     */
    public static boolean preserved(ServerPlayer player,String target){migrate(player); var json=state(player); return json.has("legacy")&&json.getAsJsonArray("legacy").asList().stream().anyMatch(x->x.getAsString().equals(target));}
    public static int collected(ServerPlayer player){var json=state(player); return json.has("collected")?json.getAsJsonArray("collected").size():0; }

    // Deepslate and nether gold variants count as the same material as their plain ore.
    private static String material(String block) {
        // For example, "minecraft:deepslate_iron_ore" becomes "minecraft:iron_ore", and
        // "minecraft:nether_gold_ore" becomes "minecraft:gold_ore".
        return block.replace("minecraft:deepslate_", "minecraft:").replace("minecraft:nether_gold_ore", "minecraft:gold_ore");
    }

    public static void reading(ServerPlayer player, BlockPos at, String block) {
        var character = PlayerService.state(player);
        // Ignored unless the player is on the fool pathway, alive, not in creative or spectator
        // mode, the chunk is loaded, use is permitted, and the block at the position still has the
        // given id.
        if (character.currentSequence() == null || !character.currentSequence().pathwayId().equals("fool") || !player.isAlive() || player.isCreative() || player.isSpectator() || !player.level().hasChunkAt(at) || !WorldService.mayUse(player, at) || !BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(at).getBlock()).toString().equals(block)) return;
        var json = state(player);
        var reading = new JsonObject();
        reading.addProperty("block", block);
        reading.addProperty("pos", at.asLong());
        reading.addProperty("dimension", player.level().dimension().identifier().toString());
        // Deadline is 12,000 ticks ahead on the overworld clock, so every dimension shares one
        // timer. Adding the object replaces any earlier reading.
        reading.addProperty("until", player.level().getServer().overworld().getGameTime() + 12_000L);
        json.add("reading", reading);
        save(player, json);
    }

    /**
     * Lowest priority lets other handlers run first, and a cancelled event is then skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(BlockDropsEvent event) {
        if (event.isCanceled() || !(event.getBreaker() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator() || event.getDrops().isEmpty() || !player.isAlive() || !WorldService.mayUse(player, event.getPos()) || !player.hasCorrectToolForDrops(event.getState())) return;
        var json = state(player);
        if (!json.has("reading")) return;
        var reading = json.getAsJsonObject("reading");
        var block = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString();
        // The reading must be unexpired and match the exact position, block id and dimension.
        if (reading.get("until").getAsLong() < event.getLevel().getServer().overworld().getGameTime() || reading.get("pos").getAsLong() != event.getPos().asLong() || !reading.get("block").getAsString().equals(block) || !reading.get("dimension").getAsString().equals(event.getLevel().dimension().identifier().toString())) return;
        // Each drop carries the owner, block and deadline so pickup can check them later without
        // the reading.
        for (var drop : event.getDrops()) {
            CompoundTag tag = drop.getPersistentData();
            tag.putString("lotm_divined_owner", player.getUUID().toString());
            tag.putString("lotm_divined_block", block);
            tag.putLong("lotm_divined_until", reading.get("until").getAsLong());
        }
        // The reading is consumed, so one reading tags one break's drops.
        json.remove("reading");
        save(player, json);
    }

    @SubscribeEvent
    public static void pickup(ItemEntityPickupEvent.Post event) {
        // Counts only when the pickup moved items, meaning the original count exceeds the
        // remaining count.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator() || event.getOriginalStack().getCount() <= event.getCurrentStack().getCount()) return;
        CompoundTag tag = event.getItemEntity().getPersistentData();
        // Untagged entities fall back to defaults that never equal the player's UUID, so they are
        // ignored.
        if (!tag.getStringOr("lotm_divined_owner", "").equals(player.getUUID().toString()) || tag.getLongOr("lotm_divined_until", 0L) < player.level().getServer().overworld().getGameTime()) return;
        credit(player, tag.getStringOr("lotm_divined_block", ""));
    }

    /**
     * Checks the reading the same way drops does, then records a proof under the receipt instead
     * of tagging items.
     */
    public static void harvested(ServerPlayer player, BlockPos at, String receipt) {
        var json = state(player);
        if (!json.has("reading")) return;
        var reading = json.getAsJsonObject("reading");
        long now = player.level().getServer().overworld().getGameTime();
        var block = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(at).getBlock()).toString();
        if (reading.get("until").getAsLong() < now || reading.get("pos").getAsLong() != at.asLong() || !reading.get("block").getAsString().equals(block) || !reading.get("dimension").getAsString().equals(player.level().dimension().identifier().toString())) return;
        var pending = json.has("harvests") ? json.getAsJsonArray("harvests") : new JsonArray();
        // asList is a live view, so expired proofs are pruned from the array itself before the cap
        // is checked. For example, 16 pending with 2 expired prunes to 14, then the new proof
        // makes 15.
        pending.asList().removeIf(v -> v.getAsJsonObject().get("until").getAsLong() < now);
        if (pending.size() >= 16) return;
        var proof = new JsonObject();
        proof.addProperty("key", receipt);
        proof.addProperty("block", block);
        proof.addProperty("until", reading.get("until").getAsLong());
        pending.add(proof);
        json.add("harvests", pending);
        // The reading is removed before saving so it cannot back a second proof.
        json.remove("reading");
        save(player, json);
        try {
            // When claimPending returns false, the proof is settled at once through delivered. An
            // IOException leaves it pending for a later delivered call.
            if (!WorldService.claimPending(player.level(), receipt)) delivered(player, receipt);
        } catch (java.io.IOException ignored) {}
    }

    /**
     * The first proof with a matching key is removed and saved before crediting, so repeating the
     * receipt finds nothing. An expired proof is dropped without credit.
     */
    public static void delivered(ServerPlayer player, String receipt) {
        var json = state(player);
        if (!json.has("harvests")) return;
        var harvests = json.getAsJsonArray("harvests");
        for (int n = 0; n < harvests.size(); n++) {
            var proof = harvests.get(n).getAsJsonObject();
            if (!proof.get("key").getAsString().equals(receipt)) continue;
            harvests.remove(n);
            save(player, json);
            if (proof.get("until").getAsLong() >= player.level().getServer().overworld().getGameTime()) credit(player, proof.get("block").getAsString());
            return;
        }
    }

    private static void credit(ServerPlayer player, String source) {
        var character = PlayerService.state(player);
        // The pathway, permission and player checks are repeated here because pickup and delivered
        // reach this point without them.
        if (character.currentSequence() == null || !character.currentSequence().pathwayId().equals("fool") || !WorldService.mayUse(player, player.blockPosition()) || !player.isAlive() || player.isCreative() || player.isSpectator()) return;
        var block = material(source);
        // A blank source, such as from a missing drop tag, credits nothing.
        if (block.isBlank()) return;
        var json = state(player);
        var collected = json.has("collected") ? json.getAsJsonArray("collected") : new JsonArray();
        // Duplicate materials are ignored, and the list stops at 16 entries.
        if (collected.asList().stream().anyMatch(v -> v.getAsString().equals(block)) || collected.size() >= 16) return;
        collected.add(block);
        json.add("collected", collected);
        save(player, json);
        // Ranks 8 down to 5 award criteria sample_1 through sample_k on their option_1
        // advancements, where k = min(collected, 9 - rank). With 3 materials, rank 8 gets 1
        // criterion, rank 7 gets 2, and ranks 6 and 5 get 3 each.
        for (int rank = 8; rank >= 5; rank--) {
            var plan = AdvancementRituals.plan("fool_" + rank);
            for (var requirement : plan.requirements()) if (requirement.advancementId().contains("/option_1")) {
                var holder = player.level().getServer().getAdvancements().get(Identifier.parse(requirement.advancementId()));
                if (holder != null) for (int n = 1; n <= Math.min(collected.size(), 9 - rank); n++) player.getAdvancements().award(holder, "sample_" + n);
            }
        }
        // After the new criteria are awarded, AdvancementRituals.reconcile is called for the
        // player.
        AdvancementRituals.reconcile(player);
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private RitualChoices() {
    }
}
