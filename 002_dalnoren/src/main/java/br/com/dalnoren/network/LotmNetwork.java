/*
 * Defines the mod's custom network payloads and connects them to NeoForge. register builds one
 * versioned registrar, binds each server-to-client payload to a replaceable static consumer, and
 * routes client Action payloads to PlayerService. Server code calls the send methods, which wrap
 * data in a payload and push it to one player. Client code installs its handlers through the
 * setters and sends actions through the consumer given to setClientSender. Every payload pairs a
 * namespaced Type with a StreamCodec whose read order mirrors its write order. Most records check
 * their fields in the constructor, so bad values fail both when sending and when decoding.
 */
package br.com.dalnoren.network;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.PlayerService;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LotmNetwork {
    /**
     * Each receiver starts as a no-op, so a payload that arrives before its setter runs is decoded
     * and then dropped. The setters overwrite rather than chain, so only the last consumer
     * installed in each slot receives data.
     */
    private static Consumer<SanityLapse> sanityReceiver = s -> {};
    private static Consumer<CrimsonNight> crimsonReceiver = s -> {};
    private static Consumer<String> tutorialReceiver = s -> {};
    private static Consumer<String> clientReceiver = s -> {};
    private static Consumer<String> formReceiver = s -> {};
    private static Consumer<String> notesReceiver = s -> {};
    private static Consumer<SkillCue> effectReceiver = s -> {};
    private static Consumer<Visor> visorReceiver = s -> {};
    private static Consumer<String> notaryReceiver = s -> {};
    /**
     * sendAction hands every Action to this consumer instead of sending it itself. Until
     * setClientSender installs a real sender, actions are silently discarded.
     */
    private static Consumer<Action> clientSender = a -> {};

    public static void setSanityReceiver(Consumer<SanityLapse> r) { sanityReceiver = r; }
    public static void sendSanity(ServerPlayer player, SanityLapse lapse) { PacketDistributor.sendToPlayer(player, lapse); }
    public static void setCrimsonReceiver(Consumer<CrimsonNight> r) { crimsonReceiver = r; }
    public static void setTutorialReceiver(Consumer<String> r) { tutorialReceiver = r; }
    public static void setNotaryReceiver(Consumer<String> r) { notaryReceiver = r; }
    public static void setVisorReceiver(Consumer<Visor> r) { visorReceiver = r; }
    public static void setClientReceiver(Consumer<String> r) { clientReceiver = r; }
    public static void setFormReceiver(Consumer<String> r) { formReceiver = r; }
    public static void setNotesReceiver(Consumer<String> r) { notesReceiver = r; }
    public static void setEffectReceiver(Consumer<SkillCue> r) { effectReceiver = r; }
    public static void setClientSender(Consumer<Action> s) { clientSender = s; }

    /**
     * Maps a wire ordinal back to a profile. It is the inverse of the writeEnum call in SkillCue's
     * encoder. With N profiles, ordinals 0 to N-1 are accepted, and -1 or N throws, which aborts
     * decoding of the whole cue.
     */
    static ActionVisual.Profile visualProfile(int ordinal) {
        ActionVisual.Profile[] values = ActionVisual.Profile.values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("Invalid skill visual profile");
        }
        return values[ordinal];
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version is a fixed prefix plus the first 16 characters of the catalog
        // fingerprint, so sides whose fingerprints differ there register different versions.
        // substring throws if the fingerprint is shorter than 16 characters.
        PayloadRegistrar r = event.registrar("0.74.0-" + Catalog.INSTANCE.fingerprint().substring(0, 16));
        r.playToClient(SanityLapse.TYPE, SanityLapse.CODEC,
                (payload, context) -> sanityReceiver.accept(payload));
        r.playToClient(CrimsonNight.TYPE, CrimsonNight.CODEC,
                (payload, context) -> crimsonReceiver.accept(payload));
        r.playToClient(TutorialView.TYPE, TutorialView.CODEC,
                (payload, context) -> tutorialReceiver.accept(payload.json));
        // This is the only client-to-server payload. The others are play-to-client and only
        // forward the decoded record, or its json field, to their receiver.
        r.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> {
            Player player = context.player();
            // Only a ServerPlayer is passed on; any other kind of player in the context drops the
            // action without a reply.
            if (player instanceof ServerPlayer serverPlayer) {
                PlayerService.action(serverPlayer, payload);
            }
        });
        r.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (payload, context) -> clientReceiver.accept(payload.json));
        r.playToClient(Forms.TYPE, Forms.CODEC,
                (payload, context) -> formReceiver.accept(payload.json));
        r.playToClient(Notes.TYPE, Notes.CODEC,
                (payload, context) -> notesReceiver.accept(payload.json));
        r.playToClient(SkillCue.TYPE, SkillCue.CODEC,
                (payload, context) -> effectReceiver.accept(payload));
        r.playToClient(Visor.TYPE, Visor.CODEC,
                (payload, context) -> visorReceiver.accept(payload));
        r.playToClient(NotaryView.TYPE, NotaryView.CODEC,
                (payload, context) -> notaryReceiver.accept(payload.json));
    }

    /**
     * Builds the Action on the calling side; its field limits are enforced only by the codec when
     * it is encoded.
     */
    public static void sendAction(String action, String argument, int number) {
        clientSender.accept(new Action(action, argument, number));
    }

    public static void sendCrimson(ServerPlayer player, CrimsonNight night) {
        PacketDistributor.sendToPlayer(player, night);
    }

    /**
     * The Snapshot constructor runs SnapshotLimits.validate, so an oversized or null json throws
     * here before anything is queued for the player.
     */
    public static void send(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new Snapshot(json));
    }

    public static void sendForms(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new Forms(json));
    }

    public static void sendNotes(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new Notes(json));
    }

    public static void sendEffect(ServerPlayer player, SkillCue cue) {
        PacketDistributor.sendToPlayer(player, cue);
    }

    public static void sendVisor(ServerPlayer player, Visor visor) {
        PacketDistributor.sendToPlayer(player, visor);
    }

    public static void sendNotary(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new NotaryView(json));
    }

    public static void sendTutorial(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new TutorialView(json));
    }

    /** Server -> client: notary view as bounded JSON. */
    public record NotaryView(String json) implements CustomPacketPayload {
        /**
         * Rejects null and more than 60,000 chars, which matches the limit the codec below uses
         * for both reading and writing.
         */
        public NotaryView { if (json == null || json.length() > 60_000) throw new IllegalArgumentException("Notary view bound"); }
        public static final Type<NotaryView> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "notary_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, NotaryView> CODEC = new StreamCodec<>() {
            @Override public NotaryView decode(RegistryFriendlyByteBuf b) { return new NotaryView(b.readUtf(60_000)); }
            @Override public void encode(RegistryFriendlyByteBuf b, NotaryView v) { b.writeUtf(v.json, 60_000); }
        };
        @Override public Type<NotaryView> type() { return TYPE; }
    }

    /** Server -> client: lapso de sanidade (quantidade perdida e sanidade restante). */
    public record SanityLapse(float amount, float remaining) implements CustomPacketPayload {
        public SanityLapse {
            // amount must lie in (0, 100] and remaining in [0, 100]; NaN and infinities fail the
            // isFinite checks first. For example, amount 0 or remaining 100.5 throws.
            if (!Float.isFinite(amount) || !Float.isFinite(remaining) || amount <= 0F || amount > 100F || remaining < 0F || remaining > 100F) {
                throw new IllegalArgumentException("Sanity lapse bounds");
            }
        }
        public static final Type<SanityLapse> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "sanity_lapse"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SanityLapse> CODEC = new StreamCodec<>() {
            // Decoding goes through the canonical constructor, so out-of-range floats from the
            // wire throw during decoding instead of reaching the receiver.
            @Override public SanityLapse decode(RegistryFriendlyByteBuf b) { return new SanityLapse(b.readFloat(), b.readFloat()); }
            @Override public void encode(RegistryFriendlyByteBuf b, SanityLapse v) { b.writeFloat(v.amount); b.writeFloat(v.remaining); }
        };
        @Override public Type<SanityLapse> type() { return TYPE; }
    }

    /** Server -> client: estado da Noite Carmesim. */
    public record CrimsonNight(boolean active, long night, int spawns, int spirit, int acting) implements CustomPacketPayload {
        public CrimsonNight {
            // spawns must be 1 to 3, spirit 100 to 500 and acting 1 to 4; active and night are not
            // checked. Example: spirit 99 throws, spirit 500 passes.
            if (spawns < 1 || spawns > 3 || spirit < 100 || spirit > 500 || acting < 1 || acting > 4) throw new IllegalArgumentException("Crimson night bounds");
        }
        public static final Type<CrimsonNight> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "crimson_night"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CrimsonNight> CODEC =
                new StreamCodec<>() {
                    @Override public CrimsonNight decode(RegistryFriendlyByteBuf b) {
                        // Java evaluates arguments left to right, so the fields are read in the
                        // same order encode writes them.
                        return new CrimsonNight(b.readBoolean(), b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt());
                    }
                    @Override public void encode(RegistryFriendlyByteBuf b, CrimsonNight v) {
                        b.writeBoolean(v.active); b.writeLong(v.night); b.writeVarInt(v.spawns); b.writeVarInt(v.spirit); b.writeVarInt(v.acting);
                    }
                };
        @Override public Type<CrimsonNight> type() { return TYPE; }
    }

    /** Server -> client: ficha do tutorial. */
    public record TutorialView(String json) implements CustomPacketPayload {
        public TutorialView {
            if (json == null || json.length() > 60_000) throw new IllegalArgumentException("Tutorial view bounds");
        }
        public static final Type<TutorialView> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "tutorial_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TutorialView> CODEC = new StreamCodec<>() {
            @Override public TutorialView decode(RegistryFriendlyByteBuf b) { return new TutorialView(b.readUtf(60_000)); }
            @Override public void encode(RegistryFriendlyByteBuf b, TutorialView v) { b.writeUtf(v.json, 60_000); }
        };
        @Override public Type<TutorialView> type() { return TYPE; }
    }

    /** Server → client: notes view as bounded JSON. */
    public record Notes(String json) implements CustomPacketPayload {
        public Notes {
            // Notes allows up to 300,000 chars, the largest of the JSON views here besides
            // Snapshot; the codec uses the same limit.
            if (json == null || json.length() > 300_000) throw new IllegalArgumentException("Notes payload bound");
        }
        public static final Type<Notes> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "notes"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Notes> CODEC = new StreamCodec<>() {
            @Override public Notes decode(RegistryFriendlyByteBuf buf) { return new Notes(buf.readUtf(300_000)); }
            @Override public void encode(RegistryFriendlyByteBuf buf, Notes n) { buf.writeUtf(n.json, 300_000); }
        };
        @Override public Type<Notes> type() { return TYPE; }
    }

    /** Server → client: formas em JSON. */
    public record Forms(String json) implements CustomPacketPayload {
        /**
         * Unlike the other JSON views, Forms has no constructor check. The 32,768-char limit
         * applies only when the codec writes or reads the string.
         */
        public static final Type<Forms> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "forms"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Forms> CODEC = new StreamCodec<>() {
            @Override public Forms decode(RegistryFriendlyByteBuf buf) { return new Forms(buf.readUtf(32_768)); }
            @Override public void encode(RegistryFriendlyByteBuf buf, Forms f) { buf.writeUtf(f.json, 32_768); }
        };
        @Override public Type<Forms> type() { return TYPE; }
    }

    /** Server → client: bounded presentation cue for a skill visual. */
    public record SkillCue(String abilityId, String phase, String message,
                           int durationTicks, ActionVisual visual, boolean owner)
            implements CustomPacketPayload {
        /**
         * These are the only phase values the constructor accepts. The longest, "divination", is
         * 10 chars, within the 16-char read limit the decoder uses.
         */
        private static final Set<String> PHASES = Set.of("cast", "impact",
                "complete", "divination", "ritual", "cancel", "travel",
                "link", "ward", "end", "hide");

        /**
         * Convenience constructor that fills in ActionVisual.fixture() and marks the cue as the
         * owner's, so a non-empty message is allowed.
         */
        public SkillCue(String abilityId, String phase, String message,
                        int durationTicks) {
            this(abilityId, phase, message, durationTicks,
                    ActionVisual.fixture(), true);
        }

        public SkillCue {
            // abilityId may be empty but only holds lowercase letters, digits and underscores, up
            // to 160 chars. durationTicks is 0 to 1200, and a non-owner cue must carry an empty
            // message. For example, owner false with message "hi" throws, while owner false with
            // "" passes.
            if (abilityId == null || abilityId.length() > 160
                    || !abilityId.matches("[a-z0-9_]*") || phase == null
                    || !PHASES.contains(phase) || visual == null
                    || message == null || message.length() > 768
                    || !owner && !message.isEmpty()
                    || durationTicks < 0 || durationTicks > 1200) {
                throw new IllegalArgumentException("Invalid skill presentation cue");
            }
        }
        public static final Type<SkillCue> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("lotm", "skill_cue"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SkillCue> CODEC =
                new StreamCodec<>() {
                    @Override public SkillCue decode(RegistryFriendlyByteBuf buf) {
                        String ability = buf.readUtf(160);
                        // The wire limit for phase (16) is looser than the PHASES set, so the
                        // constructor still rejects unknown phases after reading.
                        String phase = buf.readUtf(16);
                        String message = buf.readUtf(768);
                        int duration = buf.readVarInt();
                        boolean owner = buf.readBoolean();
                        // The fields are read in exactly the order encode writes them: id,
                        // revision, caster, dimension, profile ordinal, the two ticks, the from
                        // point, the to point, then rgb. The two point(buf) calls run left to
                        // right, so from is read before to.
                        ActionVisual visual = new ActionVisual(
                                buf.readVarLong(), buf.readVarInt(),
                                buf.readUUID(), buf.readUtf(160),
                                visualProfile(buf.readVarInt()),
                                buf.readVarLong(), buf.readVarLong(),
                                point(buf), point(buf), buf.readInt());
                        return new SkillCue(ability, phase, message,
                                duration, visual, owner);
                    }
                    // Reads three doubles as x, y, z, the order the encoder's loop writes each
                    // point.
                    private ActionVisual.Point point(
                            RegistryFriendlyByteBuf buf) {
                        return new ActionVisual.Point(buf.readDouble(),
                                buf.readDouble(), buf.readDouble());
                    }
                    @Override public void encode(
                            RegistryFriendlyByteBuf buf, SkillCue cue) {
                        buf.writeUtf(cue.abilityId, 160);
                        buf.writeUtf(cue.phase, 16);
                        buf.writeUtf(cue.message, 768);
                        buf.writeVarInt(cue.durationTicks);
                        buf.writeBoolean(cue.owner);
                        ActionVisual visual = cue.visual;
                        buf.writeVarLong(visual.id());
                        buf.writeVarInt(visual.revision());
                        buf.writeUUID(visual.caster());
                        buf.writeUtf(visual.dimension(), 160);
                        // writeEnum sends the profile's ordinal as a VarInt, which the decoder
                        // turns back through visualProfile. Reordering the enum constants
                        // therefore changes the meaning on the wire.
                        buf.writeEnum(visual.profile());
                        buf.writeVarLong(visual.startedTick());
                        buf.writeVarLong(visual.sampleTick());
                        // from is written before to, matching the two point(buf) calls in decode.
                        for (ActionVisual.Point point
                                : List.of(visual.from(), visual.to())) {
                            buf.writeDouble(point.x());
                            buf.writeDouble(point.y());
                            buf.writeDouble(point.z());
                        }
                        buf.writeInt(visual.rgb());
                    }
                };
        @Override public Type<SkillCue> type() { return TYPE; }
    }

    /** Server → client: door visor state at an explicit position. */
    public record Visor(boolean open, double x, double y, double z,
                        float yaw, String dimension) implements CustomPacketPayload {
        public Visor {
            // x and z must stay within ±30,000,000, y within ±4096, all finite, and yaw finite.
            // dimension is non-null and at most 160 chars. open is not checked.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || Math.abs(x) > 30_000_000
                    || Math.abs(z) > 30_000_000 || Math.abs(y) > 4096
                    || dimension == null || dimension.length() > 160) {
                throw new IllegalArgumentException("Visor bounds");
            }
        }
        public static final Type<Visor> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("lotm", "door_visor"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Visor> CODEC =
                new StreamCodec<>() {
                    @Override public Visor decode(RegistryFriendlyByteBuf buf) {
                        // Decoding builds the record through the constructor, so a packet with
                        // out-of-bounds coordinates throws instead of being delivered.
                        return new Visor(buf.readBoolean(), buf.readDouble(),
                                buf.readDouble(), buf.readDouble(),
                                buf.readFloat(), buf.readUtf(160));
                    }
                    @Override public void encode(
                            RegistryFriendlyByteBuf buf, Visor value) {
                        buf.writeBoolean(value.open); buf.writeDouble(value.x);
                        buf.writeDouble(value.y); buf.writeDouble(value.z);
                        buf.writeFloat(value.yaw);
                        buf.writeUtf(value.dimension, 160);
                    }
                };
        @Override public Type<Visor> type() { return TYPE; }
    }

    /**
     * Action has no constructor check. Its only limits are in the codec: action up to 24 chars,
     * argument up to 160 chars, number any int sent as a VarInt.
     */
    public record Action(String action, String argument, int number) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            @Override public Action decode(RegistryFriendlyByteBuf buf) {
                // This decode runs on the server for packets from clients, so these length limits
                // are the only bounds applied before PlayerService.action.
                return new Action(buf.readUtf(24), buf.readUtf(160), buf.readVarInt()); }
            @Override public void encode(RegistryFriendlyByteBuf buf, Action a) {
                buf.writeUtf(a.action, 24); buf.writeUtf(a.argument, 160); buf.writeVarInt(a.number); }
        };
        @Override public Type<Action> type() { return TYPE; }
    }

    /** Server → client: the per-player state snapshot. */
    public record Snapshot(String json) implements CustomPacketPayload {
        public Snapshot {
            // Validation here applies both when the server builds a snapshot to send and when the
            // client decodes one.
            SnapshotLimits.validate(json);
        }
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            @Override public Snapshot decode(RegistryFriendlyByteBuf buf) {
                // The read limit is MAX_JSON_CHARS; the UTF-8 byte bound is then checked by the
                // constructor after reading.
                return new Snapshot(buf.readUtf(SnapshotLimits.MAX_JSON_CHARS)); }
            @Override public void encode(RegistryFriendlyByteBuf buf, Snapshot s) {
                buf.writeUtf(s.json, SnapshotLimits.MAX_JSON_CHARS); }
        };
        @Override public Type<Snapshot> type() { return TYPE; }
    }
}
