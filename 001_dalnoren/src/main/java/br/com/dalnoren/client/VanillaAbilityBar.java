/*
 * Draws an ability bar styled after the vanilla hotbar, placed by AbilityHud.Layout. render lays
 * down the hotbar and selection sprites, fills up to nine slots from the current page of bindings,
 * and then adds the offhand slot and the hotbar attack indicator the way the vanilla bar places
 * them. slot draws through the Ink it is given, so it does not depend on the graphics object.
 */
package br.com.dalnoren.client;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

final class VanillaAbilityBar {
	private VanillaAbilityBar() {}

	private static Identifier sprite(String name) {
		// Vanilla sprites under the default namespace's hud folder.
		return Identifier.withDefaultNamespace("hud/" + name);
	}

	static void background(GuiGraphicsExtractor g, AbilityHud.Layout layout) {
		g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("hotbar"),
			layout.x(), layout.y(), layout.width(), layout.height());
	}

	static void slot(ClientSnapshot.Ability ability, double spirituality, int remaining,
			int x, int y, SkillIconArt.Ink ink) {
		SkillIconArt.paint(ability.id(), x, y, ink);
		if (remaining > 0) {
			// fraction is the share of the cooldown still left, with at least 1 as the divisor so
			// a zero cooldown cannot divide by zero; remaining 50 of 200 gives 0.25, so start is
			// 12 and the bottom 4 pixels are shaded.
			double fraction = Math.clamp(remaining / (double) Math.max(1, ability.cooldownTicks()), 0, 1);
			int start = (int) Math.floor(16 * (1 - fraction));
			ink.fill(x, y + start, x + 16, y + 16, 0xa0080a10);
		}
		// Unimplemented abilities are darkened over both the icon and the shade.
		if (!ability.implemented()) ink.fill(x, y, x + 16, y + 16, 0xb0000000);
		String cost = AbilityHud.cost(ability);
		String cooldown = AbilityHud.cooldown(ability, remaining);
		// The cost colour covers three cases: grey when unimplemented, reddish when the cost
		// exceeds the current spirituality, and cyan otherwise.
		HotbarNumbers.paint(cost, x, y + 12, !ability.implemented() ? 0xff96969c
				: ability.cost() > spirituality ? 0xffff9a8f : 0xff8ee8ff, ink);
		// The cooldown text is right-aligned against the slot's top-right corner.
		HotbarNumbers.paint(cooldown, x + 16 - HotbarNumbers.width(cooldown), y - 1,
			remaining > 0 ? 0xffffcd75 : 0xffe9e6dc, ink);
	}

	static void render(GuiGraphicsExtractor g, ClientSnapshot snapshot, int selected) {
		Minecraft mc = Minecraft.getInstance();
		AbilityHud.Layout layout = AbilityHud.layout(g.guiWidth(), g.guiHeight());
		background(g, layout);
		g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("hotbar_selection"),
			layout.selectionX(selected), layout.selectionY(), 24, 23);
		for (int n = 0; n < 9; n++) {
			// Bindings are indexed page * 9 + n, and slots with no resolved ability are left
			// empty.
			ClientSnapshot.Ability ability = snapshot.ability(snapshot.bindings.get(snapshot.page * 9 + n));
			if (ability == null) continue;
			int x = layout.iconX(n);
			int y = layout.iconY();
			int remaining = LotmClient.remaining(ability);
			slot(ability, snapshot.spirituality, remaining, x, y, g::fill);
		}
		ItemStack offhand = mc.player.getOffhandItem();
		HumanoidArm arm = mc.player.getMainArm().getOpposite();
		int center = g.guiWidth() / 2;
		// The offhand slot goes on the side opposite the main arm, either left of the bar or right
		// of it.
		if (!offhand.isEmpty()) {
			boolean left = arm == HumanoidArm.LEFT;
			g.blitSprite(RenderPipelines.GUI_TEXTURED,
				sprite(left ? "hotbar_offhand_left" : "hotbar_offhand_right"),
				left ? center - 120 : center + 91, g.guiHeight() - 23, 29, 24);
			g.item(offhand, left ? center - 117 : center + 101, g.guiHeight() - 19);
			g.itemDecorations(mc.font, offhand, left ? center - 117 : center + 101, g.guiHeight() - 19);
		}
		if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) {
			float charge = mc.player.getAttackStrengthScale(0);
			if (charge < 1) {
				// The attack indicator takes the side away from the offhand slot.
				int x = arm == HumanoidArm.RIGHT ? center - 113 : center + 97;
				int y = g.guiHeight() - 20;
				// Progress is drawn as a sub-region rising from the bottom; a charge of 0.5 gives
				// 9 pixels.
				int pixels = (int) (charge * 19);
				g.blitSprite(RenderPipelines.GUI_TEXTURED,
					sprite("hotbar_attack_indicator_background"), x, y, 18, 18);
				if (pixels > 0) g.blitSprite(RenderPipelines.GUI_TEXTURED,
					sprite("hotbar_attack_indicator_progress"), 18, 18, 0, 18 - pixels,
					x, y + 18 - pixels, 18, pixels);
			}
		}
	}
}
