/*
 * Runs an in-server smoke test of the three equipment modules returned by DawnArts.ids() for the
 * twilight_giant path. It uses DawnFixture's probe player, a zombie target and a stone-floored
 * arena. Each section calls f.ready to reset the probe and bind one module, then drives real
 * casts, attacks, ticks and damage. It then asserts on spirituality, attribute values, item
 * durability, inventory counts and the DawnArts JSON snapshot. A failed check throws and ends the
 * run, and the try-with-resources block closes the fixture either way; on success the report is
 * written and the number of checks made is returned.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class DawnArtsSmoke {
    public static int run(MinecraftServer server) throws Exception {
        // 14592 is the x block coordinate of the arena base. Closing the fixture removes the probe
        // and tracked entities and puts back the saved blocks, game time and difficulty.
        try (DawnFixture f = new DawnFixture(server, 14592)) {
            DawnFixture.Probe p = f.p;
            ServerLevel level = f.l;
            f.ready(7, "revamp_gigante_crepusculo_resposta");
            f.ck(DawnArts.ids().size() == 3, "three equipment-knowledge modules");
            // For each module, a character at the definition's own sequence acquires it, while the
            // next number up and a sun character at sequence 5 do not, so acquisition checks both
            // the path and the sequence.
            for (String id : DawnArts.ids()) {
                RevampModules.Definition d = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("twilight_giant", d.sequence()), id), "unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("twilight_giant", d.sequence() + 1), id), "rank gate " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "path gate " + id);
            }

            Zombie target = f.zombie(0.0D, 2.0D);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            f.aim(target.getEyePosition());
            // Casting the response with no parry behind it must leave spirituality unchanged and
            // set no technique ticks.
            double before = f.sp();
            f.cast();
            f.near(f.sp(), before, "response without actual parry free");
            f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "no invented parry opening");

            f.bind("revamp_gigante_crepusculo_golpe");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            f.fresh(target);
            float health = target.getHealth();
            p.attack(target);
            // The damage from a plain axe hit is kept as the baseline for later comparisons. The
            // probe always reports full attack strength, so each hit is fully charged.
            double base = health - target.getHealth();
            f.ck(base > 0.0D, "native axe establishes baseline");

            f.ticks(21);
            before = f.sp();
            // The first aux with an axe in hand should charge 7.6 spirituality and select the
            // heavy technique.
            f.aux();
            f.near(f.sp(), before - 7.6D, "contextual passive technique pays only once");
            f.ck(f.arts().get("technique").getAsString().equals("heavy"), "held axe chooses heavy technique");
            f.fresh(target);
            f.aim(target.getEyePosition());
            health = target.getHealth();
            p.attack(target);
            // Expected damage is the baseline plus 2.2. For example, if the plain hit had dealt 9
            // HP, this hit must deal 11.2, within 0.04.
            f.near(health - target.getHealth(), base + 2.2D, "real charged heavy hit adds base two before native Warrior bonus");
            f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "one physical contact consumes technique");
            // A second identical hit must fall back to the baseline, which shows the bonus was
            // spent on the first contact.
            f.fresh(target);
            health = target.getHealth();
            p.attack(target);
            f.near(health - target.getHealth(), base, "no repeated special bonus");
            // Another aux straight after the hit must cost nothing, because the recovery from the
            // first technique is still running.
            before = f.sp();
            f.aux();
            f.near(f.sp(), before, "shared technique recovery persists after hit");

            // Reach expires on its own; the sweep modifier is removed by session cleanup.
            f.ready(7, "revamp_gigante_crepusculo_golpe");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TRIDENT));
            // Reach is read before aux, so the checks assert that the modifier adds exactly 1.0
            // and is gone again after 81 ticks.
            double reach = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
            f.aux();
            f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach + 1.0D, "native spear reach modifier");
            f.ticks(81);
            f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach, "expired reach removed");

            f.ready(7, "revamp_gigante_crepusculo_golpe");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            // The sword's sweep ratio must rise by 0.35 and drop back to its prior value as soon
            // as DawnArts.clear runs, without any ticks passing.
            double sweep = p.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO);
            f.aux();
            f.near(p.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO), sweep + 0.35D, "sword uses actual native sweep attribute");
            DawnArts.clear(p);
            f.near(p.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO), sweep, "session cleanup restores sweep attribute");

            f.ready(7, "revamp_gigante_crepusculo_golpe");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            f.ticks(21);
            f.aux();
            // The arrow is spawned by hand with a sideways x speed of 0.2 and a forward z speed of
            // 2.0. After addFreshEntity the x part must be zero while z stays above 1.9, and the
            // technique must be used up.
            f.aim(p.getEyePosition().add(0.0D, 0.0D, 10.0D));
            Arrow arrow = new Arrow(level, p, new ItemStack(Items.ARROW), p.getMainHandItem());
            arrow.setDeltaMovement(new Vec3(0.2D, 0.1D, 2.0D));
            level.addFreshEntity(arrow);
            // Tracked in actors so the fixture discards it on close.
            f.actors.add(arrow);
            f.near(arrow.getDeltaMovement().x, 0.0D, "one real arrow steadied without random side component");
            f.ck(arrow.getDeltaMovement().z > 1.9D, "native speed preserved");
            f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "arrow consumes one technique");

            // A hit taken while guarding opens the response window.
            f.ready(7, "revamp_gigante_crepusculo_guarda");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            // The zombie is put back two blocks south of the arena centre, since earlier hits may
            // have pushed it, and the area is made visible again before aiming.
            target.snapTo(f.at.add(0, 0, 2));
            f.area.ensureVisible();
            f.aim(target.getEyePosition());
            f.fresh(target);
            health = target.getHealth();
            p.attack(target);
            // A plain sword hit before guarding gives the baseline for the response bonus.
            double swordBase = health - target.getHealth();
            f.cast();
            f.ck(MartialPowers.guarding(p), "native timed guard starts");
            // fresh clears the probe's invulnerability frames, so the 8-point hit is processed
            // while the guard is up.
            f.fresh(p);
            p.hurtServer(level, level.damageSources().mobAttack(target), 8.0F);
            f.ck(f.arts().get("response").getAsBoolean(), "confirmed native parry creates response window");
            // The guard is released without sneaking before the response module is bound and cast.
            f.release(false);
            f.bind("revamp_gigante_crepusculo_resposta");
            before = f.sp();
            f.cast();
            f.near(f.sp(), before - 7.6D, "parry response paid");
            // 20 ticks is one second at the server's 20 ticks per second.
            f.ck(f.arts().get("techniqueTicks").getAsInt() == 20, "one second actual response");
            f.fresh(target);
            f.aim(target.getEyePosition());
            health = target.getHealth();
            p.attack(target);
            // For example, a 7 HP plain sword hit means the response hit must deal 10.3.
            f.near(health - target.getHealth(), swordBase + 3.3D, "real response adds three base HP before native Warrior scaling");

            // Workbench repair with physical material and no SP cost.
            f.ready(7, "revamp_gigante_crepusculo_manutencao");
            BlockPos bench = f.base.south(2);
            // Flag 2 sends the block change to clients without neighbour updates.
            level.setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), 2);
            ItemStack diamond = new ItemStack(Items.DIAMOND_SWORD);
            diamond.setDamageValue(150);
            diamond.set(DataComponents.CUSTOM_NAME, Component.literal("Conserved field sword"));
            p.setItemInHand(InteractionHand.MAIN_HAND, diamond);
            p.getInventory().add(new ItemStack(Items.IRON_INGOT, 2));
            // Aiming 0.499 above the block centre points just inside the bench's top face.
            f.aim(Vec3.atCenterOf(bench).add(0, 0.499D, 0));
            before = f.sp();
            f.cast();
            // Holding only iron ingots, the cast must not start work on a diamond sword.
            f.ck(!DawnArts.busy(p), "iron cannot repair native diamond equipment");
            p.getInventory().add(new ItemStack(Items.DIAMOND, 2));
            // A sneaking cast is the preview; it must neither start work nor change durability.
            f.shift();
            f.ck(!DawnArts.busy(p) && diamond.getDamageValue() == 150, "preview performs no repair");
            f.cast();
            f.ck(DawnArts.busy(p), "actual workbench starts six second work");
            // Turning the probe away during the six-second job (120 ticks) must not cancel it.
            p.setYRot(70.0F);
            f.ticks(120);
            // Damage goes from 150 to 54, so one diamond restored 96 points. One of the two
            // diamonds remains, and both iron ingots are untouched.
            f.ck(diamond.getDamageValue() == 54, "one native diamond repairs capped 96 durability");
            f.ck(p.getInventory().countItem(Items.DIAMOND) == 1 && p.getInventory().countItem(Items.IRON_INGOT) == 2, "exactly correct physical material consumed");
            f.ck(diamond.get(DataComponents.CUSTOM_NAME).getString().equals("Conserved field sword"), "custom component preserved");
            f.near(f.sp(), before, "physical maintenance costs no SP");
            // Right after finishing, the saved cooldown for the maintenance module reads exactly
            // 400 ticks.
            f.ck(PlayerService.state(p).cooldownRemaining("revamp_gigante_crepusculo_manutencao", f.clock.getGameTime()) == 400L, "repair recovery saved");

            f.ready(7, "revamp_gigante_crepusculo_manutencao");
            ItemStack iron = new ItemStack(Items.IRON_SWORD);
            iron.setDamageValue(100);
            p.setItemInHand(InteractionHand.MAIN_HAND, iron);
            p.getInventory().add(new ItemStack(Items.IRON_INGOT));
            f.aim(Vec3.atCenterOf(bench).add(0, 0.499D, 0));
            f.cast();
            f.ck(DawnArts.busy(p), "second physical repair starts");
            // Damage taken 60 ticks into the job must cancel it. After the full 120 ticks the
            // sword is still at 100 damage and the single ingot is still in the inventory.
            f.ticks(60);
            f.fresh(p);
            p.hurtServer(level, level.damageSources().mobAttack(target), 2.0F);
            f.ticks(60);
            f.ck(iron.getDamageValue() == 100 && p.getInventory().countItem(Items.IRON_INGOT) == 1, "actual damage cancels without repairing or consuming material");

            f.ready(7, "revamp_gigante_crepusculo_manutencao");
            iron = new ItemStack(Items.IRON_SWORD);
            iron.setDamageValue(100);
            p.setItemInHand(InteractionHand.MAIN_HAND, iron);
            p.getInventory().add(new ItemStack(Items.IRON_INGOT));
            f.aim(Vec3.atCenterOf(bench).add(0, 0.499D, 0));
            f.cast();
            // The bench is removed right after the job starts, so the job must end without
            // repairing the sword or taking the ingot.
            level.setBlock(bench, Blocks.AIR.defaultBlockState(), 2);
            f.ticks(120);
            f.ck(iron.getDamageValue() == 100 && p.getInventory().countItem(Items.IRON_INGOT) == 1, "removed bench invalidates before item commitment");

            // A confirmed parry opens a response that would otherwise be paid.
            f.ready(7, "revamp_gigante_crepusculo_guarda");
            f.aim(target.getEyePosition());
            f.cast();
            f.ck(MartialPowers.guarding(p), "native timed guard starts before denied response");
            f.fresh(p);
            p.hurtServer(level, level.damageSources().mobAttack(target), 8.0F);
            f.ck(f.arts().get("response").getAsBoolean(), "parry opens response before denied cast");
            f.release(false);
            // Use permission is denied for every player and position while the response is cast.
            // It is granted again afterwards so the rest of the run is not blocked.
            WorldService.setUsePermission((player, pos) -> false);
            before = f.sp();
            f.bind("revamp_gigante_crepusculo_resposta");
            f.cast();
            f.near(f.sp(), before, "claims deny new equipment action");
            WorldService.setUsePermission((player, pos) -> true);

            // 3 is recorded as the number of modules exercised.
            f.report("dawn-arts", 3);
            return f.checks;
        }
    }

    private DawnArtsSmoke() {}
}
