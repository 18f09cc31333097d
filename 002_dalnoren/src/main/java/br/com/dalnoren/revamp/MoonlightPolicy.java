/*
 * Pure checks for moonlight rules: natural night sky, squared-distance range tests and whether
 * light applies.
 */
package br.com.dalnoren.revamp;

public final class MoonlightPolicy {
    public static final int DOMAIN_TICKS=240;
    public static final int FORM_TICKS=60;
    public static final int ARRIVAL_TICKS=60;

    public static boolean natural(boolean overworld, long clock, boolean sky, boolean rain){
        // floorMod keeps negative clocks in 0..23999; ticks 13000 up to 23000 count as night.
        long t=Math.floorMod(clock,24000); return overworld&&sky&&!rain&&t>=13000&&t<23000;
    }
    public static boolean within(double squared,double range){
        // Rejects non-finite or negative input; 1.0e-6 admits rounding at the edge.
        return Double.isFinite(squared)&&Double.isFinite(range)&&range>=0&&squared>=0&&squared<=range*range+1.0e-6;
    }
    public static boolean light(boolean natural,boolean projected,boolean suppressed){
        return !suppressed&&(natural||projected);
    }
    private MoonlightPolicy(){}
}
