/*
 * Maps each of six formula indexes to a dose item and three reagents. It checks and consumes a
 * player's main inventory for brewing one to three doses, where each dose needs one water bottle
 * and one of every reagent. Callers check has and room before take. Take repeats the has check and
 * throws if the inputs changed in between.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/** Formula ids, reagents and input checks for laboratory doses. */
public final class LaboratoryRecipe {
	public static final List<String> NAMES = List.of(
			"solar_water", "specific_antidote", "vigor", "scent_veil", "sedative", "mental_ward");

	/**
	 * Indexes 0 to 5 match the six names, and the switch in reagents covers the same range.
	 */
	public static boolean valid(int formula) { return formula >= 0 && formula < NAMES.size(); }

	public static boolean water(ItemStack stack) {
		// A missing potion component counts as empty, which is not water.
		return stack.is(Items.POTION) && stack.getOrDefault(DataComponents.POTION_CONTENTS,
				PotionContents.EMPTY).is(Potions.WATER);
	}

	public static List<Item> reagents(int formula) {
		return switch (formula) {
			case 0 -> List.of(Items.GLOWSTONE_DUST, Items.DANDELION, Items.HONEYCOMB);
			case 1 -> List.of(Items.CHARCOAL, Items.DANDELION, Items.SUGAR);
			case 2 -> List.of(Items.SUGAR, Items.REDSTONE, Items.WHEAT);
			case 3 -> List.of(Items.LILAC, Items.FERMENTED_SPIDER_EYE, Items.SUGAR);
			case 4 -> List.of(Items.POPPY, Items.RED_MUSHROOM, Items.KELP);
			case 5 -> List.of(Items.LILY_OF_THE_VALLEY, Items.AMETHYST_SHARD, Items.HONEYCOMB);
			default -> throw new IllegalArgumentException("laboratory_formula");
		};
	}

	public static Item item(int formula) {
		if (!valid(formula)) throw new IllegalArgumentException("laboratory_formula");
		return LotmMod.LABORATORY_DOSES.get(NAMES.get(formula)).get();
	}

	public static ItemStack waterBottle() {
		return PotionContents.createItemStack(Items.POTION, Potions.WATER);
	}

	/**
	 * Scans slots 0 to 35 and sums stack sizes, so two stacks of 1 and 2 water bottles count as 3.
	 */
	public static int waters(ServerPlayer p) {
		int n = 0;
		for (int i = 0; i < 36; i++) {
			ItemStack s = p.getInventory().getItem(i);
			if (water(s)) n += s.getCount();
		}
		return n;
	}

	/**
	 * For formula 2 and amount 2, the player needs 2 water bottles plus 2 each of sugar, redstone
	 * and wheat.
	 */
	public static boolean has(ServerPlayer p, int f, int amount) {
		return valid(f) && amount >= 1 && amount <= 3
				&& waters(p) >= amount
				&& reagents(f).stream().allMatch(i -> ArcaneGeometry.count(p, i) >= amount);
	}

	public static boolean room(ServerPlayer p, int f, int amount) {
		if (!valid(f) || amount < 1 || amount > 3) return false;
		ItemStack out = new ItemStack(item(f), amount);
		for (int i = 0; i < 36; i++) {
			ItemStack s = p.getInventory().getItem(i);
			// A single slot must take the whole amount. For amount 2, a matching stack one short
			// of full fails, and the loop moves on to other slots.
			if (s.isEmpty() || (ItemStack.isSameItemSameComponents(s, out)
					&& s.getCount() + amount <= s.getMaxStackSize())) return true;
		}
		return false;
	}

	private static void remove(List<ItemStack> slots, Item item, int amount) {
		for (ItemStack s : slots) {
			// A null item matches water bottles. Stacks are drained in list order; if matching
			// stacks run out before amount reaches zero, the remainder is left unremoved.
			if (item == null ? water(s) : s.is(item)) {
				int n = Math.min(s.getCount(), amount); s.shrink(n); amount -= n;
				if (amount == 0) return;
			}
		}
	}

	public static void take(ServerPlayer p, int f, int amount) {
		if (!has(p, f, amount)) throw new IllegalStateException("laboratory_inputs_changed");
		int n = amount;
		for (int i = 0; i < 36 && n > 0; i++) {
			ItemStack s = p.getInventory().getItem(i);
			if (water(s)) {
				// Water is taken from the lowest slots first.
				int k = Math.min(n, s.getCount()); s.shrink(k); n -= k;
			}
		}
		for (Item i : reagents(f)) ArcaneGeometry.take(p, i, amount);
		// Sends the changed slots to the client so its view matches the server inventory.
		p.containerMenu.broadcastChanges();
	}

	/**
	 * Diagnosed doses last 250 instead of 200, halve fatigue from 160 to 80 and raise protection
	 * from 100 to 125.
	 */
	public static int duration(boolean diagnosed) { return diagnosed ? 250 : 200; }
	public static int fatigue(boolean diagnosed) { return diagnosed ? 80 : 160; }
	public static int protection(boolean diagnosed) { return diagnosed ? 125 : 100; }

	private LaboratoryRecipe() { }
}
