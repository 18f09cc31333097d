// Stand-in for Minecraft's CommandSourceStack: only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: the feedback receiver, the entity (if any), where, with which permissions. */
public class CommandSourceStack {
    /**
     * Both errors carry literal English here, whereas Minecraft builds them from translatable
     * keys.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSource(CommandSource s) { return new CommandSourceStack(s, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent); }
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(source, worldPosition, rotation, level, permissions, e.getName().getString(), e.getDisplayName(), server, e, silent); }
    public CommandSourceStack withPosition(Vec3 pos) { return new CommandSourceStack(source, pos, rotation, level, permissions, textName, displayName, server, entity, silent); }
    public CommandSourceStack withRotation(Vec2 rot) { return new CommandSourceStack(source, worldPosition, rot, level, permissions, textName, displayName, server, entity, silent); }
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(source, worldPosition, rotation, l, permissions, textName, displayName, server, entity, silent); }
    public CommandSourceStack withPermission(PermissionSet p) { return new CommandSourceStack(source, worldPosition, rotation, level, p, textName, displayName, server, entity, silent); }
    /**
     * Always returns a silent copy, whereas Minecraft returns this unchanged when it is already
     * silent or when the source's alwaysAccepts is true.
     */
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, true); }

    public CommandSource source() { return source; }
    public PermissionSet permissions() { return permissions; }
    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public Entity getEntity() { return entity; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public boolean isSilent() { return silent; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * informAdmins and shouldInformAdmins are ignored here, so only the source hears the message,
     * while Minecraft also broadcasts it to operators when both hold.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
