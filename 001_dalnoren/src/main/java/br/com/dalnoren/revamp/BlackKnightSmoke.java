/*
 * Runs a server-side smoke test of the hanged_man sequence 4 Black Knight abilities against real
 * entities in a SeaFixture world and returns how many checks ran. run moves through phases in
 * order: armor transformation and mitigation, blade sweeps and culling, shadow binding, cage and
 * expulsion, barrier corrosion and a permission refusal, then soul manifestation from the
 * ShepherdArchive. Each phase uses the fixture's player, level, saved blocks and actors list.
 * Phases are reset with ready, and f.ticks advances time so that cooldowns and delays can elapse.
 * Each f.ck pairs a condition with a label, and a passing run ends by writing a JSON report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class BlackKnightSmoke {

    private BlackKnightSmoke() {
    }

    /**
     * Rebuilds the fixture, then overwrites the player's saved character with an admin hanged_man
     * sequence 4 state. f.fresh runs after the save, so each phase starts from that rank.
     */
    private static void ready(SeaFixture f) {
        f.ready(5, "");
        PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", 4));
        f.fresh(f.p);
    }

    /**
     * Reads the player's state, sets the cooldown for id through extendCooldown with 0, and saves
     * the same object back. The change only takes effect through the save.
     */
    private static void reset(SeaFixture f, String id) {
        CharacterState c = PlayerService.state(f.p);
        c.extendCooldown(id, 0L);
        PlayerService.save(f.p, c);
    }

    private static ShepherdArchive archive(SeaFixture f) {
        return ShepherdArchive.get(f.server);
    }

    /**
     * Produces a custodied soul from a real kill. It spawns a configured WildBeyonderEntity three
     * blocks along z from f.at and registers it in f.actors for cleanup. It kills the entity with
     * a 10000-damage player attack and lets the archive record it as an ECHO under the entity's
     * UUID. It then converts that echo using the player's own capacity.
     */
    private static ShepherdArchive.Soul capture(SeaFixture f, String path, int rank) throws Exception {
        WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
        f.ck(npc != null, "source exists");
        // The 2 and true here are the values later asserted as skinVariant() == 2 and slim() on
        // the manifested body.
        npc.configure(path, rank, 2, true);
        npc.snapTo(f.at.add(0, 0, 3));
        npc.setOnGround(true);
        f.l.addFreshEntity(npc);
        f.actors.add(npc);
        f.area.ensureVisible();
        npc.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 10000F);
        // Deaths must be confirmed before the lookup below, or find would not yet hold the echo
        // for this UUID.
        ShepherdArts.confirmDeaths(f.server);
        ShepherdArchive.Soul echo = archive(f).find(npc.getUUID());
        f.ck(echo != null && echo.status() == ShepherdArchive.Status.ECHO, "real death recorded by existing S5 capture");
        ShepherdArchive.Soul soul = archive(f).capture(echo, ShepherdArts.capacity(f.p), RevampSupport.now(f.p));
        f.ck(soul != null && soul.source().equals(npc.getUUID()), "original custody retained");
        return soul;
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture even when a check or the report write throws.
        try (SeaFixture f = new SeaFixture(server, 28160)) {
            ready(f);
            f.ck(ShepherdArts.capacity(f.p) == 9, "S4 capacity nine");

            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            f.p.setItemSlot(EquipmentSlot.MAINHAND, sword);
            ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
            f.p.setItemSlot(EquipmentSlot.HEAD, helmet);
            Zombie attacker = f.zombie(0, 3);
            // Baseline: the health lost to a 10-damage mob hit while wearing only the diamond
            // helmet, used as the reference for the armored hit.
            float hp = f.p.getHealth();
            f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 10F);
            float bare = hp - f.p.getHealth();
            f.fresh(f.p);

            f.bind("hanged_man_4_black_knight");
            f.cast();
            // 31 ticks pass after casting before the armor entry in ARMORS is checked.
            f.ticks(31);
            f.ck(BlackKnightArts.ARMORS.containsKey(f.p), "actual hotbar activates armor");
            f.ck(f.p.getItemBySlot(EquipmentSlot.HEAD) == helmet && f.p.getMainHandItem() == sword,
                    "inventory equipment untouched");
            f.ck(f.p.getBbHeight() > 2.4 && f.p.getBbHeight() < 2.6, "real 2.5 m body dimensions");
            hp = f.p.getHealth();
            f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 10F);
            float armored = hp - f.p.getHealth();
            // The armored loss must be positive and at most 32 percent of the baseline. For
            // example, a bare loss of 5 allows at most 1.6.
            f.ck(armored > 0 && armored <= bare * 0.32, "real physical mitigation near 70 percent");
            f.fresh(f.p);
            // After fracture, a single hit is expected to drop the plate count to 2.
            BlackKnightArts.fracture(f.p);
            f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 10F);
            f.ck(BlackKnightArts.ARMORS.get(f.p).layers == 2, "reaction consumes physical plate");
            f.ticks(101);
            // Spirituality is sampled before rebuild. After 60 ticks, the plates must be back to 3
            // and the cost must exceed 24.
            double spirit = f.sp();
            BlackKnightArts.rebuild(f.p);
            f.ticks(60);
            f.ck(BlackKnightArts.ARMORS.get(f.p).layers == 3 && f.sp() < spirit - 24, "paid delayed plate rebuild");

            // Two zombies sit ahead at x -1 and +1 and one sits behind, so the sweep must hit the
            // front pair and spare the rear one.
            Zombie left = f.zombie(-1, 3), right = f.zombie(1, 3), back = f.zombie(0, -3);
            f.aim(attacker.getEyePosition());
            float h1 = left.getHealth(), h2 = right.getHealth(), hb = back.getHealth();
            BlackKnightArts.slash(f.p, false);
            f.ck(left.getHealth() < h1 && right.getHealth() < h2 && back.getHealth() == hb,
                    "swept blade hits forward group only");
            f.ck(!BlackKnightArts.degenerate(back, RevampSupport.now(f.p)),
                    "hostile mob is not automatically degenerate");

            f.ticks(40);
            f.fresh(attacker);
            // Marks the attacker as degenerate by storing an expiry 200 ticks ahead, so a now of
            // 1000 stores 1200. The 12 absorption stands in for the spiritual defense the cull
            // must erode.
            attacker.getPersistentData().putLong("lotm_black_degeneration",
                    RevampSupport.now(f.p) + 200L);
            attacker.setAbsorptionAmount(12F);
            f.aim(attacker.getEyePosition());
            hp = attacker.getHealth();
            BlackKnightArts.slash(f.p, true);
            f.ck(attacker.getAbsorptionAmount() < 12F && attacker.getHealth() < hp,
                    "cull erodes eligible spiritual defense and damages native HP");
            // Ending the armor must restore the normal hitbox (under 2) while the original helmet
            // and sword objects stay in their slots.
            BlackKnightArts.endArmor(f.p);
            f.ck(f.p.getItemBySlot(EquipmentSlot.HEAD) == helmet && f.p.getMainHandItem() == sword
                            && f.p.getBbHeight() < 2,
                    "transformation ends without inventory replacement");

            ready(f);
            Zombie bound = f.zombie(0, 3);
            f.aim(bound.getEyePosition());
            BlackKnightArts.open(f.p, "shadows");
            // A command carrying the literal nonce "forged" must be ignored.
            BlackKnightArts.command(f.p, new BlackKnightNetwork.Command("forged", "bind", ""));
            f.ck(!BlackKnightShadows.active(f.p), "forged menu nonce does not apply containment");
            // The binding is asserted only after a second bind, sent after three ticks and a
            // reopened menu with a fresh nonce.
            BlackKnightArts.command(f.p, new BlackKnightNetwork.Command(BlackKnightArts.nonce(f.p), "bind", ""));
            f.ticks(3);
            BlackKnightArts.open(f.p, "shadows");
            BlackKnightArts.command(f.p, new BlackKnightNetwork.Command(BlackKnightArts.nonce(f.p), "bind", ""));
            f.ck(BlackKnightShadows.harmful(bound, 4), "real target shadow bound");
            Vec3 original = bound.position();
            // A 2-block displacement must be pulled back to within sqrt(0.1) of the bound position
            // after one tick.
            bound.setPos(original.add(2, 0, 0));
            f.ticks(1);
            f.ck(bound.position().distanceToSqr(original) < 0.1, "server corrects movement outside actual binding");
            // A purge of strength 5 must leave the strength-4 binding in place, while a purge of 4
            // removes it.
            BlackKnightShadows.purge(bound, 5);
            f.ticks(1);
            f.ck(BlackKnightShadows.harmful(bound, 4), "weaker purifier cannot auto-break S4");
            BlackKnightShadows.purge(bound, 4);
            f.ticks(1);
            f.ck(!BlackKnightShadows.harmful(bound, 4), "equal purification breaks binding");

            f.ticks(110);
            BlockPos floor = f.base.offset(0, -1, 4);
            // Roofs a 9x9 area five blocks above the floor with stone. betweenClosed reuses one
            // mutable position, hence immutable(). putIfAbsent keeps the first recorded original
            // for restoration. Flag 2 sends the change to clients.
            for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-4, 5, -4), floor.offset(4, 5, 4))) {
                f.saved.putIfAbsent(pos.immutable(), f.l.getBlockState(pos));
                f.l.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            }
            BlackKnightShadows.Region cage = BlackKnightShadows.create(f.p, BlackKnightShadows.state(f.p),
                    "cage", bound.position(), null, 3, 100);
            // The cage is expected to hold exactly five display models and a knot entity.
            f.ck(cage.models.size() == 5 && cage.knot != null, "cage has ground, four walls and a hittable core");
            Vec3 prior = bound.position();
            bound.setPos(prior.add(5, 0, 0));
            f.ticks(1);
            f.ck(bound.position().distanceToSqr(prior) < 1, "cage contains a moving native actor");
            // Zeroing integrity must remove the knot on the next tick.
            cage.integrity = 0;
            f.ticks(1);
            f.ck(cage.knot.isRemoved(), "destroying core removes geometry");

            ready(f);
            // A second server player with PvP enabled on both sides serves as the expulsion
            // target. It holds a visionary persona whose host snapshot is the test player.
            SeaFixture.Probe visionary = new SeaFixture.Probe(f.l, "BlackKnightOpponent");
            visionary.pvp = true;
            f.p.pvp = true;
            visionary.snapTo(f.at.add(4, 0, 0));
            f.l.addNewPlayer(visionary);
            f.actors.add(visionary);
            PlayerService.save(visionary, CharacterState.adminSequence("visionary", 4));
            OccultService.save(visionary, new OccultState());
            f.area.ensureVisible();
            VirtualPersonaArchive personas = VirtualPersonaArchive.get(server);
            VirtualPersonaArchive.Persona persona = personas.create(
                    visionary.getUUID(), 0, "Intrusion", 0);
            personas.replace(persona, ManipulatorArts.snapshotHost(persona, f.p, RevampSupport.now(f.p)));
            f.aim(f.at.add(0, 1, 4));
            // Expelling must clear the persona host and push readyAt into the future, rather than
            // deleting the slot.
            BlackKnightShadows.command(f.p, "expel", null, null);
            f.ck(personas.slot(visionary.getUUID(), 0).host() == null
                            && personas.slot(visionary.getUUID(), 0).readyAt() > RevampSupport.now(f.p),
                    "persona link ruptures with recovery instead of deletion");
            f.ck(BlackKnightShadows.active(f.p), "expulsion creates an independent dangerous actor");
            float threatened = f.p.getHealth();
            // Within 50 ticks, the expelled shadow must have damaged the test player.
            f.ticks(50);
            f.ck(f.p.getHealth() < threatened, "expelled shadow autonomously attacks its creator");
            BlackKnightShadows.clear(f.p);

            // The opponent is switched to twilight_giant sequence 5 so that its guardian barrier
            // can be cast and then corroded.
            PlayerService.save(visionary, CharacterState.adminSequence("twilight_giant", 5));
            visionary.setOnGround(true);
            visionary.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            DawnGuardian.cast(visionary, "revamp_gigante_crepusculo_protecao");
            f.ck(DawnGuardian.sustained(visionary), "native guardian barrier is active");
            // corrode must report one affected barrier and leave it no longer sustained.
            f.ck(DawnGuardian.corrode(f.p, visionary.position(), 3, 40F) == 1
                            && !DawnGuardian.sustained(visionary),
                    "corrosion consumes and breaks actual barrier budget");
            // A use-permission hook that denies every position must make the cast refuse before
            // any spirituality is deducted. It is restored to allow-all because later phases cast
            // again.
            WorldService.setUsePermission((p, position) -> false);
            double before = f.sp();
            BlackKnightArts.cast(f.p, "hanged_man_4_black_knight");
            f.ck(!BlackKnightArts.ARMORS.containsKey(f.p) && f.sp() == before,
                    "protected action refuses before resource debit");
            WorldService.setUsePermission((p, position) -> true);

            ready(f);
            ArrayList<ShepherdArchive.Soul> souls = new ArrayList<>();
            // Fills the capacity of nine checked earlier: index 0 is tyrant rank 5, index 1 is sun
            // rank 6, and the rest are twilight_giant rank 5.
            for (int i = 0; i < 9; i++) {
                souls.add(capture(f, i == 0 ? "tyrant" : i == 1 ? "sun" : "twilight_giant",
                        i == 1 ? 6 : 5));
            }
            f.ck(archive(f).owned(f.p.getUUID(), ShepherdArchive.Status.SOUL).size() == 9,
                    "nine distinct souls stored in S5 archive");

            ShepherdArchive.Soul first = souls.getFirst();
            // Waits 101 ticks, then faces the player along rotation 0,0 from f.at before
            // manifesting.
            f.ticks(101);
            f.p.snapTo(f.at);
            f.p.setYRot(0F);
            f.p.setXRot(0F);
            f.ck(BlackKnightFlock.manifest(f.p, first.source()), "one external soul materializes");
            Mob body = BlackKnightFlock.body(f.p);
            f.ck(body instanceof WildBeyonderEntity w && w.pathway().equals("tyrant")
                            && w.sequence() == 5 && w.skinVariant() == 2 && w.slim(),
                    "original pathway sequence and visual identity retained");
            // Only one manifestation may exist at a time, and activate must throw IOException for
            // a source that is already manifested.
            f.ck(!BlackKnightFlock.manifest(f.p, souls.get(1).source()), "second manifestation rejected");
            boolean denied = false;
            try {
                archive(f).activate(f.p.getUUID(), first);
            } catch (IOException expected) {
                denied = true;
            }
            f.ck(denied, "same source cannot also lend powers");

            Zombie enemy = f.zombie(0, 7);
            body.snapTo(f.at.add(0, 0, 2));
            f.fresh(enemy);
            // Picks the first candidate spell that is not self-targeted, has range 5 or more and
            // has condition "none". If none qualifies, it falls back to the first candidate.
            String spell = first.candidates().stream().filter(id -> {
                WildBeyonderSpellbook.Spell s = WildBeyonderSpellbook.get(id);
                return !s.self() && s.range() >= 5 && s.condition().equals("none");
            }).findFirst().orElse(first.candidates().getFirst());
            f.ck(!BlackKnightFlock.allowedTechnique(body, "sun_4_holy_spear"),
                    "higher or foreign powers never fabricated");
            WildBeyonderSpellbook.Spell candidate = WildBeyonderSpellbook.get(spell);
            // Self spells target the body itself, and all others target the enemy zombie.
            f.ck(WildBeyonderPowers.controlledCast(body, f.p, spell, candidate.self() ? body : enemy),
                    "original native executor begins a real source skill");
            double sp = WildBeyonderPowers.spirituality(body);
            f.ck(sp < WildBeyonderSpellbook.maxSpirituality(5), "source executor pays source spirituality");
            // Waits the spell's windup plus three ticks, after which the cast marker must be gone
            // from persistent data.
            f.ticks(candidate.windup() + 3);
            f.ck(!body.getPersistentData().contains("lotm_wild_power_cast"),
                    "native windup resolves");

            f.fresh(body);
            float full = body.getHealth();
            body.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 12F);
            float remaining = body.getHealth();
            f.ck(remaining < full, "manifestation takes native damage");
            BlackKnightFlock.clear(f.p);
            // After recall, the stored integrity must not exceed the health left after the hit.
            // The 0.01 margin absorbs float rounding.
            f.ck(!body.isAlive() && archive(f).vessel(first).integrity() <= remaining + .01,
                    "recall removes body and saves damage");
            f.ticks(101);
            f.ck(BlackKnightFlock.manifest(f.p, first.source()), "damaged soul may remanifest");
            body = BlackKnightFlock.body(f.p);
            f.ck(body.getHealth() <= remaining + .01, "recall never heals soul");
            f.ck(WildBeyonderPowers.spirituality(body) <= sp + .1, "recall does not refill spirituality");

            // The logout event is posted directly on the NeoForge bus so the flock's logout
            // handling runs without a real disconnect.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p));
            f.ck(!BlackKnightFlock.active(f.p) && body.isRemoved(), "logout suspends external actor");
            // Reloading the archive must keep all nine souls and the recorded damage.
            ShepherdArchive.reload(server);
            f.ck(archive(f).owned(f.p.getUUID(), ShepherdArchive.Status.SOUL).size() == 9
                            && archive(f).vessel(first).integrity() <= remaining + .01,
                    "archive reload preserves custody and damage");
            f.ticks(101);
            f.ck(BlackKnightFlock.manifest(f.p, first.source()),
                    "lease can be reacquired after suspension");

            body = BlackKnightFlock.body(f.p);
            LivingDeathEvent fakeDeath = new LivingDeathEvent(body, f.l.damageSources().mobAttack(enemy));
            // The death handler sees the event before it is cancelled. Confirming afterwards must
            // leave the status at SOUL, because only confirmed deaths release custody.
            BlackKnightFlock.died(fakeDeath);
            fakeDeath.setCanceled(true);
            BlackKnightFlock.confirmedDeaths();
            f.ck(archive(f).find(first.source()).status() == ShepherdArchive.Status.SOUL,
                    "cancelled death cannot destroy custody");
            // A real 10000-damage kill followed by confirmation must move the source to RELEASED
            // and end the active manifestation.
            body.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10000F);
            BlackKnightFlock.confirmedDeaths();
            f.ck(archive(f).find(first.source()).status() == ShepherdArchive.Status.RELEASED
                            && !BlackKnightFlock.active(f.p),
                    "confirmed destruction permanently releases source");
            f.ck(!BlackKnightFlock.manifest(f.p, first.source()), "lost source cannot be recreated");

            Zombie nonhuman = f.zombie(0, 4);
            // A plain zombie becomes a ranked source purely through the lotm_pathway and
            // lotm_sequence persistent tags. It is captured with an explicit capacity of 9.
            nonhuman.getPersistentData().putString("lotm_pathway", "tyrant");
            nonhuman.getPersistentData().putInt("lotm_sequence", 5);
            nonhuman.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 10000F);
            ShepherdArts.confirmDeaths(f.server);
            ShepherdArchive.Soul actualEcho = archive(f).find(nonhuman.getUUID());
            f.ck(actualEcho != null, "ranked nonhuman source recorded by existing S5 pipeline");
            ShepherdArchive.Soul actualSoul = archive(f).capture(actualEcho, 9, RevampSupport.now(f.p));
            f.ticks(101);
            f.ck(BlackKnightFlock.manifest(f.p, actualSoul.source()), "nonhuman source can manifest");
            f.ck(BlackKnightFlock.body(f.p).getType() == EntityTypes.ZOMBIE
                            && BeyonderActors.pathway(BlackKnightFlock.body(f.p)).equals("tyrant"),
                    "original species and pathway preserved on physical body");
            BlackKnightFlock.clear(f.p);

            // The report fields other than checks are fixed values written by this code.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", f.checks);
            report.addProperty("nativeServerPlayers", 2);
            report.addProperty("connectedClientMultiplayer", false);
            report.addProperty("clientVisualQA", false);
            // The path is relative, so it resolves against the server's working directory.
            Path output = Path.of("build-reports/black-knight-s4/native.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }
}
