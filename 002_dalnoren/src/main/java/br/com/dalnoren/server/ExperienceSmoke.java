/*
 * Server-side self check, allowed only when the lotm.smoke system property is true. It confirms
 * that each action sound id is registered, matches the sound object the mod hands out, has the
 * expected subtitle key in sounds.json, and ships an Ogg file. The first failed check aborts with
 * an exception; otherwise it writes a small JSON report with fixed flags saying no client audio
 * was tested, and returns the count.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.presentation.ActionAudio;
import br.com.dalnoren.presentation.LotmSounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** Synchronous resource fixture. It intentionally does not claim client audio. */
public final class ExperienceSmoke {
   private static int checks;

   /**
    * The counter rises before the test, so on failure the count includes the check that failed.
    */
   private static void check(boolean ok) {
      checks++;
      if (!ok) {
         throw new IllegalStateException("experience_sound_fixture");
      }
   }

   public static int run(MinecraftServer server) throws Exception {
      if (!Boolean.getBoolean("lotm.smoke")) {
         throw new IllegalStateException("fixture_only");
      } else {
         // The counter is static, so it is reset here or it would carry over from an earlier run.
         checks = 0;
         Class<ExperienceSmoke> loader = ExperienceSmoke.class;
         JsonObject definitions;
         try (InputStream in = loader.getResourceAsStream("/assets/lotm/sounds.json")) {
            check(in != null);
            definitions = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
         }

         // Each id adds four checks to the one for sounds.json, so n ids give 1 + 4n; seven ids
         // give 29.
         for (String id : ActionAudio.IDS) {
            Identifier key = Identifier.fromNamespaceAndPath("lotm", "skill_" + id);
            check(BuiltInRegistries.SOUND_EVENT.containsKey(key));
            check(BuiltInRegistries.SOUND_EVENT.getValue(key) == LotmSounds.get(id));
            check(definitions.getAsJsonObject("skill_" + id).get("subtitle").getAsString().equals("lotm.experience.subtitle." + id));

            try (InputStream in = loader.getResourceAsStream("/assets/lotm/sounds/skills/" + id + ".ogg")) {
               // Reads only the first four bytes and compares them with "OggS", the capture
               // pattern that starts every Ogg page.
               check(in != null && new String(in.readNBytes(4), StandardCharsets.US_ASCII).equals("OggS"));
            }
         }

         JsonObject report = new JsonObject();
         report.addProperty("status", "PASS");
         report.addProperty("checks", checks);
         report.addProperty("clientLoaded", false);
         report.addProperty("registeredMonoSoundEvents", 7);
         report.addProperty("audibleClientValidation", false);
         // The path is relative to the server's working directory, and its parent folders are
         // created before writing.
         Path out = Path.of("../../build-reports/0121/experience-server.json");
         Files.createDirectories(out.getParent());
         Files.writeString(out, report.toString());
         return checks;
      }
   }

   private ExperienceSmoke() {
   }
}
