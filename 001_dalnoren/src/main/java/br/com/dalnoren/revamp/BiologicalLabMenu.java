/*
 * Runs a timed biology crafting session for one server player. The player picks one of three
 * recipes, adjusts a spirituality investment and starts a 100-tick countdown. Each server tick
 * counts down, shows particles, and at zero commits through BiologicalLab.create. Six
 * ContainerData slots carry all shared state and are synced to the client. Commit brackets create
 * with a persisted transaction tag, so that recover, run on construction and from recoverOnLogin,
 * can settle spirituality after an interrupted commit and return stored legacy inputs to the
 * player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;

public final class BiologicalLabMenu extends AbstractContainerMenu {
	/**
	 * Persistent key for a saved six-item input list; recover hands those items back and deletes
	 * the key.
	 */
	private static final String SESSION = "lotm_biology_inputs";
	/**
	 * Persistent key present only while commit runs, or after a stop between its first and last
	 * flush; recover reads it at the next open or login.
	 */
	private static final String TRANSACTION = "lotm_biology_transaction";
	// Slots: 0 recipe, 1 investment, 2 remaining ticks, 3 result, 4 spirituality, 5 biomass.
	private final ContainerData data = new SimpleContainerData(6);
	private final Player owner;
	private boolean closed;
	/**
	 * Character epoch captured when the menu opens; if the player's epoch later differs,
	 * stillValid fails and a running countdown aborts.
	 */
	private long epoch;

	public BiologicalLabMenu(int id, Inventory inv) {
		super((MenuType<?>) BiologicalLab.MENU.get(), id);
		owner = inv.player;
		addStandardInventorySlots(inv, 8, 167);
		// Investment starts at 20, the lowest value the step buttons allow.
		data.set(1, 20);
		addDataSlots(data);
		if (owner instanceof ServerPlayer p) {
			epoch = PlayerService.state(p).epoch();
			// Recovery runs before quote so the quoted spirituality already reflects any charge it
			// made.
			recover(p);
			quote(p);
		}
	}

	public int selected() {
		return data.get(0);
	}

	public int investment() {
		return data.get(1);
	}

	public int remaining() {
		return data.get(2);
	}

	public int error() {
		return data.get(3);
	}

	public int available() {
		return data.get(4);
	}

	public int biomass() {
		return data.get(5);
	}

	public BiologicalLab.Recipe recipe() {
		// The clamp keeps the index in 0..2, matching recipe buttons 100-102, whatever value sits
		// in slot 0.
		return BiologicalLab.RECIPES.get(Math.clamp(selected(), 0, 2));
	}

	public boolean matches() {
		// Only the biomass count is checked (at least 2); the recipe's own inputs are not
		// inspected here.
		return biomass() >= 2;
	}

	private void quote(ServerPlayer p) {
		// Spirituality is truncated to int for the data slot.
		data.set(4, (int) PlayerService.state(p).spirituality());
		data.set(5, BiologicalLab.biomass(p));
	}

	@Override
	public boolean stillValid(Player p) {
		// The client copy checks only owner and closed; the server also requires eligibility and
		// an unchanged epoch.
		return !closed && p == owner
				&& (!(p instanceof ServerPlayer s) || BiologicalLab.eligible(s) && PlayerService.state(s).epoch() == epoch);
	}

	@Override
	public boolean clickMenuButton(Player p, int button) {
		if (!(p instanceof ServerPlayer s) || !stillValid(p)) {
			return false;
		}
		quote(s);
		// Button 9 cancels by zeroing the timer and is accepted even mid-countdown; the result
		// slot is left as it was.
		if (button == 9) {
			data.set(2, 0);
			return true;
		}
		if (remaining() > 0) {
			return false;
		}
		if (button >= 100 && button < 103) {
			data.set(0, button - 100);
			return true;
		}
		if (button == 1 || button == 2) {
			// Buttons 1 and 2 step by 20 within [20, maximum]; at 20, button 1 gives 0, which
			// clamps back to 20.
			data.set(1, Math.clamp(investment() + (button == 1 ? -20 : 20), 20, BiologicalLab.maximum(s)));
			return true;
		}
		// Button 0 starts only with enough biomass and spirituality at least the investment;
		// nothing is spent yet.
		if (button != 0 || !matches() || PlayerService.state(s).spirituality() < investment()) {
			return false;
		}
		data.set(2, 100);
		// Result codes set in tick: 0 none, 1 failed, 2 made.
		data.set(3, 0);
		return true;
	}

	@Override
	public void tick() {
		if (!(owner instanceof ServerPlayer p) || closed) {
			return;
		}
		quote(p);
		if (remaining() > 0) {
			// Aborts with result 1 if the player turns ineligible, the epoch changes or biomass
			// falls below 2 mid-countdown.
			if (!stillValid(p) || !matches()) {
				data.set(2, 0);
				data.set(3, 1);
			} else {
				data.set(2, remaining() - 1);
				// The decrement comes first, so from 100 bursts fall at 95, 90, … 0: twenty in
				// all.
				if (remaining() % 5 == 0) {
					p.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1, p.getZ(), 8, .5, .5, .5,
							0);
				}
				if (remaining() == 0) {
					data.set(3, commit(p) ? 2 : 1);
					quote(p);
				}
			}
		}
		broadcastChanges();
	}

	public static void recoverOnLogin(ServerPlayer p) {
		// Building the menu runs recover through the constructor; removed then closes it and flush
		// saves the outcome.
		if (p.getPersistentData().contains(SESSION) || p.getPersistentData().contains(TRANSACTION)) {
			BiologicalLabMenu recovered = new BiologicalLabMenu(0, p.getInventory());
			recovered.removed(p);
			recovered.flush(p);
		}
	}

	private void flush(ServerPlayer p) {
		// Writes player data to disk at once so the persistent tags survive a stop.
		p.level().getServer().getPlayerList().getPlayerIo().save(p);
	}

	private boolean commit(ServerPlayer p) {
		// The id is passed to create, and recover later looks for a creation with this id.
		UUID id = UUID.randomUUID();
		CompoundTag pending = new CompoundTag();
		pending.putString("id", id.toString());
		pending.putString("recipe", recipe().id());
		pending.putInt("investment", investment());
		pending.putString("mode", "biomass");
		pending.putLong("epoch", epoch);
		// Spirituality before create, so recovery can compute the level it should end at.
		pending.putDouble("sp_before", PlayerService.state(p).spirituality());
		p.getPersistentData().put(TRANSACTION, pending);
		// The tag is saved before create runs, so an interrupted create is seen at next login.
		flush(p);

		boolean made = BiologicalLab.create(p, recipe(), investment(), id);
		flush(p);
		// The marker is dropped only after create's effects have been saved.
		p.getPersistentData().remove(TRANSACTION);
		flush(p);
		return made;
	}

	private void recover(ServerPlayer p) {
		SimpleContainer legacy = new SimpleContainer(6);
		boolean hadInputs = p.getPersistentData().contains(SESSION);
		if (hadInputs) {
			NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
			ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), p.getPersistentData().getCompoundOrEmpty(SESSION)),
					items);
			for (int i = 0; i < 6; i++) {
				legacy.setItem(i, items.get(i));
			}
		}
		// Absent tag yields an empty compound, so id is empty and the transaction branch is
		// skipped.
		CompoundTag pending = p.getPersistentData().getCompoundOrEmpty(TRANSACTION);
		String id = pending.getStringOr("id", "");
		if (!id.isEmpty()) {
			try {
				BiologicalLab.Creation receipt = BiologicalLab.read(p).value().creations.stream()
						.filter(c -> c.id.equals(id)).findFirst().orElse(null);
				if (receipt != null) {
					CharacterState c = PlayerService.state(p);
					if (pending.getStringOr("mode", "").equals("biomass")) {
						if (receipt.epoch == c.epoch() && pending.getLongOr("epoch", -1) == c.epoch()) {
							// Ceiling is sp_before minus investment; only spirituality above it is
							// spent, so a charge already made is not repeated. Example: sp_before
							// 100, investment 40, now 100 → spend 60; now 40 → spend 0. Missing
							// sp_before yields ceiling equal to current, so nothing is spent.
							double ceiling = Math.max(0, pending.getDoubleOr("sp_before", c.spirituality() + receipt.investment)
									- receipt.investment);
							c.spendSpirituality(Math.max(0, c.spirituality() - ceiling));
							PlayerService.save(p, c);
						}
					} else {
						// Other modes take the recipe items from the saved inputs and spend up to
						// the investment, never below zero.
						BiologicalLab.Recipe r = BiologicalLab.recipe(receipt.recipe);
						consumeLegacy(legacy, r.first(), r.firstCount());
						consumeLegacy(legacy, r.second(), r.secondCount());
						c.spendSpirituality(Math.min(c.spirituality(), receipt.investment));
						PlayerService.save(p, c);
					}
				}
				// The marker is removed even when no receipt exists; without one nothing is
				// charged.
				p.getPersistentData().remove(TRANSACTION);
			} catch (IOException ex) {
				// On a read failure both tags stay for a later attempt, and the menu is marked
				// closed.
				data.set(3, 1);
				closed = true;
				return;
			}
		}
		if (hadInputs) {
			// Whatever remains in the saved inputs is returned to the player.
			clearContainer(p, legacy);
			p.getPersistentData().remove(SESSION);
		}
		if (hadInputs || !id.isEmpty()) {
			flush(p);
		}
	}

	private static void consumeLegacy(SimpleContainer inputs, Item item, int amount) {
		// Shrinks matching stacks in slot order until the amount is taken; a shortfall is ignored.
		// Example: need 3 with 2 in slot 1 and 4 in slot 4 → takes 2, then 1.
		for (int i = 0; i < 6 && amount > 0; i++) {
			if (inputs.getItem(i).is(item)) {
				int n = Math.min(amount, inputs.getItem(i).getCount());
				inputs.getItem(i).shrink(n);
				amount -= n;
			}
		}
	}

	@Override
	public void removed(Player p) {
		// Makes removal idempotent, since recoverOnLogin and a normal close both call it.
		if (closed) {
			return;
		}
		closed = true;
		// Zeroing the timer stops tick from ever committing after close.
		data.set(2, 0);
		super.removed(p);
	}

	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		if (closed || index < 0 || index >= slots.size()) {
			return ItemStack.EMPTY;
		}
		Slot slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack prior = stack.copy();
		// Indices below 27 are the main inventory and move to the hotbar (filled from the end);
		// hotbar stacks move to the main inventory.
		if (index < 27) {
			if (!moveItemStackTo(stack, 27, slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else if (!moveItemStackTo(stack, 0, 27, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return prior;
	}
}
