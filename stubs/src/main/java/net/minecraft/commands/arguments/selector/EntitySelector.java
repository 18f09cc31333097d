// Stand-in for Minecraft's EntitySelector: only what this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed target: {@code @s}, {@code @p}, {@code @a}, {@code @r}, {@code @e} (the players among them),
 * a player name or a UUID. Selector options in brackets are not read.
 */
public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType ERROR_NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_OPTIONS = new SimpleCommandExceptionType(new LiteralMessage("Selector options are not supported here"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN = new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown selector type '" + t + "'"));

    private final char kind;     // 's', 'p', 'a', 'r', 'e', or 0 for a name / UUID
    private final String name;
    private final UUID uuid;
    private final boolean single;

    private EntitySelector(char kind, String name, UUID uuid, boolean single) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.single = single;
    }

    public static EntitySelector parse(StringReader reader, boolean single) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN.createWithContext(reader, "");
            char k = reader.read();
            // Refuses @n, which Minecraft accepts as the nearest entity of any type.
            if ("sparen".indexOf(k) < 0 || k == 'n') { reader.setCursor(start); throw ERROR_UNKNOWN.createWithContext(reader, String.valueOf(k)); }
            if (reader.canRead() && reader.peek() == '[') throw ERROR_OPTIONS.createWithContext(reader);
            return new EntitySelector(k, null, null, single || k == 's' || k == 'p' || k == 'r');
        }
        String text = reader.readUnquotedString();
        // Empty text gives 'No player was found' here, whereas Minecraft reports an invalid name
        // or UUID instead.
        if (text.isEmpty()) throw ERROR_NO_PLAYERS.createWithContext(reader);
        UUID id = null;
        // Only 36-character text is tried as a UUID here, and long names pass, whereas Minecraft
        // tries any text as a UUID and rejects names over 16 characters.
        try { if (text.length() == 36) id = UUID.fromString(text); } catch (IllegalArgumentException ignored) { }
        return new EntitySelector((char) 0, id == null ? text : null, id, true);
    }

    public int getMaxResults() { return single ? 1 : Integer.MAX_VALUE; }
    public boolean includesEntities() { return kind == 'e'; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { if (source.getEntity() instanceof ServerPlayer p) out.add(p); }
            case 'a', 'e' -> out.addAll(all);
            case 'p' -> all.stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).ifPresent(out::add);
            case 'r' -> { if (!all.isEmpty()) out.add(all.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(all.size()))); }
            default -> {
                for (ServerPlayer p : all) {
                    // A UUID matches only online players here, whereas in Minecraft it can pick
                    // any entity.
                    if (uuid != null ? p.getUUID().equals(uuid) : p.getGameProfile().name().equalsIgnoreCase(name)) { out.add(p); break; }
                }
            }
        }
        return out;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        if (kind == 's' && source.getEntity() != null) return List.of(source.getEntity());
        return findPlayers(source);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw ERROR_NO_PLAYERS.create();
        return found.getFirst();
    }
}
