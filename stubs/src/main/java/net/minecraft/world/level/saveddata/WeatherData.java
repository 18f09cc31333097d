// Stand-in for Minecraft's WeatherData: only what this mod calls.
package net.minecraft.world.level.saveddata;

public class WeatherData {
}
