// Stand-in for Minecraft's Criterion: only what this mod calls.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.resources.Identifier;

/** One criterion of an advancement: the trigger it listens to and that trigger's conditions (as written in the file). */
public record Criterion<T>(Identifier trigger, JsonObject conditions) {}
