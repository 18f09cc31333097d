/*
 * Runs an in-server smoke test of the white_tower investigation arts on a SeaFixture probe player.
 * It checks the unlock rules, then the passive field evidence that real movement and real block
 * changes produce, and that this evidence survives serialization and range checks. It then casts
 * debate and technique at a zombie and measures weakness, resource debit and damage taken. Each
 * phase first calls ready, then aims at the zombie and casts. Check results build up in the
 * fixture, and run returns f.checks after the report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class InvestigationSmoke {
    private InvestigationSmoke() {}

    /**
     * Resets the probe between phases: saving a fresh sequence-7 white_tower state replaces
     * whatever the last phase left behind. The art is bound only when PowerDefinitions says it can
     * be bound. The game clock then jumps 1000 ticks.
     */
    private static void ready(SeaFixture f, String id) {
        f.ready(7, "");
        PlayerService.save(f.p, CharacterState.adminSequence("white_tower", 7));
        if (PowerDefinitions.bindable(id)) f.bind(id);
        f.clock.setGameTime(f.clock.getGameTime() + 1000);
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 13056)) {
            SeaFixture.Probe p = f.p;
            ready(f, "revamp_white_tower_deducao");

            // Each art must unlock at exactly the sequence it declares for white_tower, and never
            // for another pathway such as fool 5.
            for (String id : InvestigationArts.ids()) {
                RevampModules.Definition d = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("white_tower", d.sequence()), id),
                        "exact unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id),
                        "no foreign unlock " + id);
            }

            Zombie z = f.zombie(0, 4);
            f.aim(z.getEyePosition());
            // The stored evidence is cleared first, so a matching "step" fact after 10 ticks can
            // only come from this zombie's UUID.
            p.getPersistentData().remove("lotm_field_evidence");
            f.ticks(10);
            f.ck(FieldEvidence.load(p).facts.stream().anyMatch(v -> v.kind().equals("step")
                    && v.actor().equals(z.getUUID())), "passive evidence records actual visible movement");

            BlockPos stone = f.base.east(2);
            f.l.setBlock(stone, Blocks.COBBLESTONE.defaultBlockState(), 2);
            // This first break event is posted while the cobblestone is still in place, so no
            // block really changes and no "break" fact is expected.
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(f.l, stone, f.l.getBlockState(stone), p));
            f.ticks(1);
            f.ck(FieldEvidence.load(p).facts.stream().noneMatch(v -> v.kind().equals("break")),
                    "failed break does not create evidence");
            // This time the event is followed by really setting air, so the block change exists
            // and a "break" fact must appear.
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(f.l, stone, f.l.getBlockState(stone), p));
            f.l.setBlock(stone, Blocks.AIR.defaultBlockState(), 2);
            f.ticks(1);
            f.ck(FieldEvidence.load(p).facts.stream().anyMatch(v -> v.kind().equals("break")),
                    "actual block change is recorded");

            String raw = FieldEvidence.load(p).write();
            f.ck(FieldEvidence.read(raw).facts.size() == FieldEvidence.load(p).facts.size(),
                    "evidence survives serialization");
            // Sets the first fact's x to Integer.MAX_VALUE in the raw JSON, and read must reject
            // it with IllegalArgumentException.
            JsonObject bad = JsonParser.parseString(raw).getAsJsonObject();
            bad.getAsJsonArray("facts").get(0).getAsJsonObject().addProperty("x", Integer.MAX_VALUE);
            boolean rejected = false;
            try { FieldEvidence.read(bad.toString()); }
            catch (IllegalArgumentException expected) { rejected = true; }
            f.ck(rejected, "out-of-range persisted evidence rejected");

            ready(f, "revamp_white_tower_debate");
            z.snapTo(f.at.add(0, 0, 4));
            f.aim(z.getEyePosition());
            // Resource before the cast; afterwards it must be close to this value minus debate's
            // catalog cost.
            double sp = f.sp();
            f.cast();
            f.ck(z.hasEffect(MobEffects.WEAKNESS), "debate weakens ordinary foe without merchant or sample");
            f.near(f.sp(), sp - RevampModules.get("revamp_white_tower_debate").cost(),
                    "debate actual resource debit");

            ready(f, "revamp_white_tower_tecnica");
            z.snapTo(f.at.add(0, 0, 2));
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            f.aim(z.getEyePosition());
            f.cast();
            f.fresh(p);
            float hp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 8.0F);
            // Frontal guard: the 8.0 hit must land as about 4.0 health lost, half the damage.
            f.near(hp - p.getHealth(), 4.0, "guard without studied pattern halves frontal damage");
            f.ck(z.getMainHandItem().isEmpty(), "actual weapon removed");
            List<ItemEntity> drops = f.l.getEntitiesOfClass(ItemEntity.class,
                    z.getBoundingBox().inflate(3),
                    e -> e.getItem().is(Items.IRON_SWORD));
            f.ck(drops.size() == 1 && drops.getFirst().getItem().getCount() == 1,
                    "one conserved weapon drop");
            // The sword drops found near the zombie go onto the fixture's actors list.
            f.actors.addAll(drops);
            f.fresh(p);
            hp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 8.0F);
            // A second 8.0 hit must cost about 5.6 health, which is 8 × 0.7. The guard does not
            // apply again, and a separate 30% reduction remains.
            f.near(hp - p.getHealth(), 5.6,
                    "spent guard cannot repeat; passive deduction independently reduces next hit");

            ready(f, "revamp_white_tower_tecnica");
            z.snapTo(f.at.add(0, 0, 2));
            f.aim(z.getEyePosition());
            f.cast();
            // A yaw of 180 turns the player away from the zombie placed at +z, so the hit comes
            // from outside the guarded front and the full 8.0 is expected.
            p.setYRot(180);
            f.fresh(p);
            hp = p.getHealth();
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 8.0F);
            f.near(hp - p.getHealth(), 8.0, "flanking still defeats frontal guard");

            ready(f, "revamp_white_tower_debate");
            z.snapTo(f.at.add(0, 0, 4));
            f.aim(z.getEyePosition());
            sp = f.sp();
            // Denies use permission everywhere; the cast must then leave the resource unchanged.
            // Allow-all is put back before the report.
            WorldService.setUsePermission((who, at) -> false);
            f.cast();
            f.near(f.sp(), sp, "protected action remains free and ineffective");
            WorldService.setUsePermission((who, at) -> true);
            f.report("investigation-usability", 4);
            return f.checks;
        }
    }
}
