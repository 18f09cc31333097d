/*
 * Runs a scripted in-server acceptance pass over the three equipment-knowledge modules listed by
 * DawnArts.ids(), driving one fixture's player and zombie through casts, auxiliary uses and real
 * attacks. Each scenario opens with f.ready and reuses the same player, zombie and level, so the
 * order of steps matters: values such as spiritual power, health or an attribute are snapshotted
 * right before an action and compared after it. Each f.ck or f.near adds to the fixture's check
 * count, which run returns.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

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
import net.minecraft.world.phys.Vec3;

/** Runtime acceptance for equipment knowledge, parry response and durable field repair. */
public final class DawnArtsSmoke {
	public static int run(MinecraftServer server) throws Exception {
		// Try-with-resources closes the fixture even when a check or tick throws, so the spawned
		// actors and the area are released on every exit path.
		try (DawnFixture f = new DawnFixture(server, 14592)) {
			DawnFixture.Probe p = f.p;
			ServerLevel l = f.l;
			f.ready(7, "revamp_gigante_crepusculo_resposta");
			f.ck(DawnArts.ids().size() == 3, "three equipment-knowledge modules");
			for (String id : DawnArts.ids()) {
				RevampModules.Definition d = RevampModules.get(id);
				// The gate is exact on sequence: the module is acquired at d.sequence() but not at
				// d.sequence()+1, and never on the "sun" path at sequence 5.
				f.ck(RevampModules.acquired(CharacterState.adminSequence("twilight_giant", d.sequence()), id), "unlock "+id);
				f.ck(!RevampModules.acquired(CharacterState.adminSequence("twilight_giant", d.sequence()+1), id), "rank gate "+id);
				f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "path gate "+id);
			}

			Zombie z = f.zombie(0, 2); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
			// No hit was received before this cast, so the response module must neither charge
			// power nor set techniqueTicks.
			f.aim(z.getEyePosition()); double sp = f.sp(); f.cast();
			f.near(f.sp(), sp, "response without actual parry free");
			f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "no invented parry opening");

			f.bind("revamp_gigante_crepusculo_golpe");
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
			// A plain axe hit gives the reference damage that later axe hits are measured against.
			f.fresh(z); float before = z.getHealth(); p.attack(z); double baseline = before - z.getHealth();
			f.ck(baseline > 0, "native axe establishes baseline");
			// The 21-tick wait comes before the auxiliary use, whose cost is expected to be 7.6
			// power, taken once.
			f.ticks(21); sp = f.sp(); f.aux();
			f.near(f.sp(), sp - 7.6, "contextual passive technique pays only once");
			f.ck(f.arts().get("technique").getAsString().equals("heavy"), "held axe chooses heavy technique");
			f.fresh(z); f.aim(z.getEyePosition()); before = z.getHealth(); p.attack(z);
			// The expected extra 2.2 here and 3.3 for the response hit keep the same 1.1 ratio to
			// their base values of two and three.
			f.near(before - z.getHealth(), baseline + 2.2, "real charged heavy hit adds base two before native Warrior bonus");
			f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "one physical contact consumes technique");
			// A second hit right after the bonus hit must match the baseline, and a later
			// auxiliary use must cost nothing.
			f.fresh(z); before = z.getHealth(); p.attack(z);
			f.near(before - z.getHealth(), baseline, "no repeated special bonus");
			sp = f.sp(); f.aux();
			f.near(f.sp(), sp, "shared technique recovery persists after hit");

			f.ready(7, "revamp_gigante_crepusculo_golpe");
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TRIDENT));
			double reach = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
			// A trident adds exactly 1.0 to interaction range, and after 81 ticks the range must
			// be back to its snapshot.
			f.aux(); f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach + 1.0, "native spear reach modifier");
			f.ticks(81); f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach, "expired reach removed");

			f.ready(7, "revamp_gigante_crepusculo_golpe");
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
			// The sword bonus lands on the sweeping damage ratio (+0.35), and DawnArts.clear must
			// undo it at once, without waiting for ticks.
			double ratio = p.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO); f.aux();
			f.near(p.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO), ratio + 0.35, "sword uses actual native sweep attribute");
			DawnArts.clear(p); f.near(p.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO), ratio, "session cleanup restores sweep attribute");

			f.ready(7, "revamp_gigante_crepusculo_golpe");
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
			f.ticks(21); f.aux(); f.aim(p.getEyePosition().add(0, 0, 10));
			// The arrow starts with a 0.2 sideways x component; the checks expect x reduced to
			// zero while z stays above 1.9 of its starting 2.
			Arrow arrow = new Arrow(l, p, new ItemStack(Items.ARROW), p.getMainHandItem()); arrow.setDeltaMovement(new Vec3(0.2, 0.1, 2));
			l.addFreshEntity(arrow); f.actors.add(arrow);
			f.near(arrow.getDeltaMovement().x, 0, "one real arrow steadied without random side component");
			f.ck(arrow.getDeltaMovement().z > 1.9, "native speed preserved");
			f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "arrow consumes one technique");

			f.ready(7, "revamp_gigante_crepusculo_guarda");
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
			z.snapTo(f.at.add(0,0,2)); f.area.ensureVisible(); f.aim(z.getEyePosition());
			// The sword baseline is taken apart from the axe baseline because the response bonus
			// is measured on a sword hit.
			f.fresh(z); before = z.getHealth(); p.attack(z); double swordBaseline = before - z.getHealth();
			f.cast(); f.ck(MartialPowers.guarding(p), "native timed guard starts");
			// An 8-damage mob attack lands while the guard is up, which must set the response
			// flag.
			f.fresh(p); p.hurtServer(l, l.damageSources().mobAttack(z), 8);
			f.ck(f.arts().get("response").getAsBoolean(), "confirmed native parry creates response window");
			f.release(false);

			f.bind("revamp_gigante_crepusculo_resposta");
			sp = f.sp(); f.cast(); f.near(f.sp(), sp - 7.6, "parry response paid");
			f.ck(f.arts().get("techniqueTicks").getAsInt() == 20, "one second actual response");
			f.fresh(z); f.aim(z.getEyePosition()); before = z.getHealth(); p.attack(z);
			f.near(before - z.getHealth(), swordBaseline + 3.3, "real response adds three base HP before native Warrior scaling");

			f.ready(7, "revamp_gigante_crepusculo_manutencao");
			// Starting damage 150 minus a repair capped at 96 gives the expected final damage of
			// 54.
			ItemStack sword = new ItemStack(Items.DIAMOND_SWORD); sword.setDamageValue(150);
			sword.set(DataComponents.CUSTOM_NAME, Component.literal("Conserved field sword"));
			p.setItemInHand(InteractionHand.MAIN_HAND, sword); sp = f.sp(); f.shift();
			// f.shift must only preview: nothing becomes busy and damage stays at 150.
			f.ck(!DawnArts.busy(p)&&sword.getDamageValue()==150, "repair preview performs no mutation");
			f.cast(); f.ck(DawnArts.busy(p), "empty-inventory field repair starts without a workbench");
			// Turning the player during the 120 ticks must not interrupt the repair.
			p.setYRot(70); f.ticks(120);
			f.ck(sword.getDamageValue()==54, "conjured repair restores the native ninety-six durability cap");
			f.ck(p.getInventory().countItem(Items.DIAMOND)==0&&p.getInventory().countItem(Items.IRON_INGOT)==0, "repair needs and mints no physical reagents");
			f.ck(sword.get(DataComponents.CUSTOM_NAME).getString().equals("Conserved field sword"), "custom component preserved");
			f.near(f.sp(), sp - RevampModules.get("revamp_gigante_crepusculo_manutencao").cost(), "spiritual maintenance pays the displayed cost once");
			// The cooldown is read at the current game time and must be the full 400 ticks right
			// after completion.
			f.ck(PlayerService.state(p).cooldownRemaining("revamp_gigante_crepusculo_manutencao", f.clock.getGameTime())==400, "repair recovery saved");

			f.ready(7, "revamp_gigante_crepusculo_manutencao");
			sword = new ItemStack(Items.IRON_SWORD); sword.setDamageValue(100); p.setItemInHand(InteractionHand.MAIN_HAND, sword);
			// Swapping the held item at 60 ticks, then waiting 60 more, covers the same 120 ticks
			// that a full repair took.
			sp = f.sp(); f.cast(); f.ticks(60); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE)); f.ticks(60);
			f.ck(sword.getDamageValue()==100&&!DawnArts.busy(p), "changing the actual target item cancels repair");
			f.near(f.sp(), sp, "changed target is not charged");

			f.ready(7, "revamp_gigante_crepusculo_manutencao");
			sword = new ItemStack(Items.IRON_SWORD); sword.setDamageValue(100); p.setItemInHand(InteractionHand.MAIN_HAND, sword);
			// With use permission denied, the cast must neither start the repair nor charge power.
			sp=f.sp(); WorldService.setUsePermission((who,pos)->false); f.cast();
			f.ck(!DawnArts.busy(p)&&sword.getDamageValue()==100, "protected field repair cannot start");
			f.near(f.sp(), sp, "protected repair does not charge");
			// Permission is reset to allow, so the next steps are not denied by accident.
			WorldService.setUsePermission((who,pos)->true);

			// A confirmed parry opens a response that would otherwise be paid.
			f.ready(7, "revamp_gigante_crepusculo_guarda"); f.aim(z.getEyePosition());
			f.cast(); f.ck(MartialPowers.guarding(p), "native timed guard starts before denied response");
			f.fresh(p); p.hurtServer(l, l.damageSources().mobAttack(z), 8);
			f.ck(f.arts().get("response").getAsBoolean(), "parry opens response before denied cast");
			f.release(false);
			// Permission is denied only after the parry opened the response, so the cast is
			// refused despite an open window.
			WorldService.setUsePermission((who,pos)->false); sp=f.sp(); f.bind("revamp_gigante_crepusculo_resposta"); f.cast();
			f.near(f.sp(), sp, "claims deny new equipment action"); WorldService.setUsePermission((who,pos)->true);
			f.report("dawn-arts", 3); return f.checks;
		}
	}
	/**
	 * The class has only the static run method, so its private constructor blocks instances.
	 */
	private DawnArtsSmoke() { }
}
