// Stand-in for Minecraft's OptionInstance: only what this mod calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
