/*
 * Reserves one expedition per player and reagent ingredient, then places its source in the world
 * and tracks it until collection. hint checks the player's access, searches nearby for an accepted
 * biome and caches the result per region, then writes a reservation receipt and stores the record
 * in WorldState under the owner UUID and ingredient. tick rotates through the stored records and
 * runs reconcile on each, which checks output receipts, the live actor or source block, and the
 * loss timer. For PENDING records near their owner, tick tries random spots, allocates a new
 * placement generation, and then spawns an actor or places a block. The leave and join handlers
 * use the generation stamped on actors to record confirmed kills and to refuse stale actors.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.expansion.ExpansionAssets;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** Reservation-first expeditions. Search never grants a ready source. */
public final class WorldExpeditions {
    /**
     * Ingredient ids of the two Lavos reagents, which share ocean habitats, actor spawning and the
     * hunt hint.
     */
    public static final String BLOOD = "reagent_sangue_de_lula_lavos";
    public static final String CRYSTAL = "reagent_sangue_cristalizado_de_lula_lavos";

    private static boolean lavos(String ingredient) {
        return BLOOD.equals(ingredient) || CRYSTAL.equals(ingredient);
    }

    /**
     * Biomes used by every ingredient that is not realised as a live actor, including all plant
     * and block sources.
     */
    private static final Set<String> FORESTS = Set.of("minecraft:dark_forest", "minecraft:flower_forest");
    private static final Set<String> OCEANS = Set.of("minecraft:deep_ocean", "minecraft:deep_cold_ocean",
            "minecraft:deep_lukewarm_ocean");

    /**
     * Returns the biome's registry id, or an empty string when the holder has no key; no habitat
     * set contains that value, so such positions are skipped.
     */
    private static String biome(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse("");
    }

    /**
     * True for ingredients realised as a live actor: both Lavos reagents, the Hornacis horn
     * crystal and every Magician encounter ingredient.
     */
    private static boolean animal(String ingredient) {
        return lavos(ingredient) || "reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis".equals(ingredient)
                || MagicianEncounters.ingredient(ingredient);
    }

    /**
     * The checks run in order: Lavos maps to OCEANS, Hornacis to HornacisEncounter.BIOMES,
     * Magician ingredients to their own set, and anything else to FORESTS.
     */
    private static Set<String> habitats(String ingredient) {
        return lavos(ingredient) ? OCEANS
                : "reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis".equals(ingredient) ? HornacisEncounter.BIOMES
                : MagicianEncounters.ingredient(ingredient) ? MagicianEncounters.habitats(ingredient) : FORESTS;
    }

    /**
     * For id "abc" this gives "specimen:abc" for an actor and "source:abc:0" for a block;
     * reconcile also derives the propagule claim key from it.
     */
    private static String outputKey(WorldState.Expedition e) {
        // Animal ingredients have a live actor rather than a source block. The actor
        // UUID keeps search/place/kill cycles within one reservation.
        return animal(e.ingredient) ? "specimen:" + e.id : "source:" + e.id + ":0";
    }

    /**
     * The map is keyed by owner and ingredient rather than by id, so lookup by id scans every
     * record and returns the first match, or null when none matches.
     */
    private static WorldState.Expedition byId(ServerLevel level, String id) {
        for (WorldState.Expedition e : WorldState.get(level).expeditions.values())
            if (e.id.equals(id)) return e;
        return null;
    }

    /**
     * A source block counts only if its expedition exists and is PLACED, and both its stored
     * generation and its position match the record. The generation must also equal the journal's
     * current placement generation. A journal read failure rejects the block.
     */
    public static boolean currentSource(ServerLevel level, ResourceEntity node) {
        WorldState.Expedition e = byId(level, node.sourceId().toString());
        if (e == null || !e.state.equals("PLACED") || e.generation != node.expeditionGeneration()
                || !node.getBlockPos().equals(new BlockPos(e.placedX, e.placedY, e.placedZ))) return false;
        try { return e.generation == WorldService.placementGeneration(level, e.id); }
        catch (IOException bad) { return false; }
    }

    /**
     * Runs when a player asks for an ingredient. It validates access, reuses an existing record,
     * or searches for a habitat and reserves a new record.
     */
    static void hint(ServerPlayer player, String ingredient) {
        // Expeditions are only offered in the Overworld.
        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        // The crystallised reagent is refused when its item texture is not installed.
        if (CRYSTAL.equals(ingredient)
                && !ExpansionAssets.png("item/" + CRYSTAL)) {
            say(player, "A fonte cristalizada não está disponível nesta instalação.");
            return;
        }
        // A stationary tutor is preferred; an organization contact is the fallback.
        LivingEntity tutor = WorldService.findNearbyTutor(player, 16);
        if (tutor == null) tutor = ExpansionOrganizations.nearby(player, 16);
        // The player must also be allowed to use the position where the contact stands.
        if (tutor == null || !WorldService.mayUse(player, tutor.blockPosition())) {
            say(player, "Consulte um contato de organização próximo para reservar uma expedição."); return;
        }
        // A non-actor ingredient needs a matching WorldContent.Source; otherwise nothing can be
        // placed for it.
        if (!animal(ingredient) && WorldContent.Source.forIngredient(ingredient) == null) {
            say(player, "Este tutor oferece mapas das doze fontes de Vidente, Palhaço e Mágico."); return;
        }
        // Magician ingredients and the DROP_GEM source require the player to pass
        // mayObtainBookSeven.
        if ((MagicianEncounters.ingredient(ingredient)
                || WorldContent.Source.DROP_GEM.ingredient.equals(ingredient))
                && !WorldService.mayObtainBookSeven(player)) {
            say(player, "Os mapas de Mágico exigem a aquisição de Palhaço; as fontes naturais podem ser descobertas sem poção."); return;
        }
        WorldState s = WorldState.get(level);
        // One record per player and ingredient. A repeated request reconciles and redescribes that
        // record instead of starting a new search.
        String key = player.getUUID() + ":" + ingredient;
        WorldState.Expedition e = s.expeditions.get(key); if (e != null) {
            reconcile(level, s, e, player);
            describe(player, e); return;
        }
        Set<String> accepted = habitats(ingredient);
        // The cache key combines the region with a habitat category, such as region + ":ocean", so
        // players in the same region share one search result.
        String regional = WorldRules.region(player.blockPosition().getX(), player.blockPosition().getZ()) + ":" +
                (lavos(ingredient) ? "ocean" : "reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis".equals(ingredient) ? "mountain"
                        : MagicianEncounters.ingredient(ingredient)
                                ? MagicianEncounters.species(ingredient)
                                : "forest");
        long nowCache = level.getGameTime(); WorldState.Hint found = s.biomeHints.get(regional);
        // A cached hit more than 3000 blocks away (9,000,000 is 3000 squared) is dropped, which
        // matches the search radius below.
        if (found != null && found.found && player.blockPosition()
                .distSqr(new BlockPos(found.x, found.y, found.z)) > 9_000_000.0) found = null;
        if (found == null || found.expires < nowCache) {
            // The wait is rounded up to whole seconds: with 150 ticks left, (150 + 19) / 20 gives
            // 8.
            if (s.nextBiomeSearchTick > nowCache) {
                say(player, "O cartógrafo termina outra consulta. Aguarde " + ((s.nextBiomeSearchTick - nowCache + 19) / 20) + " segundos."); return;
            }
            // The biome search is expensive: at most one per ten seconds per save.
            // Found results are reused for twenty minutes, misses for two.
            s.nextBiomeSearchTick = nowCache + 200; s.setDirty();
            // Searches up to 3000 blocks from the player, sampling every 64 blocks horizontally
            // and vertically.
            Pair<BlockPos, Holder<Biome>> hit = level.findClosestBiome3d(h ->
                    h.unwrapKey().map(k -> accepted.contains(k.identifier().toString())).orElse(false),
                    player.blockPosition(), 3000, 64, 64); found = new WorldState.Hint();
            found.found = hit != null; found.expires = nowCache + (hit == null ? 2400 : 24000);
            if (hit != null) { BlockPos b = hit.getFirst(); found.x = b.getX(); found.y = b.getY(); found.z = b.getZ();
                found.biome = hit.getSecond().unwrapKey().map(k -> k.identifier().toString()).orElse(""); }
            s.biomeHints.put(regional, found); s.setDirty(); }
        // A miss stores no expedition, so the player can ask again once the cached miss expires.
        if (!found.found) { say(player, "Nenhum habitat encontrado em 3.000 blocos nesta amostragem. Explore outra região; nenhuma fonte foi entregue ou criada em bioma incorreto."); return; }
        // The id is built from the level seed, the player UUID and the ingredient. Later code
        // parses it as a UUID, and actors spawned for the expedition use it as their entity UUID.
        e = new WorldState.Expedition(); e.id = ExpeditionRules.identity(level.getSeed(),
                player.getUUID(), ingredient).toString(); e.owner = player.getUUID().toString();
        e.ingredient = ingredient; e.biome = found.biome; e.x = found.x; e.y = found.y; e.z = found.z;
        // Version 2 marks the current record format; reconcile treats anything lower as a legacy
        // record.
        e.version = 2;
        try {
            if (!WorldService.reserveReceipt(level, e)) throw new IOException("Reservation mismatch");
            e.generation = WorldService.placementGeneration(level, e.id);
            // A collection receipt already recorded under this id resolves the new record at once,
            // so asking again cannot grant a second portion.
            if (WorldService.receipt(level, outputKey(e)) != null) e.state = "RESOLVED";
        } catch (IOException failure) {
            say(player, "Falha ao registrar reserva. Nenhuma fonte foi criada; os recibos foram preservados."); return;
        }
        // The record is stored only after its receipts were written. Any journal failure returns
        // above without storing anything.
        s.expeditions.put(key, e); s.setDirty(); describe(player, e);
    }

    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(L10n.component(text)); }

    /**
     * Sends the record's status to the player. RESOLVED also delivers pending items, and
     * LEGACY_UNCERTAIN gives only a notice.
     */
    private static void describe(ServerPlayer p, WorldState.Expedition e) {
        if (e.state.equals("RESOLVED")) {
            say(p, "Esta expedição já teve sua porção registrada. A mesma reserva não concede outra coleta; use fontes naturais ou propágulos para renovar suprimentos.");
            WorldService.deliverPending(p); return;
        }
        if (e.state.equals("LEGACY_UNCERTAIN")) {
            say(p, "Reserva antiga sem identidade física verificável: recuperação automática bloqueada para evitar uma segunda recompensa. Os registros foram preservados para revisão."); return;
        }
        boolean placed = e.state.equals("PLACED");
        // A placed record shows the placement coordinates; otherwise it shows the habitat point
        // found by the search. The namespace is removed, so "minecraft:deep_ocean" is shown as
        // deep_ocean.
        say(p, (placed ? "Fonte reservada" : "Bioma localizado") + ": " + e.biome.replace("minecraft:", "") + " · X " +
                (placed ? e.placedX : e.x) + ", Z " + (placed ? e.placedZ : e.z) +
                ". " + (placed
                        ? "Reserva única; recuperação mantém a identidade e consulta os recibos."
                        : "Explore até 128 blocos deste ponto; a fonte depende de terreno carregado e seguro."));
        // Hunted species and simple sources get different gathering hints.
        say(p, (!lavos(e.ingredient) && !"reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis".equals(e.ingredient)
                && !MagicianEncounters.ingredient(e.ingredient)) ? "lotm.gather.simple" : "lotm.gather.hunt");
    }

    /**
     * True only if all 81 chunks in the 9×9 square around the position's chunk are loaded.
     * floorDiv maps x = -1 to chunk -1, not 0.
     */
    private static boolean leashLoaded(ServerLevel level, BlockPos pos) {
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            if (!level.hasChunk(Math.floorDiv(pos.getX(), 16) + x, Math.floorDiv(pos.getZ(), 16) + z)) return false;
        }
        return true;
    }

    /**
     * Brings a record into line with the receipts and the world. It may resolve it, restore it to
     * PLACED, upgrade a legacy actor, or track how long the source has been missing.
     */
    static void reconcile(ServerLevel level, WorldState s, WorldState.Expedition e, ServerPlayer owner) {
        // Both states are final, and reconcile never changes them.
        if (e.state.equals("RESOLVED") || e.state.equals("LEGACY_UNCERTAIN")) return;
        // An output receipt proves that the expedition was already collected.
        try {
            WorldClaims.Receipt output = WorldService.receipt(level, outputKey(e));
            if (output != null) {
                WorldContent.Source contentSource = WorldContent.Source.forIngredient(e.ingredient);
                // For the owner's plant sources, the propagule claim must succeed
                // before the expedition counts as resolved.
                if (contentSource != null && contentSource.plant
                        && output.owner().equals(owner.getUUID().toString())
                        && !WorldService.claim(level, outputKey(e) + ":propagule", owner,
                                "propagule:" + e.ingredient, 1, 0)) return;
                e.state = "RESOLVED"; s.setDirty(); WorldService.deliverPending(owner); return;
            }
            // A record that is not PLACED can be restored only through a live actor. A block
            // source left unplaced stays as it is and returns below.
            if (!e.state.equals("PLACED")) {
                // A live actor whose stored generation matches the current placement
                // generation proves the placement, so the record is restored to PLACED.
                if (animal(e.ingredient)) {
                    Entity actor =
                            level.getEntityInAnyDimension(UUID.fromString(e.id));
                    if (actor != null && actor.isAlive()
                            && actor.getPersistentData().getIntOr("lotm_expedition_generation", 0)
                                == WorldService.placementGeneration(level, e.id)) {
                        e.state = "PLACED"; e.generation = WorldService.placementGeneration(level, e.id);
                        e.placedX = actor.blockPosition().getX(); e.placedY = actor.blockPosition().getY();
                        e.placedZ = actor.blockPosition().getZ(); s.setDirty();
                    }
                }
                if (!e.state.equals("PLACED")) return;
            }
            BlockPos pos = new BlockPos(e.placedX, e.placedY, e.placedZ);
            boolean animal = animal(e.ingredient);
            // A missing chunk cannot prove actor absence; the loss timer only starts
            // while the placement chunk is loaded.
            boolean present = false, chunkLoaded = level.hasChunkAt(pos);
            if (animal) {
                Entity actor = level.getEntityInAnyDimension(UUID.fromString(e.id));
                present = actor != null && actor.isAlive();
                if (present) {
                    // Records older than version 2 are only adopted when the actor is a
                    // known specimen belonging to the expedition's owner; anything else
                    // fails closed.
                    if (e.version < 2) {
                        // Precedence makes this (not a known specimen) OR (owner tag differs), so
                        // either condition alone marks the record uncertain.
                        if (!WorldService.isLavos(actor) && !WorldService.isHornacis(actor)
                                && !MagicianEncounters.isSpecimen(actor)
                                || !actor.getPersistentData().getStringOr("lotm_expedition_owner", "")
                                    .equals(e.owner)) {
                            e.state = "LEGACY_UNCERTAIN"; s.setDirty(); return;
                        }
                        // The adopted legacy actor gets a fresh generation, and both receipts are
                        // rewritten under it. The actor is then stamped so the generation check
                        // below passes.
                        e.version = 2;
                        e.generation = ExpeditionRules.nextGeneration(e.generation,
                                WorldService.placementGeneration(level, e.id));
                        WorldService.reserveReceipt(level, e);
                        WorldService.placementReceipt(level, e);
                        actor.getPersistentData().putInt("lotm_expedition_generation", e.generation);
                    }
                    int current = WorldService.placementGeneration(level, e.id);
                    // An actor stamped with a different generation than the journal's is a
                    // leftover from an earlier placement. It is removed and counted as absent.
                    if (actor.getPersistentData().getIntOr("lotm_expedition_generation", 0) != current) {
                        actor.discard(); present = false;
                    } else {
                        e.generation = current; e.placedX = actor.blockPosition().getX();
                        e.placedY = actor.blockPosition().getY(); e.placedZ = actor.blockPosition().getZ(); s.setDirty();
                    }
                }
            } else if (chunkLoaded && level.getBlockEntity(pos) instanceof ResourceEntity node
                    && node.getBlockState().getBlock() instanceof ResourceBlock block
                    && block.source.ingredient.equals(e.ingredient)) {
                // Legacy block records are never adopted; they become LEGACY_UNCERTAIN as soon as
                // their block is seen.
                if (e.version < 2) {
                    e.state = "LEGACY_UNCERTAIN"; s.setDirty(); return;
                }
                present = node.sourceId().toString().equals(e.id)
                        && node.expeditionGeneration() == WorldService.placementGeneration(level, e.id);
                if (present) e.generation = node.expeditionGeneration();
            }
            if (present) {
                // Seeing the source again clears both the timer and a confirmed kill.
                e.missingSince = 0; e.confirmedMissing = false; s.setDirty(); return;
            }
            if (!chunkLoaded) return;
            // The first missing observation only records the time, so loss is measured from the
            // next reconcile.
            if (e.missingSince == 0) {
                e.missingSince = level.getGameTime(); s.setDirty(); return;
            }
            long loss = level.getGameTime() - e.missingSince;
            // RETRY sends the record back to PENDING with the same id, and LEGACY_UNCERTAIN
            // freezes it. For any other result the record stays PLACED and the timer keeps
            // running.
            ExpeditionRules.Recovery action = ExpeditionRules.recovery(false, false,
                    chunkLoaded, e.version < 2, animal,
                    e.confirmedMissing, leashLoaded(level, pos), loss);
            if (action == ExpeditionRules.Recovery.RETRY) {
                e.state = "PENDING"; e.missingSince = 0; s.setDirty();
                say(owner, "A fonte perdida será procurada novamente com a mesma identidade. Recibos existentes impedem outra recompensa.");
            } else if (action == ExpeditionRules.Recovery.LEGACY_UNCERTAIN) {
                e.state = "LEGACY_UNCERTAIN"; s.setDirty();
            }
        } catch (IOException failure) {
            say(owner, "Recuperação bloqueada por falha no journal. Nenhuma identidade ou recompensa foi recriada.");
        }
    }

    /**
     * Called with a save's state. Each call reconciles records in turn and spends placement
     * attempts on at most four PENDING records.
     */
    static void tick(ServerLevel level, WorldState s) {
        int budget = 4;
        ArrayList<WorldState.Expedition> all = new ArrayList<>(s.expeditions.values());
        if (all.isEmpty()) return;
        // The starting record shifts every 200 ticks. At game time 1000 with three records, 1000 /
        // 200 = 5 and 5 mod 3 = 2, so the scan starts at the third record.
        int start = Math.floorMod(level.getGameTime() / 200, all.size());
        for (int offset = 0; offset < all.size() && budget > 0; offset++) {
            WorldState.Expedition e = all.get((start + offset) % all.size());
            ServerPlayer p; try { p = level.getServer().getPlayerList().getPlayer(UUID.fromString(e.owner)); }
            catch (IllegalArgumentException bad) { continue; }
            // Only records whose owner is online, alive, not spectating and in this level are
            // reconciled or placed.
            if (p == null || p.level() != level || !p.isAlive() || p.isSpectator()) continue;
            reconcile(level, s, e, p); if (!e.state.equals("PENDING")) continue;
            // Placement is only attempted while the owner is within 128 blocks of
            // the located habitat.
            double dx = p.getX() - e.x, dz = p.getZ() - e.z;
            // 16,384 is 128 squared, the horizontal distance from the owner to the habitat point.
            if (dx * dx + dz * dz > 16_384.0) continue;
            // The budget is spent only by records that reach the placement attempt; reconciling
            // alone costs nothing.
            budget--;
            // The seed mixes the level seed, the id and the 200-tick window, so the same eight
            // candidates repeat until the window changes.
            Random random = new Random(WorldRules.mix(level.getSeed(),
                    UUID.fromString(e.id).getLeastSignificantBits(), level.getGameTime() / 200));
            boolean placed = false;
            for (int i = 0; i < 8; i++) {
                // Candidates lie on a ring 32 to 64 blocks around the owner, not around the
                // habitat point.
                double angle = random.nextDouble() * Math.PI * 2, distance = 32 + random.nextDouble() * 32;
                int x = (int) Math.floor(p.getX() + Math.cos(angle) * distance);
                int z = (int) Math.floor(p.getZ() + Math.sin(angle) * distance);
                // Candidates in unloaded chunks are skipped, so placement never loads chunks.
                if (!level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16))) continue;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Lavos spawns five blocks below the motion-blocking height, placing it under the
                // surface.
                BlockPos pos = new BlockPos(x, lavos(e.ingredient) ? y - 5 : y, z);
                if (!habitats(e.ingredient).contains(biome(level, pos))) continue;
                if (eligible(level, pos, e, p)) {
                    // A new placement generation is allocated only once a valid spot is found.
                    try {
                        // The new generation is journalled before anything spawns. Actors carry
                        // this value, and join refuses any actor stamped with an older one.
                        e.generation = ExpeditionRules.nextGeneration(e.generation,
                                WorldService.placementGeneration(level, e.id));
                        WorldService.placementReceipt(level, e);
                    } catch (IOException | IllegalStateException failure) {
                        say(p, "Não foi possível registrar colocação da reserva; tentativa interrompida."); break;
                    }
                    // The record is marked PLACED before the spawn; if the spawn fails it returns
                    // to PENDING below.
                    e.placedX = x; e.placedY = pos.getY(); e.placedZ = z; e.state = "PLACED";
                    e.confirmedMissing = false; e.missingSince = 0; s.setDirty();
                    if (lavos(e.ingredient)) {
                        placed = WorldService.spawnExpeditionLavos(level, pos, p, UUID.fromString(e.id));
                        if (placed) {
                            Entity actor =
                                    level.getEntityInAnyDimension(UUID.fromString(e.id));
                            if (actor != null) {
                                // Stamping the actor lets join, leave and reconcile compare it
                                // with the record's generation.
                                actor.getPersistentData().putInt(
                                        "lotm_expedition_generation", e.generation);
                                actor.getPersistentData().putString(
                                        "lotm_lavos_output", e.ingredient);
                            }
                            e.actor = e.id;
                        }
                    } else if ("reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis".equals(e.ingredient)) {
                        placed = HornacisEncounter.spawn(level, pos, p, UUID.fromString(e.id), e.generation);
                        if (placed) e.actor = e.id;
                    } else if (MagicianEncounters.ingredient(e.ingredient)) {
                        placed = MagicianEncounters.spawn(level, pos, p,
                                MagicianEncounters.species(e.ingredient), UUID.fromString(e.id),
                                e.generation, e.ingredient);
                        if (placed) e.actor = e.id;
                    } else { placed = WorldService.placeReservedSource(level, pos, e); }
                    if (placed) { say(p, "Fonte de expedição em " + x + ", " + pos.getY() + ", " + z + ". Colete fisicamente no local."); break; }
                    // A failed spawn or placement keeps the reservation pending.
                    e.state = "PENDING"; s.setDirty();
                }
            }
            // When nothing was placed, the owner is reminded at most once every 1200 ticks.
            if (!placed && level.getGameTime() - e.lastNotice >= 1200) {
                e.lastNotice = level.getGameTime(); s.setDirty();
                say(p, "A expedição aguarda habitat seguro carregado, horário e espaço nos caps. Explore o bioma; nenhuma porção foi entregue pelo menu.");
            }
        }
    }

    /**
     * Actors need a safe spawn spot and population room, plus a type-specific check. Lavos needs
     * enough water, a Magician species needs its own test, and Hornacis needs a plateau during the
     * first half of the 24000-tick day. Block sources use the checks below.
     */
    private static boolean eligible(ServerLevel level, BlockPos pos, WorldState.Expedition e, ServerPlayer owner) {
        if (animal(e.ingredient)) {
            return WorldService.spawnSafe(level, pos, owner) && WorldService.populationRoom(level, pos)
                    && (lavos(e.ingredient) ? WorldService.waterVolume(level, pos)
                        : MagicianEncounters.ingredient(e.ingredient)
                                ? MagicianEncounters.eligible(level, pos, MagicianEncounters.species(e.ingredient))
                                : Math.floorMod(level.getOverworldClockTime(), 24000) < 12000 && HornacisEncounter.plateau(level, pos));
        }
        WorldState state = WorldState.get(level);
        // Chunks listed in touchedChunks never receive a source.
        if (state.touchedChunks.contains(ChunkPos.containing(pos).pack())) return false;
        if (!WorldService.safeEmptySurface(level, pos)) return false;
        WorldContent.Source source = WorldContent.Source.forIngredient(e.ingredient); if (source == null) return false;
        // Plants need a block tagged as dirt beneath them.
        if (source.plant && !level.getBlockState(pos.below()).is(BlockTags.DIRT)) return false;
        // Plants from ROSE onward in the Source enum order also need a raw brightness of at least
        // 4.
        if (source.plant && source.ordinal() >= WorldContent.Source.ROSE.ordinal()
                && level.getMaxLocalRawBrightness(pos) < 4) return false;
        return true;
    }

    /**
     * Marks a confirmed loss when a contract actor of the current generation is killed or
     * discarded; reconcile passes that flag to the recovery rules.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getEntity().getPersistentData().getBooleanOr("lotm_drop_contract", false)) return;
        Entity.RemovalReason reason = event.getEntity().getRemovalReason();
        // Only kills and discards count as losses; other removals such as unloads
        // leave the reservation untouched.
        if (reason != Entity.RemovalReason.KILLED
                && reason != Entity.RemovalReason.DISCARDED) return;
        WorldState.Expedition e = byId(level, event.getEntity().getUUID().toString()); if (e == null) return;
        // A removed actor from an older generation does not count as a loss of the current
        // placement.
        if (event.getEntity().getPersistentData().getIntOr("lotm_expedition_generation", 0) != e.generation) return;
        e.confirmedMissing = true; WorldState.get(level).setDirty();
    }

    /**
     * Refuses contract actors whose stamped generation is lower than the journal's current
     * generation. Actors without the tag read 0, and a journal failure cancels the join.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getEntity().getPersistentData().getBooleanOr("lotm_drop_contract", false)) return;
        WorldState.Expedition e = byId(level, event.getEntity().getUUID().toString()); if (e == null) return;
        // Actors from an older placement generation are refused.
        try {
            int current = WorldService.placementGeneration(level, e.id);
            if (event.getEntity().getPersistentData().getIntOr("lotm_expedition_generation", 0) < current)
                event.setCanceled(true);
        } catch (IOException bad) { event.setCanceled(true); }
    }
}
