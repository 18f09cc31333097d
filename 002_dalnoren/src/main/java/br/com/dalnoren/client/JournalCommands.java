/*
 * Whitelists journal actions. A few actions accept any value, most must match a fixed set of
 * values, the two setting actions require an empty value, and every unknown action is rejected.
 */
package br.com.dalnoren.client;

import java.util.Set;

public final class JournalCommands {
    public static boolean allowed(String action, String value) {
        return switch (action) {
            case "page", "clear", "status" -> true;
            case "notes" -> Set.of("close", "read").contains(value);
            case "clown_expression" -> Set.of("calm", "joy", "fearless").contains(value);
            // Mode values are element:variant pairs and must match one entry exactly.
            case "magician_mode" -> Set.of("air:quick", "air:charged", "flame:move", "paper:spear", "paper:blade",
                    "flame:extinguish", "paper:shield").contains(value);
            case "power_option" -> Set.of("medicine:healing", "medicine:antidote", "medicine:vigor").contains(value);
            case "bind" -> true;
            case "night_vision_setting", "holy_terrain_setting" -> value.isEmpty();
            case "trial" -> Set.of("prepare", "start", "resume", "cancel").contains(value);
            case "magician_trial" -> Set.of("prepare", "start", "resume", "deliver", "recover", "cancel").contains(value);
            default -> false;
        };
    }

    private JournalCommands() {}
}
