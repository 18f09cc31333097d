/*
 * Runs an in-game smoke suite on a live server through a SeaFixture and returns the fixture's
 * check count. It first walks every id from PracticalPassives and confirms that each is catalogued
 * as a passive with no cost, cooldown, windup or slot, that direct casts spend nothing, and that a
 * saved binding of it still loads but is emptied by migrateRevamp. It then readies one revamp
 * ability at a time with the private ready helper and measures its effect on a single zombie or on
 * the player. It ends with a Sun procession check and the legacy suite, run on the same fixture.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PracticalUsabilitySmoke {
    /**
     * Puts the player at the module's pathway and sequence, binds the id only when it is bindable,
     * and then moves the level clock and the player's own tick counter forward by 1000 together.
     * Any check keyed to either time base then sees the same gap since the previous scenario.
     */
    private static void ready(SeaFixture f, String id) {
        var d = RevampModules.get(id);
        f.ready(d.sequence(), "");
        PlayerService.save(f.p, CharacterState.adminSequence(d.design().pathway(), d.sequence()));
        if (PowerDefinitions.bindable(id)) f.bind(id);
        f.clock.setGameTime(f.clock.getGameTime() + 1000L); f.p.tickCount += 1000;
    }
    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture even when a check or cast throws.
        try (SeaFixture f = new SeaFixture(server, 29344)) {
            var p = f.p;
            for (String id : PracticalPassives.ids()) {
                var d = RevampModules.get(id);
                f.ck(d != null, "registered passive " + id);
                f.ck(d.design().kind().equals("passiva") && d.ability().role().equals("passive"), "same passive kind at both catalogue boundaries " + id);
                f.ck(d.cost() == 0 && d.cooldown() == 0 && d.windup() == 0 && !PowerDefinitions.bindable(id), "no cost or active slot for " + id);
                ready(f, id); double sp=f.sp();
                f.ck(!PlayerService.state(p).bind(0,0,id).allowed(), "server rejects passive binding " + id);
                // Calls the runtime directly and skips the binding, as a forged client request
                // would, so the spirit reading taken just before must stay put.
                RevampRuntime.cast(p,id); RevampRuntime.secondary(p,id);
                f.near(f.sp(), sp, "stale forged request cannot spend on passive " + id);
                // Round-trips the live state through JSON, marks it as revision 31 and writes the
                // passive id into the first binding slot, building a save in the older layout.
                JsonObject oldSave = JsonParser.parseString(PlayerService.state(p).toJson()).getAsJsonObject();
                oldSave.addProperty("revampRevision", 31);
                oldSave.getAsJsonArray("bindings").set(0, new JsonPrimitive(id));
                CharacterState migration = CharacterState.fromJson(oldSave.toString());
                f.ck(migration.bindings().getFirst().equals(id), "old passive binding remains readable for durable backup " + id);
                // Migration must turn that same slot into the empty string and not drop it.
                migration.migrateRevamp();
                f.ck(migration.bindings().getFirst().isEmpty(), "migration frees converted passive slot " + id);
            }

            ready(f, "revamp_visionary_observar");
            var enemy = f.zombie(0, 2); f.fresh(p); var hp=p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8); f.near(hp-p.getHealth(), 6, "Spectator reacts without reading setup");
            f.fresh(p); hp=p.getHealth(); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8);
            f.near(hp-p.getHealth(), 8, "passive has real recovery");

            ready(f, "revamp_white_tower_deducao");
            // The first, unmeasured hit lets the passive register this attacker; the measured
            // repeat hit of 8 must then cost 5.6, which is 70% of it.
            enemy.snapTo(f.at.add(0,0,2)); f.fresh(p); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8); f.fresh(p); hp=p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8); f.near(hp-p.getHealth(), 5.6, "Reader adapts to repeat attacker automatically");

            ready(f, "revamp_white_tower_debate");
            enemy.snapTo(f.at.add(0,0,6)); f.aim(enemy.getEyePosition()); var sp=f.sp(); f.cast();
            f.ck(enemy.hasEffect(MobEffects.WEAKNESS), "debate affects ordinary enemy without merchant or sample");
            f.ck(enemy.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > f.clock.getGameTime(), "debate actual silence");
            f.near(f.sp(), sp-RevampModules.get("revamp_white_tower_debate").cost(), "debate pays once");

            ready(f, "revamp_white_tower_tecnica");
            // The zombie gets an iron sword so the disarm can be seen both in its hand and as a
            // dropped item.
            enemy.snapTo(f.at.add(0,0,2)); enemy.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD)); f.aim(enemy.getEyePosition());
            f.cast(); f.fresh(p); hp=p.getHealth(); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8);
            // The first hit of 8 must cost 4, half of it.
            f.near(hp-p.getHealth(), 4, "empty-handed unstudied guard halves first hit");
            f.ck(enemy.getMainHandItem().isEmpty(), "guard disarms actual ordinary mob");
            // Looks for iron sword item entities within 3 blocks of the zombie's box; exactly one
            // must exist, so the sword was neither lost nor duplicated. The drops are then added
            // to f.actors.
            var drops=f.l.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, enemy.getBoundingBox().inflate(3), e -> e.getItem().is(Items.IRON_SWORD));
            f.ck(drops.size()==1, "disarmed equipment conserved exactly once"); f.actors.addAll(drops);

            ready(f, "revamp_visionary_acalmar");
            // The player starts 8 below maximum health and casts while sneaking; after 20 ticks
            // health must be 4 above that starting point.
            p.setHealth(p.getMaxHealth()-8); hp=p.getHealth(); p.setShiftKeyDown(true); f.cast(); p.setShiftKeyDown(false); f.ticks(20);
            f.near(p.getHealth(), hp+4, "therapy heals arbitrary missing HP without recent mental event");

            ready(f, "revamp_visionary_emocional");
            // Clears effects and the mind-resist timestamp left over from earlier scenarios, so
            // the speed check reflects only this cast.
            enemy.snapTo(f.at.add(0,0,4)); enemy.removeAllEffects(); enemy.getPersistentData().remove("lotm_mind_resist_until"); f.aim(enemy.getEyePosition()); f.aux(); f.cast(); f.ticks(12);
            // 0.23 is the zombie's base movement speed, so any value below it shows a slow was
            // applied.
            f.ck(enemy.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) < 0.23, "influence works without emotion-reading activation");

            ready(f, "revamp_error_sonho");
            enemy.snapTo(f.at.add(0,0,4)); f.fresh(enemy); p.setHealth(p.getMaxHealth()-6); hp=enemy.getHealth(); f.aim(enemy.getEyePosition()); f.cast(); f.ticks(20);
            f.ck(enemy.getHealth() < hp && enemy.hasEffect(MobEffects.SLOWNESS), "dream siphon works on awake ordinary mob");

            ready(f, "revamp_white_tower_contrafeitico");
            enemy.snapTo(f.at.add(0,0,4)); f.fresh(enemy); hp=enemy.getHealth(); f.aim(enemy.getEyePosition()); f.cast(); f.near(hp-enemy.getHealth(), 6, "counterspell useful without specific cast evidence");

            ready(f, "revamp_visionary_alterar");
            enemy.snapTo(f.at.add(0,0,4)); f.fresh(enemy); hp=enemy.getHealth(); f.aim(enemy.getEyePosition()); f.cast(); f.ticks(20);
            f.near(hp-enemy.getHealth(), 6, "dream alteration has waking combat use");

            ready(f, "revamp_door_carga"); f.cast();
            // A three-row chest menu has 27 container slots plus the player's 36 inventory slots,
            // which gives 63.
            f.ck(p.containerMenu != p.inventoryMenu && p.containerMenu.slots.size() == 63, "dimensional storage opens real ender inventory without item");
            // Closes the menu and restores the inventory menu so later scenarios run with no
            // container open.
            p.containerMenu.removed(p); p.containerMenu=p.inventoryMenu;

            ready(f, "revamp_visionary_travessia"); f.cast();
            f.ck(p.getZ() > f.at.z+4 && p.hasEffect(MobEffects.INVISIBILITY), "dream traversal works outside sleep state");

            ready(f, "revamp_white_tower_ensinar"); sp=f.sp(); f.cast();
            f.ck(p.getPersistentData().getStringOr("lotm_shared_countermeasure", "").equals("*"), "lesson protects without prior learned skill");
            f.near(f.sp(), sp-RevampModules.get("revamp_white_tower_ensinar").cost(), "lesson pays without prerequisite");

            ready(f, "revamp_white_tower_contrafeitico"); enemy.snapTo(f.at.add(0,0,4)); f.aim(enemy.getEyePosition()); sp=f.sp();
            // The permission hook denies every use during this cast and then allows every use
            // again, so the scenarios that follow are not blocked.
            WorldService.setUsePermission((who,pos)->false); f.cast(); f.near(f.sp(), sp, "protected use still denied without consumption"); WorldService.setUsePermission((who,pos)->true);

            // The Sun sequence 5 ability is set up by hand rather than through ready, with an
            // explicit pathway, sequence and binding.
            f.ready(5, ""); PlayerService.save(p, CharacterState.adminSequence("sun", 5)); f.bind("sun_5_r2_refugio_da_procissao");
            enemy.snapTo(f.at.add(0,0,2)); f.aim(enemy.getEyePosition()); f.cast(); f.fresh(p); hp=p.getHealth(); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
            f.near(hp-p.getHealth(), 5, "procession protects solo caster without villagers");
            // 301 ticks is just past fifteen seconds at 20 ticks per second; after a SunPowers
            // tick, the same 10-damage hit must land in full where it was halved before.
            f.clock.setGameTime(f.clock.getGameTime()+301); br.com.dalnoren.server.sun.SunPowers.tick(p); f.fresh(p); hp=p.getHealth(); p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10);
            f.near(hp-p.getHealth(), 10, "procession expires after fifteen seconds");
            // Clears the Sun state for this player before the legacy suite reuses the fixture.
            br.com.dalnoren.server.sun.SunPowers.clear(p.getUUID());
            LegacyPracticalSmoke.run(f);
            // The report total counts both the current and the legacy passive catalogues.
            f.report("practical-usability-0797", PracticalPassives.ids().size()+LegacyPracticalPassives.ids().size()); return f.checks;
        }
    }
    private PracticalUsabilitySmoke() {}
}
