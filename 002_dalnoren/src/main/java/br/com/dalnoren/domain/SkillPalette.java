/*
 * Maps a path name to an RGB colour packed as 0xRRGGBB, with one fallback colour for unknown
 * names.
 */
package br.com.dalnoren.domain;

public final class SkillPalette {
    private SkillPalette() {
    }

    public static int color(String path) {
        // A switch on a String throws NullPointerException when path is null, rather than reaching
        // default.
        return switch (path) {
            case "fool" -> 0xB9A1E8;
            case "error" -> 0xC5C86B;
            case "door" -> 0x59CFE5;
            case "visionary" -> 0xE4C77D;
            case "sun" -> 0xFFE6A1;
            case "tyrant" -> 0x4A9DFA;
            case "white_tower" -> 0xD6E4F5;
            case "hanged_man" -> 0xB74969;
            case "darkness" -> 0x807BCB;
            case "death" -> 0x6CBDA7;
            case "twilight_giant" -> 0xDF9E59;
            case "red_priest" -> 0xF36F44;
            case "demoness" -> 0xC37DCB;
            case "hermit" -> 0xB39BE0;
            case "paragon" -> 0xE3B56A;
            case "wheel_of_fortune" -> 0xB3E7C6;
            case "justiciar" -> 0xE5DCB1;
            case "black_emperor" -> 0xC08BEA;
            case "abyss" -> 0xC34553;
            case "chained" -> 0x829AA7;
            case "moon" -> 0xF0BDCD;
            case "mother" -> 0x84D78B;
            default -> 0xD3B47C;
        };
    }
}
