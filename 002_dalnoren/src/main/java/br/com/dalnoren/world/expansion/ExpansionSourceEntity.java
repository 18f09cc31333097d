/*
 * Block entity for a harvestable source block that counts renewal ticks and gives one portion per
 * cycle through a claim receipt keyed by source id and cycle number. It can also be reserved for a
 * single player. The server tick advances age and moves the GROWTH block state in thirds. begin
 * runs its checks and then calls collect, which claims the portion and starts the next cycle.
 * Ticking and harvesting both re-bind the UUID to this position and ingredient through
 * ExpansionState, so a failed bind blocks both. Saved fields are clamped when loaded.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.RitualChoices;
import br.com.dalnoren.world.SourceFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Fonte natural autenticada por bloco, entidade, UUID e recibos persistentes. */
public final class ExpansionSourceEntity extends BlockEntity {
    /**
     * Starts random and is replaced by the reservation id or the saved value.
     */
    private UUID sourceId = UUID.randomUUID();
    private long cycle;
    private int age;
    /**
     * An empty string means unreserved; otherwise it holds the owner's UUID as text.
     */
    private String reservationOwner = "";

    public ExpansionSourceEntity(BlockPos position, BlockState state) {
        super(ExpansionContent.SOURCE_ENTITY.get(), position, state);
    }

    public ExpansionWorldCatalog.Source source() { return ((ExpansionSourceBlock) getBlockState().getBlock()).source; }
    public UUID sourceId() { return sourceId; }
    public long cycle() { return cycle; }
    public int age() { return age; }
    public boolean reserved() { return !reservationOwner.isEmpty(); }

    public void initializeNatural() {
        // Full age makes a freshly placed natural source harvestable at once.
        age = source().renewalTicks();
        bind();
        setChanged();
        updateAppearance();
    }

    public void initializeReservation(UUID reservationId, UUID playerId) {
        // Id and owner are set before initializeNatural so that its bind registers the reservation
        // id, and cycle 0 leaves the owner exactly one harvest.
        sourceId = reservationId;
        reservationOwner = playerId.toString();
        cycle = 0;
        initializeNatural();
    }

    /**
     * Returns false on the client, where level is not a ServerLevel, or when ExpansionState
     * refuses this id, position and ingredient triple.
     */
    private boolean bind() { return level instanceof ServerLevel server && ExpansionState.get(server).bind(sourceId.toString(), worldPosition.asLong(), source().ingredientId()); }
    public void harvestNow(Player player, InteractionHand hand) { begin(player, hand); }
    public boolean mayMine(Player player) { return !reserved() || reservationOwner.equals(player.getUUID().toString()); }

    public void begin(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer sender) || !sender.isAlive() || sender.isSpectator() || sender.isCreative()) return;
        if (!WorldService.mayUse(sender, worldPosition)) { message(sender, "Coleta bloqueada pela prote\u00e7\u00e3o deste local; a fonte n\u00e3o foi consumida."); return; }
        // Delivery runs before the remaining checks, so portions held from earlier claims are
        // handed over even when this harvest is refused.
        WorldService.deliverPending(sender);
        if (!bind()) { message(sender, "Fonte copiada ou deslocada: identidade f\u00edsica inv\u00e1lida."); return; }
        // A reserved source yields only cycle 0, and only to its owner.
        if (reserved() && (!reservationOwner.equals(sender.getUUID().toString()) || cycle > 0)) { message(sender, "Esta expedi\u00e7\u00e3o pertence ao reservante e rende uma \u00fanica por\u00e7\u00e3o."); return; }
        // Seconds are rounded up: with renewal 1200 and age 1185, (15 + 19) / 20 gives 1.
        if (age < source().renewalTicks()) { message(sender, "Fonte em renova\u00e7\u00e3o: " + (source().renewalTicks() - age + 19) / 20 + " s ativos restantes."); return; }
        collect((ServerLevel) sender.level(), sender);
    }

    private void collect(ServerLevel level, ServerPlayer player) {
        // Because the key includes the cycle, each cycle can be claimed at most once, even across
        // retries.
        String operation = "expansion-source:" + sourceId + ":" + cycle;
        try {
            UUID claimed = WorldService.claimOwner(level, operation);
            // A receipt already held by another player closes the cycle without giving anything;
            // an IOException leaves age and cycle untouched.
            if (claimed != null && !claimed.equals(player.getUUID())) { completeCycle(); return; }
        } catch (java.io.IOException exception) {
            return;
        }
        // Cycle, feedback and reservation state change only after the claim succeeds.
        if (WorldService.claim(level, operation, player, source().ingredientId(), 1, source().xp())) {
            RitualChoices.harvested(player, worldPosition, operation);
            completeCycle();
            SourceFeedback.complete(level, worldPosition);
            try {
                // Minutes are rounded up: 1201 ticks gives (1201 + 1199) / 1200 = 2.
                message(player, WorldService.claimPending(level, operation)
                        ? "Por\u00e7\u00e3o de " + source().name() + " guardada em cust\u00f3dia. Libere espa\u00e7o e interaja com uma fonte ou arquivista para receber."
                        : "Uma por\u00e7\u00e3o de " + source().name() + " no invent\u00e1rio. " + (reserved() ? "Reserva conclu\u00edda; outras por\u00e7\u00f5es s\u00e3o obtidas em fontes naturais." : "A fonte renova em " + (source().renewalTicks() + 1199) / 1200 + " min ativos no habitat."));
            }
            catch (java.io.IOException exception) { message(player, "Por\u00e7\u00e3o registrada; o recibo foi preservado. Consulte uma fonte ou arquivista para verificar a entrega."); }
            if (reserved()) {
                ExpansionState state = ExpansionState.get(level);
                // Marks the reservation whose id equals this source's id as resolved and stops at
                // the first match.
                for (ExpansionState.Reservation reservation : state.reservations.values()) {
                    if (sourceId.toString().equals(reservation.id)) { reservation.resolved = true; state.setDirty(); break; }
                }
            }
        }
    }

    public static void tick(Level level, BlockPos position, BlockState state, ExpansionSourceEntity entity) {
        if (!(level instanceof ServerLevel server) || !entity.bind()) return;
        // A reserved source that has been harvested stops ticking for good.
        if (entity.reserved() && entity.cycle > 0) return;
        // Age grows only while the habitat check passes and an active player is near, and never
        // beyond the renewal length.
        if (entity.age < entity.source().renewalTicks() && ExpansionWorld.habitat(server, position, entity.source()) && WorldService.activeSourcePlayer(server, position)) {
            entity.age++;
            // Saves every 200 ticks and on reaching full age, rather than on every tick.
            if (entity.age % 200 == 0 || entity.age == entity.source().renewalTicks()) entity.setChanged();
            if (entity.age == entity.source().renewalTicks() || entity.age % (entity.source().renewalTicks() / 3) == 0) entity.updateAppearance();
        }
        if (entity.age >= entity.source().renewalTicks()) SourceFeedback.ready(server, position, entity.source().kind());
    }

    private void completeCycle() { cycle++; age = 0; setChanged(); updateAppearance(); }
    private static void message(ServerPlayer player, String text) { player.sendSystemMessage(L10n.component(text), true); }

    private void updateAppearance() {
        if (level == null) return;
        // Maps age to stages 0 to 3: renewal 600 and age 400 gives 1200 / 600 = 2.
        int growth = Math.min(3, age * 3 / source().renewalTicks());
        // The block state is written only when the stage changes; flag 3 updates neighbours and
        // notifies clients.
        if (getBlockState().getValue(ExpansionSourceBlock.GROWTH) != growth) level.setBlock(worldPosition, getBlockState().setValue(ExpansionSourceBlock.GROWTH, growth), 3);
    }

    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); output.putString("source", sourceId.toString()); output.putLong("cycle", cycle); output.putInt("age", age); output.putString("reservation_owner", reservationOwner); }
    /**
     * A malformed id is replaced by a random one, and cycle and age are clamped so that a corrupt
     * save cannot push them out of range.
     */
    @Override protected void loadAdditional(ValueInput input) { super.loadAdditional(input); try { sourceId = UUID.fromString(input.getStringOr("source", sourceId.toString())); } catch (IllegalArgumentException ignored) { sourceId = UUID.randomUUID(); } cycle = Math.max(0, input.getLongOr("cycle", 0)); age = Math.max(0, Math.min(source().renewalTicks(), input.getIntOr("age", 0))); reservationOwner = input.getStringOr("reservation_owner", ""); }
}
