/*
 * Keeps one door form per player in a static map keyed by UUID. begin pays the start cost and
 * creates a form, and end removes it, clears its door displays and starts a cooldown. The
 * high-priority incoming-damage handler spends layers to cancel or scale down eligible hits, and
 * it ends the form when the layers reach zero. tick, run once per server, ends invalid or expired
 * forms, charges upkeep, buys layers back while below the maximum, and lines the doors up along
 * the player's facing. visual keeps the display list matched to the layer count after every
 * change.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** A finite, layered curtain of doors that absorbs incoming hits and slowly rebuilds. */
public final class InfiniteDoors {
    /**
     * All times use the clock from SecretsSorcerer.now: a form lasts DURATION, pays UPKEEP every
     * DRAIN, and can regain one layer every RECOVER.
     */
    private static final long DURATION = 300L;
    private static final long DRAIN = 20L;
    private static final long RECOVER = 40L;
    /**
     * This is a double, but a new form starts at (int) 8.0, which is 8 layers; the rebuild check
     * and the door layout compare against it directly.
     */
    private static final double MAX_LAYERS = 8.0;
    private static final double START = 25.0;
    private static final double UPKEEP = 5.0;
    private static final double RECOVERY = 4.0;

    /**
     * Holds the state of one cast; epoch and dimension are captured at cast time so valid can end
     * the form if either of them changes.
     */
    static final class Form {
        final ServerPlayer actor;
        final long epoch;
        final long until;
        final String dimension;
        int layers = (int) MAX_LAYERS;
        long upkeep;
        long rebuild;
        final List<Display.ItemDisplay> doors = new ArrayList<>();

        Form(ServerPlayer p) {
            this.actor = p;
            this.epoch = PlayerService.state(p).epoch();
            this.dimension = p.level().dimension().identifier().toString();
            this.until = SecretsSorcerer.now(p.level().getServer()) + DURATION;
            this.upkeep = SecretsSorcerer.now(p.level().getServer()) + DRAIN;
            // The first rebuild is due one DRAIN after the first upkeep, so 40 after the cast;
            // later rebuilds are spaced by RECOVER.
            this.rebuild = upkeep + DRAIN;
        }
    }

    private static final Map<UUID, Form> FORMS = new HashMap<>();

    public static boolean active(ServerPlayer p) {
        return FORMS.containsKey(p.getUUID());
    }

    public static int layers(ServerPlayer p) {
        Form f = FORMS.get(p.getUUID());
        return f == null ? 0 : f.layers;
    }

    /**
     * Returns a snapshot, so callers can iterate over it while end removes entries.
     */
    static Collection<Form> forms() {
        return List.copyOf(FORMS.values());
    }

    static void begin(ServerPlayer p) {
        if (!SecretsSorcerer.pay(p, START)) return;
        Form f = new Form(p);
        FORMS.put(p.getUUID(), f);
        visual(f);
        SecretVisuals.burst(p.level(), p.position());
    }

    public static void end(ServerPlayer p) {
        Form f = FORMS.remove(p.getUUID());
        if (f == null) return;
        SecretVisuals.remove(f.doors);
        SecretVisuals.burst(p.level(), p.position());
        SecretsSorcerer.cooldown(p, "door_4_infinite_doors", 200);
    }

    /**
     * Matches the display count to the layer count: surplus doors come off the end of the list
     * with a burst each, and missing ones are created cycling through door_0 to door_4.
     */
    private static void visual(Form f) {
        while (f.doors.size() > f.layers) {
            Display.ItemDisplay d = f.doors.removeLast();
            SecretVisuals.burst(f.actor.level(), d.position());
            d.discard();
        }
        while (f.doors.size() < f.layers) {
            Display.ItemDisplay d = SecretVisuals.create(
                    f.actor.level(),
                    "door_" + f.doors.size() % 5,
                    f.actor.position().add(0.0, 1.1, 0.0),
                    0.7F,
                    0.8F,
                    0.7F);
            // If a display cannot be created the loop stops, so the list can stay shorter than the
            // layer count until the next call.
            if (d == null) break;
            f.doors.add(d);
        }
    }

    /** Whether a damage source is a physical hit the door layers can absorb. */
    static boolean eligible(DamageSource s, String ability) {
        // Environmental, status and magic damage, and anything that bypasses invulnerability, is
        // never absorbed.
        if (s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || s.is(DamageTypes.FALL)
                || s.is(DamageTypes.DROWN)
                || s.is(DamageTypes.STARVE)
                || s.is(DamageTypes.IN_WALL)
                || s.is(DamageTypes.ON_FIRE)
                || s.is(DamageTypes.WITHER)
                || s.is(DamageTypes.MAGIC)
                || s.is(DamageTypes.INDIRECT_MAGIC)) return false;
        // When a power ability is active, only abilities found in the catalog qualify, and among
        // those only projectile-class ones or the three ids listed.
        if (!ability.isEmpty()) {
            Catalog.Ability a = Catalog.INSTANCE.ability(ability);
            if (a == null) return false;
            return RevampLaw.projectileClass(ability)
                    || Set.of("revamp_fool_ar", "revamp_tirano_lamina", "sun_4_holy_spear")
                            .contains(ability);
        }
        // With no ability, a hit qualifies if it comes directly from a projectile or a living
        // entity, or if it is tagged as an explosion.
        return s.getDirectEntity() instanceof Projectile
                || s.getDirectEntity() instanceof LivingEntity
                || s.is(DamageTypeTags.IS_EXPLOSION);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        Form f = FORMS.get(p.getUUID());
        if (f == null || !valid(f) || event.getAmount() <= 0F || !eligible(event.getSource(), PowerDamage.ability())) return;
        // A source with no living attacker counts as rank 10; attackers of rank 2 or lower pass
        // through without spending layers.
        int rank = event.getSource().getEntity() instanceof LivingEntity l ? RevampLaw.rank(l) : 10;
        if (rank <= 2) return;
        int required = SecretsAbilities.layers(event.getAmount(), rank);
        int used = Math.min(required, f.layers);
        f.layers -= used;
        visual(f);
        // Example: required 4 with 3 layers left uses 3, so blocked is 0.75 and 25% of the damage
        // lands. Against rank 3, blocked halves to 0.375. Only full coverage against rank 4 or
        // above can reach the cancel branch.
        float blocked = (float) used / (float) required;
        if (rank < 4) blocked *= 0.5F;
        if (blocked >= 0.999F) {
            event.setCanceled(true);
            if (event.getSource().getDirectEntity() instanceof Projectile shot) shot.discard();
        } else {
            event.setAmount(event.getAmount() * (1F - blocked));
        }
        // Running out of layers ends the form at once, and that also applies the cooldown.
        if (f.layers == 0) end(p);
    }

    /**
     * Every condition must hold. A new epoch, a dimension change, a block on the ability, or
     * silence time still ahead makes tick end the form.
     */
    private static boolean valid(Form f) {
        ServerPlayer p = f.actor;
        return p.isAlive()
                && !p.isSpectator()
                && SecretsAbilities.acquired(PlayerService.state(p))
                && PlayerService.state(p).epoch() == f.epoch
                && p.level().dimension().identifier().toString().equals(f.dimension)
                && RevampSupport.usable(p)
                && !RevampLaw.blocks(p, "door_4_infinite_doors")
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
                <= SecretsSorcerer.now(p.level().getServer());
    }

    static void tick(MinecraftServer server) {
        long t = SecretsSorcerer.now(server);
        // Iterates over a copy because end removes entries from FORMS; forms whose player belongs
        // to another server are skipped.
        for (Form f : List.copyOf(FORMS.values())) {
            ServerPlayer p = f.actor;
            if (p.level().getServer() != server) continue;
            if (!valid(f) || t >= f.until) {
                end(p);
                continue;
            }
            if (t >= f.upkeep) {
                // The next upkeep is scheduled before paying, and an upkeep that cannot be paid
                // ends the form.
                f.upkeep = t + DRAIN;
                if (!SecretsSorcerer.pay(p, UPKEEP)) {
                    end(p);
                    continue;
                }
            }
            if (t >= f.rebuild && f.layers < MAX_LAYERS) {
                // The rebuild timer moves forward even when payment fails, so a failed rebuild is
                // retried only after RECOVER more.
                f.rebuild = t + RECOVER;
                if (SecretsSorcerer.pay(p, RECOVERY)) {
                    f.layers++;
                    visual(f);
                }
            }
            int i = 0;
            double angle = Math.toRadians(p.getYRot());
            // Horizontal facing from yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
            Vec3 forward = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
            for (Display.ItemDisplay d : f.doors) {
                // Centres the row on the player: offsets run from (0 - 3.5) * 0.16 = -0.56 to (7 -
                // 3.5) * 0.16 = 0.56. The sine phases below read i after it has been incremented.
                double depth = (i++ - (MAX_LAYERS - 1.0) / 2.0) * 0.16;
                d.setPos(p.position().add(forward.scale(depth)).add(Math.sin(t * 0.04 + i) * 0.035, 1.15, 0.0));
                d.setYRot(p.getYRot() + (float) Math.sin(t * 0.03 + i) * 5F);
            }
            if (t % 4 == 0) SecretVisuals.stars(p.level(), p.position(), t);
            if (t % 20 == 0) {
                p.sendOverlayMessage(Component.translatable(
                        "lotm.secrets.layers",
                        f.layers,
                        (f.until - t + 19) / 20));
            }
        }
    }

    private InfiniteDoors() {}
}
