// Stand-in for Minecraft's WeatherData: only what this mod calls.
package net.minecraft.world.level.saveddata;

/** The weather of a world: kept as set (no weather cycle is simulated). */
public class WeatherData extends SavedData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int ticks) { clearWeatherTime = ticks; setDirty(); }
    public int getRainTime() { return rainTime; }
    public void setRainTime(int ticks) { rainTime = ticks; setDirty(); }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int ticks) { thunderTime = ticks; setDirty(); }
    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; setDirty(); }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; setDirty(); }
}
