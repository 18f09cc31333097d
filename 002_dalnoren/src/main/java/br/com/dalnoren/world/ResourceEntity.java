/*
 * Block entity behind a renewable gathering source, used for both natural and expedition-owned
 * sources. A right click goes to begin, which runs its guards in order and then hands off to
 * collect. Collect claims the harvest through WorldService under a key built from the source id
 * and the harvest count, so each cycle pays out once. The server tick grows age toward the
 * source's renewal time. At each growth stage the block state's MATURE and GROWTH properties are
 * rewritten. Every field is written to and read back from saved data.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.RitualChoices;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ResourceEntity extends BlockEntity {
    /**
     * Random by default; loading or expedition setup overwrites it, and it forms part of both the
     * binding name and the claim key.
     */
    private UUID sourceId = UUID.randomUUID();
    /**
     * Count of completed harvests; bumping it changes the claim key, which lets the next harvest
     * be claimed afresh.
     */
    private long cycle;
    /**
     * Active growth ticks, kept between 0 and renewal; the source is ripe once age reaches
     * renewal.
     */
    private int age;
    /**
     * Empty for natural sources; otherwise the owner's UUID as a string, which is what
     * expedition() tests.
     */
    private String expeditionOwner = "";
    private int expeditionGeneration;

    public ResourceEntity(BlockPos pos, BlockState state) {
        super(WorldContent.RESOURCE_ENTITY.get(), pos, state);
    }

    private WorldContent.Source source() { return ((ResourceBlock) getBlockState().getBlock()).source; }

    /**
     * Starts the source ripe (age equal to renewal), so it can be harvested at once, and then
     * binds it and redraws it.
     */
    public void initializeNatural() {
        age = source().renewal;
        bind();
        setChanged();
        updateAppearance();
    }

    public void initializeExpedition(UUID id, UUID owner, int generation) {
        sourceId = id;
        expeditionOwner = owner.toString();
        expeditionGeneration = generation;
        cycle = 0;
        // Cycle is reset before initializeNatural so the expedition starts in its only growth
        // cycle (tick stops growing it once cycle is above zero).
        initializeNatural();
    }
    public boolean expedition() { return !expeditionOwner.isEmpty(); }
    public UUID sourceId() { return sourceId; }
    public long cycle() { return cycle; }
    public int age() { return age; }

    private boolean bind() {
        // Always false on the client; on the server it returns ExpansionState's answer for binding
        // this id to this position and ingredient.
        return level instanceof ServerLevel server && ExpansionState.get(server)
                .bind("legacy:" + sourceId, worldPosition.asLong(), source().ingredient);
    }

    public void harvestNow(Player player, InteractionHand hand) { begin(player, hand); }

    public boolean mayMine(Player player) {
        // Anyone may mine a natural source; an expedition source only its owner.
        return !expedition() || expeditionOwner.equals(player.getUUID().toString());
    }

    public void begin(Player player, InteractionHand hand) {
        // Players who are dead, in creative or spectating get nothing and no message.
        if (!(player instanceof ServerPlayer p) || !p.isAlive() || p.isCreative() || p.isSpectator()) return;
        // A failed binding is reported as a copied or moved source, and nothing is harvested.
        if (!bind()) { p.sendSystemMessage(L10n.component("Fonte copiada ou deslocada: identidade física inválida."), true); return; }
        WorldService.deliverPending(p);
        if (expedition() && (!expeditionOwner.equals(p.getUUID().toString())
                || !WorldExpeditions.currentSource(p.level(), this))) {
            p.sendSystemMessage(L10n.component("Esta fonte pertence a outra reserva ou já foi substituída."), true);
            return;
        }
        if (age < source().renewal) {
            // Remaining ticks are rounded up to whole seconds at 20 ticks a second: with renewal
            // 1200 and age 1179, (21 + 19) / 20 gives 2 s.
            p.sendSystemMessage(L10n.component("Fonte em renovação: " + ((source().renewal - age + 19) / 20)
                    + " s ativos restantes."), true);
            return;
        }
        if (!WorldService.mayUse(p, worldPosition)) return;
        collect((ServerLevel) p.level(), p);
    }

    private void collect(ServerLevel level, ServerPlayer player) {
        // One key per source per cycle, so repeat clicks within a cycle hit the same claim.
        String key = "source:" + sourceId + ":" + cycle;
        try {
            UUID priorOwner = WorldService.claimOwner(level, key);
            // If a prior owner already holds this cycle, a plant's propagule is first secured for
            // that owner; if that fails, the harvest stops with the cycle unchanged.
            if (priorOwner != null && source().plant && !WorldService.claimForOwner(level,
                    key + ":propagule", priorOwner, "propagule:" + source().ingredient, 1, 0)) return;
            // Another player already claimed this cycle, so the cycle is just closed with nothing
            // given to the clicker. An IOException abandons the whole harvest untouched.
            if (priorOwner != null && !priorOwner.equals(player.getUUID())) { completeCycle(); return; }
        } catch (IOException ignored) { return; }
        // Plants pass 1 and minerals 2 as the claim's last argument.
        int produced = source().plant ? 1 : 2;
        if (!WorldService.claim(level, key, player, source().ingredient, 1, produced)) return;
        RitualChoices.harvested(player, worldPosition, key);
        if (source().plant && !WorldService.claim(level, key + ":propagule", player,
                "propagule:" + source().ingredient, 1, 0)) return;
        // The cycle only advances after every claim succeeds; any failed claim returns early,
        // leaving the same key for a later try.
        completeCycle();
        SourceFeedback.complete(level, worldPosition);
        player.sendSystemMessage(L10n.component("lotm.gather.collected"), true);
    }

    private void completeCycle() {
        cycle++;
        age = 0;
        setChanged();
        updateAppearance();
    }

    public static void tick(Level raw, BlockPos pos, BlockState state, ResourceEntity node) {
        if (!(raw instanceof ServerLevel level) || !node.bind()) return;
        // Expedition sources grow only while they are still the current one, and never after their
        // first harvest.
        if (node.expedition() && !WorldExpeditions.currentSource(level, node)) return;
        if (node.expedition() && node.cycle > 0) return;
        if (node.age < node.source().renewal && WorldService.growthEligible(level, pos, node.source())
                && WorldService.activeSourcePlayer(level, pos)) {
            node.age++;
            // The entity is marked dirty every 200 ticks and on ripening, not on every tick.
            if (node.age % 200 == 0 || node.age == node.source().renewal) node.setChanged();
            // With renewal 600 the appearance updates at ages 200, 400 and 600.
            if (node.age == node.source().renewal || node.age % (node.source().renewal / 3) == 0) node.updateAppearance();
        }
        // Runs on every tick while ripe, not just once.
        if (node.age >= node.source().renewal) SourceFeedback.ready(level, pos, node.source().plant ? "plant" : "mineral");
    }

    private void updateAppearance() {
        // No level yet means there is nothing to redraw.
        if (level == null) return;
        boolean mature = age >= source().renewal;
        // Growth stage 0 to 3: with renewal 600, age 399 gives 1197 / 600 = 1 and age 400 gives 2.
        int growth = Math.min(3, age * 3 / source().renewal);
        // The block is rewritten only when a property actually changes, avoiding needless block
        // updates.
        if (getBlockState().getValue(ResourceBlock.MATURE) != mature
                || getBlockState().getValue(ResourceBlock.GROWTH) != growth) {
            level.setBlock(worldPosition, getBlockState().setValue(ResourceBlock.MATURE, mature)
                    .setValue(ResourceBlock.GROWTH, growth), Block.UPDATE_ALL);
        }
    }

    int expeditionGeneration() { return expeditionGeneration; }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out); out.putString("source", sourceId.toString()); out.putLong("cycle", cycle);
        out.putInt("age", age); out.putString("expedition_owner", expeditionOwner);
        out.putInt("expedition_generation", expeditionGeneration);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing key keeps the current id; an unparsable one gets a fresh random id.
        try { sourceId = UUID.fromString(in.getStringOr("source", sourceId.toString())); }
        catch (IllegalArgumentException bad) { sourceId = UUID.randomUUID(); }
        cycle = Math.max(0, in.getLongOr("cycle", 0));
        // Age is clamped into 0..renewal, so bad saved data can neither overshoot ripeness nor go
        // negative.
        age = Math.max(0, Math.min(source().renewal, in.getIntOr("age", 0)));
        expeditionOwner = in.getStringOr("expedition_owner", "");
        expeditionGeneration = in.getIntOr("expedition_generation", 0);
    }
}
