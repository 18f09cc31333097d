// Stand-in for Minecraft's CommandSource: only what this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who receives a command's feedback. */
@FunctionalInterface
public interface CommandSource {
    CommandSource NULL = message -> {};

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
    default boolean shouldInformAdmins() { return true; }
    default boolean alwaysAccepts() { return false; }
}
