// Stand-in for Minecraft's ProblemReporter: only what this mod calls.
package net.minecraft.util;

/** Where problems met while reading saved data are reported. DISCARDING drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(String child) { return this; }
        @Override public void report(String problem) {}
    };

    ProblemReporter forChild(String child);

    void report(String problem);
}
