/*
 * Audits one monumental landmark when both smoke system properties are set, and returns 0
 * otherwise. It places the landmark at fixed coordinates in the overworld with saving off. It then
 * takes that landmark's entry from the structure report, marks it PASS with the source hash, and
 * writes it beside the report as '<id>.json'.
 */
package br.com.dalnoren.world.structures;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LandmarkCatalogueSmoke {
    public static int run(MinecraftServer server) throws Exception {
        if(!Boolean.getBoolean("lotm.smoke") || !Boolean.getBoolean("lotm.smoke.map_audit")) return 0;
        String id=System.getProperty("lotm.smoke.audit_map","");
        if(!MonumentalStructures.ids().contains(id)) throw new IllegalArgumentException("audit_map_identity");
        ServerLevel level=server.overworld(); level.noSave=true;
        int ordinal=MonumentalStructures.smokePlacementBounds(level,Set.of(id));
        // Chunk 1250, 1250 contains block 20000, 20000 (20000 >> 4 = 1250), so it is loaded before
        // the surface height there is read.
        level.getChunk(1250,1250); int y=level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,20000,20000);
        if(!MonumentalStructures.smokePlace(level,id,new BlockPos(20000,y,20000))) throw new IllegalStateException("map_audit_placement");
        Path report=Path.of(System.getProperty("lotm.structure_report")); JsonObject root=JsonParser.parseString(Files.readString(report)).getAsJsonObject(); JsonObject proof=null;
        // If several entries share the id, the last one wins.
        for(JsonElement e:root.getAsJsonArray("landmarks")) if(e.getAsJsonObject().get("id").getAsString().equals(id)) proof=e.getAsJsonObject();
        // The report itself must already confirm full native placement; this run does not add that
        // proof.
        if(proof==null || !proof.get("nativeFullPlacementVerified").getAsBoolean()) throw new IllegalStateException("map_audit_missing_proof");
        proof.addProperty("status","PASS"); proof.addProperty("sourceSha256",MonumentalStructureCatalog.definition(id).sha256());
        proof.addProperty("clientOpened",false); proof.addProperty("disposableWorldSaved",false); proof.addProperty("checkpointWithinSameServer",true);
        // A completed audit returns the bounds ordinal plus one, while a skipped run returns 0.
        Path out=report.resolveSibling(id+".json"); Files.writeString(out,new GsonBuilder().setPrettyPrinting().create().toJson(proof)); return ordinal+1;
    }

    private LandmarkCatalogueSmoke() {}
}
