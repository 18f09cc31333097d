package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server check for the Gatekeeper arts (spirit archive, underworld gate, threshold guard) and the
 * shared threshold that Undying travel and the underworld domain open. Casts go through the real
 * hotbar; results are read from native entities, spirituality, cooldowns and the gatekeeper
 * snapshot.
 */
public final class GatekeeperSmoke {
    /**
     * The death rank that holds all three arts: the lowest sequence number among them.
     */
    private static int rank() {
        return Gatekeepers.ids().stream().mapToInt(id -> RevampModules.get(id).sequence()).min().orElseThrow();
    }

    /**
     * Resets at sequence 9 before saving the Gatekeeper rank; an empty id skips binding, and the
     * tick applies the new state before the next cast.
     */
    private static void ready(SeaFixture f, String id) {
        f.ready(9, "");
        PlayerService.save(f.p, CharacterState.adminSequence("death", rank()));
        if (!id.isEmpty()) f.bind(id);
        RevampRuntime.tick(f.p);
    }

    private static JsonObject view(SeaFixture f) {
        JsonObject root = new JsonObject();
        Gatekeepers.snapshot(f.p, root);
        return root.getAsJsonObject("gatekeeper");
    }

    /**
     * Live gate and threshold foci inside the fixture.
     */
    private static List<Vex> foci(SeaFixture f) {
        return f.l.getEntitiesOfClass(Vex.class, new AABB(f.base).inflate(14),
                e -> e.isAlive() && e.getPersistentData().getBooleanOr("lotm_gate_focus", false));
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 23808)) {
            f.ck(Gatekeepers.ids().size() == 3, "three gatekeeper arts");
            for (String id : Gatekeepers.ids()) {
                // A higher sequence number is an earlier rank: each art is held at its own
                // sequence and refused one step above it and on another pathway.
                int sequence = RevampModules.get(id).sequence();
                f.ck(RevampModules.acquired(CharacterState.adminSequence("death", sequence), id), "correct rank " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("death", sequence + 1), id), "early rank denied " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", sequence), id), "other pathway denied " + id);
            }

            // Holding the archive raises the spirit capacity; nothing is manifested by holding it.
            ready(f, "");
            f.ck(view(f).get("capacity").getAsInt() == 3, "archive raises spirit capacity to three");
            f.ck(!view(f).get("manifested").getAsBoolean() && !Gatekeepers.sustained(f.p), "gatekeeper starts with nothing manifested");

            // Without an open gate or a kept guest the ward is refused and nothing is charged.
            ready(f, "revamp_morte_guarda");
            double sp = f.sp();
            f.cast();
            f.ck(!view(f).get("ward").getAsBoolean() && f.sp() == sp, "ward needs a gate or a kept guest");

            // The gate rises on the floor four blocks ahead and faces the caster. The zombie
            // stands in its lane, two blocks in front of it.
            ready(f, "revamp_morte_portao");
            Zombie enemy = f.zombie(0, 2);
            f.ground(f.base.offset(0, -1, 4));
            sp = f.sp();
            f.cast();
            f.ck(Gatekeepers.busy(f.p) && foci(f).isEmpty(), "gate prepares before any focus exists");
            f.ticks(25);
            f.ck(view(f).get("gate").getAsBoolean() && foci(f).size() == 1, "prepared gate opens with one native focus");
            f.ck(f.sp() < sp, "gate pays spirituality");
            Vex focus = foci(f).getFirst();
            f.ck(focus.isInvisible() && focus.isNoAi(), "gate focus is an invisible inert vex");
            f.ck(focus.position().distanceToSqr(f.at.add(0, 1.2, 4)) < .01, "focus stands in the gate frame");
            f.ck(enemy.hasEffect(MobEffects.SLOWNESS), "gate lane slows the enemy in front of it");

            // With the gate open the ward has its anchor and lands on the caster.
            f.bind("revamp_morte_guarda");
            f.cast();
            f.ck(view(f).get("ward").getAsBoolean(), "open gate lets the ward form");

            // Recasting the gate closes it, discards its focus and starts its cooldown.
            f.bind("revamp_morte_portao");
            f.cast();
            f.ck(!view(f).get("gate").getAsBoolean() && !focus.isAlive(), "recast closes the gate and discards its focus");
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_morte_portao", RevampSupport.now(f.p)) > 0, "closing starts the gate cooldown");

            // The shared threshold has the gate's focus and frame, but is not the caster's gate.
            ready(f, "");
            Vec3 at = f.at.add(0, 0, 4);
            Gatekeepers.Threshold threshold = Gatekeepers.createThreshold(f.p, at, new Vec3(0, 0, -1), 2F, 3F);
            f.ck(threshold != null && threshold.at().equals(at) && threshold.face().equals(new Vec3(0, 0, -1)), "threshold opens where asked");
            f.ck(threshold.focus().isAlive() && threshold.focus().isInvisible() && foci(f).size() == 1, "threshold spawns one native focus");
            f.ck(!view(f).get("gate").getAsBoolean(), "threshold is not the caster's own gate");
            for (int i = 0; i < 20; i++) {
                f.ticks(1);
                Gatekeepers.animateThreshold(threshold);
            }
            f.ck(threshold.focus().isAlive() && !Gatekeepers.sustained(f.p), "animated threshold stays without a gatekeeper session");
            Gatekeepers.removeThreshold(threshold);
            f.ck(threshold.focus().isRemoved() && foci(f).isEmpty(), "removal discards the threshold focus");
            Gatekeepers.removeThreshold(null);
            // A stone wall across the spot leaves no room for the frame.
            f.wall(f.base.offset(0, 0, 4), true);
            f.ck(Gatekeepers.createThreshold(f.p, at, new Vec3(0, 0, -1), 2F, 3F) == null && foci(f).isEmpty(), "blocked spot refuses a threshold");
            f.wall(f.base.offset(0, 0, 4), false);
            // The underworld domain asks for a larger 4 by 5 frame on the same floor.
            Gatekeepers.Threshold domain = Gatekeepers.createThreshold(f.p, at, new Vec3(0, 0, -1), 4, 5);
            f.ck(domain != null && domain.focus().position().distanceToSqr(at.add(0, 2, 0)) < .01, "domain threshold scales its focus with the frame");
            Gatekeepers.removeThreshold(domain);
            f.ck(foci(f).isEmpty(), "domain threshold removed");
            f.report("gatekeepers", Gatekeepers.ids().size());
            return f.checks;
        }
    }

    private GatekeeperSmoke() {}
}
