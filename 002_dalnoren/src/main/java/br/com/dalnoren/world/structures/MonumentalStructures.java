/*
 * Builds large catalog landmarks into the overworld a slice at a time from the level tick, and
 * answers queries about which landmarks are finished. Each tick does one unit of work, in this
 * priority: the head of the placement queue, a saved pending build resumed on ticks divisible by
 * 20, the next fixed-site landmark with no saved branch, a random candidate still being
 * permission-checked, and, every CHECK ticks, a search for a random site near players. A placement
 * task keeps one chunk loaded through a ticket, maps and clears its columns, lays a stone
 * foundation and writes blocks, saving its cursor at each chunk boundary. It then runs two
 * stabilization passes and places the altar and contact. The saved branch keeps a "pending:"
 * contact id until finishTask stores the key itself, and that is the value completed and
 * completedNear test.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.ClientAuditSupport;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.CityQuarterSmoke;
import br.com.dalnoren.world.expansion.CivicSmoke;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;
import br.com.dalnoren.world.expansion.LandmarkServices;
import br.com.dalnoren.world.expansion.SettlementLife;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * All state is static and kept per ServerLevel, either in weak maps or in the saved
 * OrganizationStructureState. Work happens only after register has put the class on the NeoForge
 * event bus.
 */
public final class MonumentalStructures {
  /**
   * REGION is the side of the square region that keys random landmarks. CHECK is the tick interval
   * between random searches. RETRY_TICKS is both the retry cooldown and the length of a selection
   * phase. ATTEMPTS caps candidate angles per player. The last two cap block writes, and mapping,
   * clearing or foundation cells, per tick.
   */
  private static final int REGION=1024, CHECK=200, RETRY_TICKS=1200, ATTEMPTS=24,
      BLOCKS_PER_TICK=1_000, CLEARANCE_CHECKS_PER_TICK=2_000;
  /**
   * Every ticket of this type is added with radius 0 on a single chunk and removed with the same
   * radius, by releaseTicket or directly by the fixed preparation.
   */
  private static final TicketType PREBUILD_TICKET=new TicketType(0L,2);
  /**
   * World X/Z anchor of a fixed landmark. It is combined with the crop fields of the definition to
   * get the origin and the center.
   */
  private record FixedSite(int x,int z){}
  /**
   * Fallback sites, used only when a definition's crop has no fixed_x and fixed_z.
   */
  private static final Map<String,FixedSite> FIXED_SITES=Map.ofEntries(
      Map.entry("greek_city",new FixedSite(-5200,-2800)),
      Map.entry("acropolis_sun",new FixedSite(-3000,-3000)),
      Map.entry("castle_island",new FixedSite(0,-3000)),
      Map.entry("guild_city",new FixedSite(3000,-3000)),
      Map.entry("nomport_darkness",new FixedSite(6000,-3000)),
      Map.entry("agnoia_mother",new FixedSite(-6000,3000)),
      Map.entry("eryndor_kingdom",new FixedSite(-3000,3000)),
      Map.entry("gothic_town",new FixedSite(0,3000)),
      Map.entry("ernmore_citadel",new FixedSite(3000,3000)),
      Map.entry("steampunk_factory",new FixedSite(5900,2900)));
  /**
   * Maps a landmark key to the game time before which it is not tried again. Random selection,
   * resumePending and a paused placement all write to it.
   */
  private static final Map<ServerLevel,Map<String,Long>> RETRY=new WeakHashMap<>();
  /**
   * Only the head task does work; process ignores any task that is not first in the queue.
   */
  private static final Map<ServerLevel,ArrayDeque<PlacementTask>> QUEUES=new WeakHashMap<>();
  /**
   * At most one fixed landmark per level waits here for its center chunk and a safe moment to
   * start.
   */
  private static final Map<ServerLevel,FixedPreparation> FIXED_PREPARATIONS=new WeakHashMap<>();
  /**
   * At most one random candidate per level is permission-checked at a time, before anything is
   * written.
   */
  private static final Map<ServerLevel,RandomPreparation> RANDOM_PREPARATIONS=new WeakHashMap<>();
  /**
   * These ids get the key suffix ":fixed:1" instead of ":fixed:0", so their saved branch is
   * separate from any branch stored under the other suffix.
   */
  private static final Set<String> RELOCATED_SITES=Set.of("greek_city","steampunk_factory");
  private static final System.Logger LOG=System.getLogger(MonumentalStructures.class.getName());
  /**
   * Text used by loreForBranch only when the definition's crop has no "lore" entry.
   */
  private static final Map<String,String> LORE=Map.ofEntries(Map.entry("greek_city","Os mercadores chamam este bairro de Cidade das Sete Colinas. A praça foi reconstruída sobre fundações de muitas épocas; siga os marcos de pedra até a biblioteca para encontrar rotas e contratos."), Map.entry("acropolis_sun","Os sacerdotes do Sol Eterno observam o primeiro raio sobre o pátio. Eles ensinam que a disciplina diária e a proteção dos viajantes sustentam a sequência; procure as marcas solares no santuário."), Map.entry("castle_island","Este forte controlava a passagem entre as ilhas. Seu faroleiro mantém cartas náuticas e relatos de visitantes: explore ruínas costeiras e leve provas de viagem à guilda."), Map.entry("guild_city","A guilda mantém registros de portais, mapas e caminhos distantes. O arquivista negocia fórmulas da Porta; pergunte por lugares impossíveis e complete uma travessia segura antes de avançar."), Map.entry("nomport_darkness","As vigílias da Escuridão preservam o silêncio, o repouso e os nomes dos mortos. O altar fica sob observação: prove cuidado com os que dormem e retorne após uma noite sem profanar o santuário."), Map.entry("agnoia_mother","Os jardins foram retomados pelas raízes. As cuidadoras da Mãe registram colheitas, cura e proteção da vida; tragam sementes e alimentos para receber uma tarefa ligada ao ciclo natural."), Map.entry("eryndor_kingdom","Os escribas do reino anotaram as rotas de seus portos e as leis de hospitalidade. A cidade é neutra; use-a como ponto de apoio e apresente suas descobertas à organização do caminho escolhido."), Map.entry("gothic_town","Os sinos anunciam a passagem entre os vivos e os mortos. Os guardiões da Morte preservam epitáfios e registros; explore a cripta, recupere um memorial e converse com o vigia."), Map.entry("ernmore_citadel","A cidadela julga atos, não promessas. Os oficiais do Justiciar registram infrações e reparações; obtenha provas em uma estrutura hostil e traga-as ao arquivo para avançar."), Map.entry("steampunk_factory","A oficina do Eremita reúne experimentos, instrumentos e notas cifradas. Examine a bancada, reúna componentes raros e consulte o arquivista antes de tentar uma fórmula nova."));

  /**
   * Pins the fixed landmark chosen next until its center chunk is loaded. floorDiv keeps negative
   * coordinates right: center X -5 falls in chunk -1, not 0.
   */
  private static final class FixedPreparation{
    final MonumentalStructureCatalog.Definition definition; final FixedSite site; final String key; final ChunkPos centerChunk;
    FixedPreparation(MonumentalStructureCatalog.Definition definition,FixedSite site,String key){
      this.definition=definition; this.site=site; this.key=key;
      centerChunk=new ChunkPos(Math.floorDiv(fixedCenterX(definition,site),16),Math.floorDiv(fixedCenterZ(definition,site),16));
    }
  }

  // Resumable chunk-by-chunk placement state of one landmark.
  private static final class PlacementTask{
    /**
     * blocks is the placement order. cursor indexes it and is the value checkpointed. columnMin
     * and columnMax hold per-column Y ranges for preparedChunk, indexed localX*16+localZ.
     * clearColumn and clearY, then foundationColumn and foundationY, resume clearing and the
     * foundation across ticks.
     */
    final MonumentalStructureCatalog.Blueprint blueprint; final BlockPos origin; final String key;
    final List<MonumentalStructureCatalog.PlacedBlock> blocks;
    int cursor, stabilizationCursor, stabilizationPass, finishCursor;
    ChunkPos preparedChunk; int[] columnMin; int[] columnMax;
    int clearColumn, clearY, foundationColumn; int foundationY=Integer.MIN_VALUE; int foundationBlocks, columnBuildCursor;
    boolean columnBoundsReady; ChunkPos ticketedChunk; final Set<ChunkPos> serviceChunks=new HashSet<>();
    PlacementTask(MonumentalStructureCatalog.Blueprint blueprint,BlockPos origin,String key){
      this.blueprint=blueprint; this.origin=origin.immutable(); this.key=key;
      // The loops below treat each run of consecutive entries that fall in one chunk as a unit, so
      // this ordering decides how often a chunk is visited.
      blocks=MonumentalStructureCatalog.orderedBlocks(blueprint,origin);
    }
  }

  /**
   * cursor walks the same block list as the task, but only to check generation permission.
   * anchorCursor then walks the four service cells, one per tick.
   */
  private static final class RandomPreparation{
    final PlacementTask task; int cursor, anchorCursor;
    RandomPreparation(PlacementTask task){this.task=task;}
  }

  private MonumentalStructures(){}
  public static void register(){NeoForge.EVENT_BUS.register(MonumentalStructures.class);}

  public static Set<String> ids(){return MonumentalStructureCatalog.ids();}
  public static int validateCatalog(ServerLevel level){return MonumentalStructureCatalog.validateCatalog(level);}

  public record CompletedLandmark(String id,String key,String pathway,BlockPos origin,AABB bounds){}
  /**
   * A branch counts as finished only after finishTask has replaced its "pending:" contact id with
   * the key, and only while its saved asset hash still matches the current definition. Otherwise
   * the result is empty.
   */
  public static Optional<CompletedLandmark> completed(ServerLevel level,String key){
    var b=OrganizationStructureState.get(level).branches.get(key); var d=definitionForKey(key);
    if(b==null||d==null||!key.equals(b.contactId())||!d.sha256().equals(b.sha256())) return Optional.empty();
    var origin=new BlockPos(b.x(),b.y(),b.z());
    return Optional.of(new CompletedLandmark(d.id(),key,d.pathway(),origin,sourceBounds(d,origin)));
  }
  /**
   * Distance is horizontal, from the point to the nearest edge of the source bounds, and it is 0
   * inside them. Example: bounds X 100..150 and at X 160 give dx = max(100-160, 160-150, 0) = 10.
   * The radius must be within 0..2048. Results are sorted by key and copied to an immutable list.
   */
  public static List<CompletedLandmark> completedNear(ServerLevel level,BlockPos at,int maximumDistance){
    if(maximumDistance<0||maximumDistance>2048) throw new IllegalArgumentException("Landmark query radius outside bounds");
    var result=new ArrayList<CompletedLandmark>(); double maximumSquared=(double)maximumDistance*maximumDistance;
    for(var entry:OrganizationStructureState.get(level).branches.entrySet()){
      var b=entry.getValue(); var d=definitionForKey(entry.getKey());
      if(d==null||b==null||!entry.getKey().equals(b.contactId())||!b.sha256().equals(d.sha256())) continue;
      var origin=new BlockPos(b.x(),b.y(),b.z()); var bounds=sourceBounds(d,origin);
      double dx=Math.max(Math.max(bounds.minX-at.getX(),at.getX()-bounds.maxX),0), dz=Math.max(Math.max(bounds.minZ-at.getZ(),at.getZ()-bounds.maxZ),0);
      if(dx*dx+dz*dz<=maximumSquared) result.add(new CompletedLandmark(d.id(),entry.getKey(),d.pathway(),origin,bounds));
    }
    result.sort(java.util.Comparator.comparing(CompletedLandmark::key)); return List.copyOf(result);
  }
  /**
   * Keys have the form landmark08:<id>:<a>:<b>. The split limit of 4 lets the last part hold
   * colons, and any key with fewer than four parts or another prefix yields null. Example:
   * "landmark08:gothic_town:fixed:0" gives the id gothic_town.
   */
  private static MonumentalStructureCatalog.Definition definitionForKey(String key){
    if(key==null||!key.startsWith("landmark08:")) return null; var parts=key.split(":",4);
    return parts.length==4?MonumentalStructureCatalog.definition(parts[1]):null;
  }
  /**
   * Maps the crop's source box into world coordinates. The origin sits margin_xz blocks before the
   * crop start, so X min = origin + margin + source_min_x - x. Maximums get +1 because AABB maxima
   * are exclusive. Height runs from origin Y over the source's Y span, with no ground offset
   * applied.
   */
  static AABB sourceBounds(MonumentalStructureCatalog.Definition d,BlockPos origin){
    var c=d.crop(); int m=c.get("margin_xz").getAsInt(), x=c.get("x").getAsInt(), z=c.get("z").getAsInt();
    return new AABB(origin.getX()+m+c.get("source_min_x").getAsInt()-x,origin.getY(),origin.getZ()+m+c.get("source_min_z").getAsInt()-z,
        origin.getX()+m+c.get("source_max_x").getAsInt()-x+1,origin.getY()+c.get("source_max_y").getAsInt()-c.get("source_min_y").getAsInt()+1,
        origin.getZ()+m+c.get("source_max_z").getAsInt()-z+1);
  }
  /**
   * Returns null for a key that is not a landmark key. Otherwise a lore string in the crop wins
   * over the built-in map, which itself may have no entry for the id.
   */
  public static String loreForBranch(String branch){var d=definitionForKey(branch); return d==null?null:(d.crop().has("lore")?d.crop().get("lore").getAsString():LORE.get(d.id()));}
  /**
   * These three checks answer true for unknown ids or keys, so only a known definition can forbid
   * a settlement or sanctuary.
   */
  public static boolean supportsSettlement(String id){var d=MonumentalStructureCatalog.definition(id);return d==null||d.settlement();}
  public static boolean supportsSettlementBranch(String key){var d=definitionForKey(key);return d==null||d.settlement();}
  public static boolean supportsSanctuaryBranch(String key){var d=definitionForKey(key);return d==null||d.sanctuary();}
  public record PreparationStatus(String id,String state,int placedBlocks,int totalBlocks){}
  public record TutorialSite(String id,String pathway,String name,int x,int y,int z,boolean exact,String state,boolean sanctuary,boolean settlement){}
  /**
   * Coordinates are exact only when the landmark is complete and a contact is recorded. Otherwise
   * the fixed site's X/Z is reported with Y 0 and exact false.
   */
  public static List<TutorialSite> tutorialSites(ServerLevel level){
    var result=new ArrayList<TutorialSite>();
    for(var status:preparationStatus(level)){
      var d=MonumentalStructureCatalog.definition(status.id()); var site=fixedSite(d);
      boolean complete=java.util.Set.of("complete","legacy_complete").contains(status.state());
      var c=complete?ExpansionState.get(level).contacts.get(fixedKey(d.id())):null; result.add(new TutorialSite(d.id(),d.pathway()==null?"":d.pathway(),d.display(),c==null?site.x():c.x,c==null?0:c.y,c==null?site.z():c.z,c!=null,status.state(),d.sanctuary(),d.settlement()));
    }
    return List.copyOf(result);
  }
  /**
   * State comes from the saved branch first: "complete" needs the contact id to equal the key, and
   * a hash mismatch turns it into legacy_complete or asset_review. A waiting fixed preparation
   * shows as "loading". A queued task in memory overrides all of this with its live phase and
   * cursor.
   */
  public static List<PreparationStatus> preparationStatus(ServerLevel level){
    var saved=OrganizationStructureState.get(level); var statuses=new ArrayList<PreparationStatus>(); var queue=QUEUES.get(level);
    for(var d:orderedDefinitions()){
      String key=fixedKey(d.id()); var b=saved.branches.get(key); String state=b==null?"queued":(key.equals(b.contactId())?"complete":"preparing");
      if(b!=null&&!b.sha256().equals(d.sha256())) state=state.equals("complete")?"legacy_complete":"asset_review";
      var fixed=FIXED_PREPARATIONS.get(level); if(b==null&&fixed!=null&&fixed.key.equals(key)) state="loading";
      int cursor=state.equals("complete")?d.blocks():saved.landmarkCursors.getOrDefault(key,0);
      if(queue!=null) for(var task:queue) if(task.key.equals(key)){
        // Once the cursor passes the last block, the task is stabilizing or finishing, reported as
        // "services". Before that, the phase follows prepareInterior: bounds not mapped, clearance
        // not past column 256, or writing.
        cursor=task.cursor; state=cursor>=task.blocks.size()?"services":(!task.columnBoundsReady?"mapping":(task.clearColumn<256?"clearing":"placing"));
        if(task.ticketedChunk!=null&&!level.hasChunk(task.ticketedChunk.x(),task.ticketedChunk.z())) state="loading";
        var size=task.blueprint.size(); var area=new AABB(task.origin.getX(),task.origin.getY(),task.origin.getZ(),task.origin.getX()+size.getX(),task.origin.getY()+size.getY(),task.origin.getZ()+size.getZ()).inflate(24);
        // Uses the same 24-block margin around the footprint as the placement code, which pauses
        // while a living non-spectator player is inside it.
        if(level.players().stream().anyMatch(p->p.isAlive()&&!p.isSpectator()&&p.getBoundingBox().intersects(area))) state="paused_player";
      }
      statuses.add(new PreparationStatus(d.id(),state,cursor,d.blocks()));
    }
    return List.copyOf(statuses);
  }
  /**
   * Builds one player-facing line per landmark, in the order of preparationStatus: display name, a
   * phase label, progress, and either the contact position or the approximate region. A closing
   * line about waiting is added at the end.
   */
  public static List<String> statusLines(ServerLevel level){
    var result=new ArrayList<String>(); var saved=OrganizationStructureState.get(level);
    for(var s:preparationStatus(level)){
      var d=MonumentalStructureCatalog.definition(s.id()); var site=fixedSite(d); var b=saved.branches.get(fixedKey(d.id())); boolean complete=s.state().equals("complete")||s.state().equals("legacy_complete");
      var contact=complete?ExpansionState.get(level).contacts.get(fixedKey(d.id())):null;
      String place=contact!=null?"Atendimento: X "+contact.x+", Y "+contact.y+", Z "+contact.z:
          "Região: X "+site.x()+", Z "+site.z()+(complete?"; atendimento ainda indisponível":"; aguarde a conclusão antes de visitar");
      String phase=switch(s.state()){
        case "complete" -> "pronta"; case "legacy_complete" -> "pronta (modelo anterior preservado)"; case "asset_review" -> "modelo alterado: construção pendente requer revisão"; case "paused_player" -> "pausada: afaste-se da área em construção"; case "loading" -> "carregando chunks"; case "mapping" -> "preparando o próximo chunk"; case "clearing" -> "liberando interiores"; case "placing" -> "colocando blocos"; case "services" -> "preparando atendimento e altar"; case "preparing" -> "retomada pendente"; default -> "na fila";
      };
      String progress=s.state().equals("legacy_complete")?"construção existente preservada":(s.placedBlocks()+"/"+s.totalBlocks()+" blocos");
      result.add(d.display()+": "+phase+" | "+progress+" | "+place);
    }
    result.add("A limpeza e a carga de chunks também levam tempo. Aguarde a cidade ficar pronta antes de entrar."); return List.copyOf(result);
  }
  /**
   * The two named towns come first, then the rest by ascending block count, so smaller landmarks
   * are queued before larger ones.
   */
  private static List<MonumentalStructureCatalog.Definition> orderedDefinitions(){
    return MonumentalStructureCatalog.definitions().stream().sorted(java.util.Comparator.comparingInt((MonumentalStructureCatalog.Definition d)->java.util.Set.of("fantasy_town","mountain_town").contains(d.id())?0:1).thenComparingInt(MonumentalStructureCatalog.Definition::blocks)).toList();
  }
  public static int smokePlacementBounds(ServerLevel level){return smokePlacementBounds(level,null);}

  /**
   * Runs only with the lotm.smoke system property set. Ids outside a non-null selection get only a
   * footprint check at Y 0, for the world limit and overlap. Selected ids, or every id when
   * selection is null, have their blueprint loaded, fully checked and recorded, then released to
   * free memory. Returns the number fully checked.
   */
  public static int smokePlacementBounds(ServerLevel level,Set<String> selected){
    if(!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Geometry fixture is smoke-only");
    var fixedBounds=new ArrayList<AABB>(); int checked=0;
    var entries=new com.google.gson.JsonArray();
    for(var d:MonumentalStructureCatalog.definitions()){
      var site=fixedSite(d); if(site==null) throw new IllegalStateException("Landmark has no fixed site: "+d.id());
      if(selected!=null&&!selected.contains(d.id())){
        var origin=new BlockPos(fixedOriginX(d,site),0,fixedOriginZ(d,site));
        var size=new BlockPos(d.size().get(0),d.size().get(1),d.size().get(2)); var bounds=sourceBounds(d,origin);
        if(!insideWorldLimit(origin,size)) throw new IllegalStateException("Fixed footprint outside radius: "+d.id());
        for(var other:fixedBounds) if(overlapsHorizontal(bounds,other)) throw new IllegalStateException("Fixed source architectures overlap: "+d.id());
        fixedBounds.add(bounds); continue;
      }
      // Passes the level's maximum Y as the surface, so the vertical fit is checked against the
      // highest surface value the level allows.
      var bp=MonumentalStructureCatalog.blueprint(level,d.id()); int y=placementY(level,level.getMaxY(),bp);
      var origin=new BlockPos(fixedOriginX(d,site),y,fixedOriginZ(d,site));
      if(!insideWorldLimit(origin,bp.size())||!level.isInWorldBounds(origin)||!level.isInWorldBounds(origin.above(bp.highestOccupiedY()))) throw new IllegalStateException("Landmark clipped by world bounds: "+d.id());
      var bounds=sourceBounds(d,origin); for(var other:fixedBounds) if(overlapsHorizontal(bounds,other)) throw new IllegalStateException("Fixed source architectures overlap: "+d.id());
      for(var anchor:List.of(bp.npc(),bp.altar())){
        int ax=origin.getX()+anchor.getX(), az=origin.getZ()+anchor.getZ();
        // Both service anchors must fall inside the source bounds, treating the maxima as
        // exclusive.
        if(ax<bounds.minX||ax>=bounds.maxX||az<bounds.minZ||az>=bounds.maxZ) throw new IllegalStateException("service_anchor_outside_source:"+d.id());
      }
      var entry=new com.google.gson.JsonObject(); entry.addProperty("id",d.id()); entry.addProperty("sourceBlocks",d.blocks());
      entry.addProperty("loadedBlocks",bp.blocks().size()); entry.addProperty("removedLegacyServiceOverlays",bp.legacyOverlayRowsRemoved());
      // Whatever source rows were neither loaded nor removed as legacy overlays count as
      // unsupported or dropped.
      entry.addProperty("unsupportedOrDroppedBlocks",d.blocks()-bp.blocks().size()-bp.legacyOverlayRowsRemoved());
      entry.addProperty("highestOccupiedOffset",bp.highestOccupiedY()); entry.addProperty("templateHeightWithEmptyMargin",bp.size().getY());
      // These constants hold because every failing footprint, height or overlap check above throws
      // before an entry is written.
      entry.addProperty("sourceHeightFitsOverworld",true); entry.addProperty("fixedFootprintInside7500",true);
      entry.addProperty("fixedFootprintOverlapsOther",false); entry.addProperty("duplicateSourcePositions",bp.legacyOverlayRowsRemoved()>0);
      entry.addProperty("duplicateRuntimePositions",false); entry.addProperty("sourceScale",1);
      // The repair note and source hash are written only for blueprints that removed overlay rows.
      if(bp.legacyOverlayRowsRemoved()>0){entry.addProperty("legacyOverlayRepair","Exact hash-pinned 11x11 artificial chiseled-stone service pad removed at x299..309,y0,z307..317; all 121 original blue-stained-glass blocks retained. Other duplicates are rejected."); entry.addProperty("legacyOverlaySourceSha256",d.sha256());}
      entry.add("fixedFootprint",new com.google.gson.Gson().toJsonTree(new double[]{bounds.minX,bounds.minZ,bounds.maxX,bounds.maxZ}));
      entry.add("paletteSubstitutions",new com.google.gson.Gson().toJsonTree(bp.paletteSubstitutions()));
      entry.addProperty("sourceNpcOffset",bp.npc().toShortString()); entry.addProperty("sourceAltarOffset",bp.altar().toShortString());
      entry.addProperty("actualFixedTerrainYVerified",false); entry.addProperty("nativeFullPlacementVerified",false); entries.add(entry);
      fixedBounds.add(bounds); checked++; MonumentalStructureCatalog.release(d.id());
    }
    var root=new com.google.gson.JsonObject(); root.addProperty("passed",true); root.addProperty("scope","Every source template decoded and geometry checked; fixed horizontal footprints and vertical fit validated. Full native placement is recorded separately per fixture. No graphical-client or natural-incidence proof."); root.add("landmarks",entries);
    // Overwrites any earlier report. smokePlace later merges native placement proofs into the same
    // file by landmark id.
    writeIntegrityReport(root); return checked;
  }

  /**
   * The lotm.structure_report system property overrides the default relative report path.
   */
  private static java.nio.file.Path integrityReportPath(){return java.nio.file.Path.of(System.getProperty("lotm.structure_report","../../build-reports/094/landmark-integrity.json"));}

  /**
   * Creates parent directories first, and turns an IOException into an unchecked failure that
   * stops the caller.
   */
  private static void writeIntegrityReport(com.google.gson.JsonObject root){
    try{var p=integrityReportPath(); java.nio.file.Files.createDirectories(p.getParent()); java.nio.file.Files.writeString(p,new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root));}
    catch(java.io.IOException e){throw new IllegalStateException("Could not write structure integrity report",e);}
  }

  /**
   * Runs a full placement at once at the requested X/Z and checks it, including one forced resume
   * from the saved checkpoint. It writes a proof and then, in finally, removes everything the
   * placement created and restores the cells it recorded. Runs only with the lotm.smoke system
   * property set.
   */
  public static boolean smokePlace(ServerLevel level,String id,BlockPos requestedOrigin){
    if(!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Monument fixture placement is smoke-only");
    var bp=MonumentalStructureCatalog.blueprint(level,id);
    var origin=new BlockPos(requestedOrigin.getX(),placementY(level,requestedOrigin.getY(),bp),requestedOrigin.getZ());
    // Disposable runs record no prior block states, so nothing is restored afterwards, and they
    // stop each column scan once an interior cell is found.
    boolean disposable=Boolean.getBoolean("lotm.smoke.map_audit")||java.util.Set.of("fantasy_town","mountain_town").contains(id);
    MonumentalStructureCatalog.orderedBlocks(bp,origin); String key="landmark08:"+id+":fixture:093";
    var before=new LinkedHashMap<BlockPos,net.minecraft.world.level.block.state.BlockState>();
    var occupiedChunks=new HashSet<Long>(); var columns=new LinkedHashMap<BlockPos,int[]>();
    for(var block:bp.blocks()){
      var pos=origin.offset(block.offset()); var chunk=ChunkPos.containing(pos);
      // pack() dedupes chunks, so each chunk touched by the blueprint is loaded synchronously only
      // once.
      if(occupiedChunks.add(chunk.pack())) level.getChunk(chunk.x(),chunk.z());
      if(!disposable) before.putIfAbsent(pos,level.getBlockState(pos));
      // Columns are keyed by X/Z with Y zeroed. Each range holds the lowest and highest blueprint
      // Y in that column.
      var column=new BlockPos(pos.getX(),0,pos.getZ()); var range=columns.computeIfAbsent(column,k->new int[]{Integer.MAX_VALUE,Integer.MIN_VALUE});
      range[0]=Math.min(range[0],pos.getY()); range[1]=Math.max(range[1],pos.getY());
    }
    BlockPos interior=null; SmokeLoadedArea serviceFixture=null; int clearanceCells=0, foundationCells=0;
    // Repeats prepareInterior's column math. Clearing runs from min(lowest block, origin + ground
    // offset) up to the higher of the top block and surface-1. Foundation cells are counted at
    // worst case, down to the level minimum. The interior probe is the first cell strictly between
    // a column's lowest and highest block that the blueprint leaves empty.
    for(var entry:columns.entrySet()){var column=entry.getKey(); var range=entry.getValue(); int highest=Math.max(range[1],level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,column.getX(),column.getZ())-1); int clearBottom=Math.min(range[0],origin.getY()+groundOffset(bp)); clearanceCells+=highest-clearBottom+1; if(LandmarkVerticalFit.foundationColumn(range[0]-origin.getY(),groundOffset(bp))) foundationCells+=Math.max(0,range[0]-level.getMinY()); for(int y=clearBottom;y<=highest&&(!disposable||interior==null);y++){var pos=new BlockPos(column.getX(),y,column.getZ()); if(interior==null&&y>range[0]&&y<range[1]&&!MonumentalStructureCatalog.containsOffset(bp,pos.subtract(origin))) interior=pos; if(!disposable)before.putIfAbsent(pos,level.getBlockState(pos));}}
    var npc=origin.offset(bp.npc()); var altar=origin.offset(bp.altar());
    // Service cells may lie outside the blueprint's chunks and columns, so they are loaded and
    // recorded as well.
    for(var serviceCell:List.of(npc,npc.above(),npc.below(),altar,altar.below())){var chunk=ChunkPos.containing(serviceCell); if(occupiedChunks.add(chunk.pack())) level.getChunk(chunk.x(),chunk.z()); if(!disposable)before.putIfAbsent(serviceCell,level.getBlockState(serviceCell));}
    // Without an empty interior cell the clearance check at the end has nothing to test, so the
    // run stops here.
    if(interior==null) throw new IllegalStateException("Landmark fixture has no architectural air gap");
    try{
      serviceFixture=new SmokeLoadedArea(level,npc); level.waitForEntities(ChunkPos.containing(npc),1);
      if(id.equals("fantasy_town")) CityQuarterSmoke.cleanup(level,key);
      for(var actor:java.util.stream.StreamSupport.stream(level.getAllEntities().spliterator(),false).filter(java.util.Objects::nonNull).toList()){
        if(actor.getPersistentData().getStringOr("lotm_organization_branch","").startsWith(key)||actor.getPersistentData().getStringOr("lotm_citizen","").equals(key)||actor.getPersistentData().getStringOr("lotm_resident","").equals(key)) actor.discard();
      }
      // Putting stone in the interior gap means the later air check proves that clearing really
      // happened. Flag 18 is client update plus known shape, so neighbours are not updated. begin
      // enqueues the task and runs its first slice.
      level.setBlock(interior,Blocks.STONE.defaultBlockState(),18); begin(level,origin,bp,key); var queue=QUEUES.get(level); var task=queue==null?null:queue.peekFirst();
      if(task==null) throw new IllegalStateException("Landmark fixture did not enqueue placement");
      // The branch is still "pending:" at this point, so the completion query must not list it.
      if(completedNear(level,npc,16).stream().anyMatch(site->site.key().equals(key))) throw new IllegalStateException("Pending structure advertised as complete");
      int resumeCursor=0; int fixtureSlices=0; int lightingBarriers=0;
      // Bounds the number of process calls. Example: 100,000 blocks, 30,000 clearance and 50,000
      // foundation cells, 20 chunks: 100 + 8 + 90 + 100 + 96 = 394 slices before the run is
      // declared stuck.
      int limit=(bp.blocks().size()/1_000+2*(bp.blocks().size()/32_768+1))+(bp.blocks().size()+clearanceCells+foundationCells)/CLEARANCE_CHECKS_PER_TICK+occupiedChunks.size()*5+96;
      // In disposable mode, every 16th slice waits for pending light work on the current chunk, so
      // lighting does not pile up across the run.
      while(queue.contains(task)&&limit-->0){process(level,task); if(disposable){fixtureSlices++; if((fixtureSlices&15)==0){var currentChunk=task.ticketedChunk!=null?task.ticketedChunk:ChunkPos.containing(npc); drainFixtureLighting(level,currentChunk); lightingBarriers++;}}
        int cursor=OrganizationStructureState.get(level).landmarkCursors.getOrDefault(key,0);
        // Fires once, at the first saved cursor strictly inside the block list. The task is
        // dropped from memory and rebuilt by resumePending, which must reach exactly that cursor.
        if(resumeCursor==0&&cursor>0&&cursor<task.blocks.size()){resumeCursor=cursor;
          // Drop the in-memory task after the first chunk checkpoint; resuming from the saved
          // state must land on exactly the same cursor.
          releaseTicket(level,task); queue.remove(task); QUEUES.remove(level); task=resumePending(level); queue=QUEUES.get(level);
          if(task==null||task.cursor!=resumeCursor) throw new IllegalStateException("Landmark chunk checkpoint was not resumed exactly");}
      }
      // A task still queued after the budget means placement stopped making progress.
      if(queue.contains(task)) throw new IllegalStateException("Landmark fixture exhausted finite work budget: "+id+", cursor="+task.cursor+", foundationBudget="+foundationCells);
      if(disposable){drainFixtureLighting(level,ChunkPos.containing(npc)); lightingBarriers++;}
      var branch=OrganizationStructureState.get(level).branches.get(key); var altarBe=level.getBlockEntity(altar); serviceFixture.ensureVisible();
      // A stored actor string that is not a UUID leaves contact false, and the check below reports
      // it.
      boolean contact=false; var state=ExpansionState.get(level).contacts.get(key); if(state!=null&&state.actor!=null){try{contact=level.getEntityInAnyDimension(UUID.fromString(state.actor)) instanceof ExpansionOrganizations.ContactNpc;}catch(IllegalArgumentException ignored){}}
      boolean branchOk=branch!=null&&key.equals(branch.contactId()), altarBlock=level.getBlockState(altar).is(LotmMod.ALTAR.get()), altarEntityOk=altarBe instanceof PotionAltarEntity;
      if(!branchOk||!altarBlock||!altarEntityOk||!contact) throw new IllegalStateException("Landmark fixture "+id+": branch="+branchOk+", altar="+altarBlock+", altarEntity="+altarEntityOk+", contact="+contact+", cursor="+taskCursor(level,key));
      if(!level.getBlockState(interior).isAir()) throw new IllegalStateException("Generated terrain remained inside architectural air gap");
      // Each column whose lowest block is above the level minimum and that counts as a foundation
      // column must rest on a block with a sturdy top face that is not a log or leaves.
      // prepareInterior's foundation loop stops on that same rule.
      int groundedColumns=0; for(var column:columns.entrySet()){int lowest=column.getValue()[0]; if(lowest>level.getMinY()&&LandmarkVerticalFit.foundationColumn(lowest-origin.getY(),groundOffset(bp))){var below=new BlockPos(column.getKey().getX(),lowest-1,column.getKey().getZ()); var supportState=level.getBlockState(below); if(!supportState.isFaceSturdy(level,below,net.minecraft.core.Direction.UP)||supportState.is(BlockTags.LOGS)||supportState.is(BlockTags.LEAVES)) throw new IllegalStateException("floating_landmark_column:"+below); groundedColumns++;}}
      int verified=0,powerStatesReconciled=0,railStates=0,stairSupports=0,pistonSupports=0,flatRails=0,decorationHalves=0; var railSupports=new HashSet<BlockPos>(); var decorationSupports=new HashSet<BlockPos>(); var powerSamples=new com.google.gson.JsonArray(); var geometryFailures=new com.google.gson.JsonArray(); var failureGroups=new java.util.TreeMap<String,Integer>(); var supportMaterials=new java.util.TreeMap<String,Integer>();
      // The altar and NPC cells are skipped because finishTask rewrites them. A rail whose
      // authored slope was flattened by stableRailState counts as verified when the world holds
      // the flattened state. Andesite under a rail, where the blueprint has no block, is counted
      // as an added support.
      for(var block:bp.blocks()){var pos=origin.offset(block.offset()); if(pos.equals(altar)||pos.equals(npc)||pos.equals(npc.above())) continue; var actual=level.getBlockState(pos); if(block.state().getBlock() instanceof BaseRailBlock){railStates++; if(!MonumentalStructureCatalog.containsOffset(bp,block.offset().below())&&level.getBlockState(pos.below()).is(Blocks.POLISHED_ANDESITE)) railSupports.add(pos.below()); if(!actual.canSurvive(level,pos)||!stableRailState(level,pos,actual).equals(actual)) geometryFailure(level,geometryFailures,failureGroups,"rail_support",pos,block.state(),actual); var stable=stableRailState(level,pos,block.state()); if(!stable.equals(block.state())&&actual.equals(stable)){flatRails++;verified++;continue;}}
        // Substitutions recognised by railSupportCorrection count as verified. A changed block is
        // tallied as a material substitution, a changed half under a non-rail as a decoration
        // correction, and otherwise as a piston or stair/slab correction under a rail.
        if(supportedFromBelow(block.state())&&!(block.state().getBlock() instanceof BaseRailBlock)){if(!MonumentalStructureCatalog.containsOffset(bp,block.offset().below())&&level.getBlockState(pos.below()).is(Blocks.POLISHED_ANDESITE)) decorationSupports.add(pos.below()); if(!actual.canSurvive(level,pos)) geometryFailure(level,geometryFailures,failureGroups,"decoration_support",pos,block.state(),actual);} if(railSupportCorrection(level,pos,block.state(),actual)){if(actual.getBlock()!=block.state().getBlock()) supportMaterials.merge(BuiltInRegistries.BLOCK.getKey(block.state().getBlock())+">"+BuiltInRegistries.BLOCK.getKey(actual.getBlock()),1,Integer::sum); else if(!(level.getBlockState(pos.above()).getBlock() instanceof BaseRailBlock)) decorationHalves++; else if(actual.getBlock() instanceof PistonBaseBlock) pistonSupports++; else stairSupports++; verified++; continue;}
        // Any other mismatch passes only when it differs from the authored state in POWERED alone
        // and matches the real neighbour signal. Up to 32 such cases are sampled.
        if(!actual.equals(block.state())){if(!openingPowerMatchesNativeSignal(level,pos,block.state(),actual)){geometryFailure(level,geometryFailures,failureGroups,"state",pos,block.state(),actual);continue;} powerStatesReconciled++; if(powerSamples.size()<32){var sample=new com.google.gson.JsonObject();sample.addProperty("position",pos.toShortString());sample.addProperty("block",BuiltInRegistries.BLOCK.getKey(actual.getBlock()).toString());sample.addProperty("powered",actual.getValue(BlockStateProperties.POWERED));sample.addProperty("nativeSignalMatched",true);sample.addProperty("allGeometryPropertiesExact",true);powerSamples.add(sample);}}
        verified++;}
      // Any mismatch writes a per-id JSON diagnostic with group counts and samples, then stops the
      // run with those counts.
      if(!failureGroups.isEmpty()){var diagnostic=new com.google.gson.JsonObject();diagnostic.addProperty("id",id);diagnostic.addProperty("passed",false);diagnostic.add("groups",new com.google.gson.Gson().toJsonTree(failureGroups));diagnostic.add("samples",geometryFailures);try{var p=java.nio.file.Path.of("../../build-reports/0130/diagnostics/"+id+".json");java.nio.file.Files.createDirectories(p.getParent());java.nio.file.Files.writeString(p,new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(diagnostic));}catch(java.io.IOException failure){throw new IllegalStateException(failure);} throw new IllegalStateException("source_geometry_failures:"+id+":"+failureGroups);}
      if(resumeCursor<=0) throw new IllegalStateException("Landmark fixture did not exercise resume");
      // The contact needs two air cells and a floor with a sturdy top face, the same conditions
      // finishTask sets up.
      if(!level.getBlockState(npc).isAir()||!level.getBlockState(npc.above()).isAir()||!level.getBlockState(npc.below()).isFaceSturdy(level,npc.below(),net.minecraft.core.Direction.UP)) throw new IllegalStateException("Unsafe imported service anchor");
      if(completedNear(level,npc,16).stream().noneMatch(site->site.key().equals(key))) throw new IllegalStateException("Completed structure not discoverable");
      var proof=new com.google.gson.JsonObject(); proof.addProperty("id",id); proof.addProperty("sourceBlocks",bp.blocks().size()); proof.addProperty("verifiedBlocks",verified); proof.addProperty("highestOccupiedY",bp.highestOccupiedY()); proof.addProperty("fixtureOrigin",origin.toShortString()); proof.addProperty("fixtureIsDisposable",disposable); proof.addProperty("resumeCursor",resumeCursor); proof.addProperty("interiorCleared",true); proof.addProperty("altarEntity",true); proof.addProperty("contact",true); proof.addProperty("npc",npc.toShortString()); proof.addProperty("altar",altar.toShortString()); proof.addProperty("additional_rail_supports",railSupports.size()); proof.addProperty("stabilized_rail_states",railStates); proof.addProperty("groundedColumnsVerified",groundedColumns); proof.addProperty("foundationWritesAfterCheckpoint",task.foundationBlocks); proof.addProperty("authoredGroundOffset",groundOffset(bp)); proof.addProperty("lightingDrainBarriers",lightingBarriers); proof.addProperty("rail_support_half_corrections",stairSupports); proof.addProperty("rail_support_piston_corrections",pistonSupports); proof.addProperty("rail_flattened_slopes",flatRails); proof.addProperty("additional_decoration_supports",decorationSupports.size()); proof.addProperty("decoration_support_state_corrections",decorationHalves); proof.add("support_material_substitutions",new com.google.gson.Gson().toJsonTree(supportMaterials)); proof.addProperty("powerStatesReconciledWithNativeSignal",powerStatesReconciled); proof.add("nativePowerSamples",powerSamples);
      try{var directory=java.nio.file.Path.of("../../build-reports/094/structure-integrity"); java.nio.file.Files.createDirectories(directory); java.nio.file.Files.writeString(directory.resolve(id+".json"),new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(proof));}catch(java.io.IOException failure){throw new IllegalStateException("Could not write structure integrity proof",failure);}
      // Marks the report row with this id as natively verified and attaches the proof. The report
      // must already exist from smokePlacementBounds.
      try{var report=com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(integrityReportPath())).getAsJsonObject(); for(var row:report.getAsJsonArray("landmarks")){var object=row.getAsJsonObject(); if(object.get("id").getAsString().equals(id)){object.addProperty("nativeFullPlacementVerified",true); object.add("nativePlacement",proof);}} writeIntegrityReport(report);}catch(java.io.IOException failure){throw new IllegalStateException("Could not merge native structure integrity proof",failure);}
      if(id.equals("fantasy_town")){try{CityQuarterSmoke.placed(level,completedNear(level,npc,0).stream().filter(s->s.key().equals(key)).findFirst().orElseThrow(),verified);}catch(Exception failure){throw new IllegalStateException("lotm_city_service_proof_failed",failure);}}
      if(id.equals("mountain_town")){try{CivicSmoke.placed(level,completedNear(level,npc,0).stream().filter(s->s.key().equals(key)).findFirst().orElseThrow(),verified);}catch(Exception failure){throw new IllegalStateException("lotm_civic_service_proof_failed",failure);}}
      if(Boolean.getBoolean("lotm.smoke.map_audit")){
        // A landmark with no pathway uses its first delegation as the settlement path. Only
        // settlement landmarks get a town. The two named towns must end with exactly four
        // residents and a physical archive.
        String path=bp.definition().pathway().isBlank()?LandmarkServices.delegations(id).getFirst():bp.definition().pathway(); var town=bp.definition().settlement()?SettlementLife.ensure(level,key,npc,path,sourceBounds(bp.definition(),origin),true):null;
        proof.addProperty("ordinary_residents",town==null?0:town.residents.size()); proof.addProperty("physical_formula_archive",town!=null&&town.archive); proof.addProperty("settlement_allowed",bp.definition().settlement()); proof.addProperty("sanctuary_allowed",bp.definition().sanctuary());
        if(java.util.Set.of("fantasy_town","mountain_town").contains(id)&&(town==null||town.residents.size()!=4||!town.archive)) throw new IllegalStateException("city_population_missing_"+id);
        try{var report=com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(integrityReportPath())).getAsJsonObject(); for(var row:report.getAsJsonArray("landmarks")) if(row.getAsJsonObject().get("id").getAsString().equals(id)) row.getAsJsonObject().add("nativePlacement",proof); writeIntegrityReport(report);}catch(java.io.IOException failure){throw new IllegalStateException(failure);}
      }
      return true;
    }finally{
      // The finally block runs on success and on failure. It releases tickets of any queued task
      // for this key, removes contacts stored under the key or under "key:" and discards their
      // actors, then clears the branch, cursor and town. Recorded states are restored highest Y
      // first, with flags 50, which adds drop suppression to 18.
      var cleanupQueue=QUEUES.get(level); if(cleanupQueue!=null){for(var task:cleanupQueue) if(task.key.equals(key)) releaseTicket(level,task); cleanupQueue.removeIf(task->task.key.equals(key)); if(cleanupQueue.isEmpty()) QUEUES.remove(level);}
      for(String contactKey:new ArrayList<>(ExpansionState.get(level).contacts.keySet())) if(contactKey.equals(key)||contactKey.startsWith(key+":")){var contactState=ExpansionState.get(level).contacts.remove(contactKey);if(contactState!=null&&contactState.actor!=null){try{var actor=level.getEntityInAnyDimension(UUID.fromString(contactState.actor));if(actor!=null)actor.discard();}catch(IllegalArgumentException ignored){}}}
      ExpansionState.get(level).setDirty();
      OrganizationStructureState.get(level).branches.remove(key);
      OrganizationStructureState.get(level).landmarkCursors.remove(key); OrganizationStructureState.get(level).setDirty(); var town=SettlementLife.State.get(level).towns.remove(key); if(town!=null){var ids=new ArrayList<>(town.residents.values()); ids.addAll(town.initiates); for(String actorId:ids){var entity=level.getEntity(UUID.fromString(actorId)); if(entity!=null)entity.discard();} SettlementLife.State.get(level).setDirty();}
      MonumentalStructureCatalog.release(id);
      var ordered=new ArrayList<>(before.entrySet());
      ordered.sort(java.util.Comparator.<Map.Entry<BlockPos,net.minecraft.world.level.block.state.BlockState>>comparingInt(entry-> entry.getKey().getY()).reversed());
      for(var entry:ordered) level.setBlock(entry.getKey(),entry.getValue(),50);
      if(serviceFixture!=null) serviceFixture.close();
    }
  }

  /**
   * Runs only with the lotm.smoke system property set. The server is driven through managedBlock,
   * pushing light updates, until the chunk's pending light work completes. join then rethrows any
   * failure of that work.
   */
  private static void drainFixtureLighting(ServerLevel level,ChunkPos chunk){
    if(!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Lighting barrier is fixture-only");
    var lighting=level.getChunkSource().getLightEngine();
    var finished=lighting.waitForPendingTasks(chunk.x(),chunk.z());
    level.getServer().managedBlock(() -> {
      lighting.tryScheduleUpdate();
      return finished.isDone();
    });
    finished.join();
  }

  /**
   * Groups failures by kind and by expected, actual and below block ids. Every failure is counted,
   * but at most three samples are kept per group, so a repeated defect cannot flood the
   * diagnostic.
   */
  private static void geometryFailure(ServerLevel level,com.google.gson.JsonArray samples,Map<String,Integer> groups,String kind,BlockPos pos,net.minecraft.world.level.block.state.BlockState expected,net.minecraft.world.level.block.state.BlockState actual){var below=level.getBlockState(pos.below()); String key=kind+":"+BuiltInRegistries.BLOCK.getKey(expected.getBlock())+":"+BuiltInRegistries.BLOCK.getKey(actual.getBlock())+":"+BuiltInRegistries.BLOCK.getKey(below.getBlock()); int n=groups.merge(key,1,Integer::sum); if(n>3) return; var row=new com.google.gson.JsonObject(); row.addProperty("kind",kind); row.addProperty("at",pos.toShortString()); row.addProperty("expected",expected.toString()); row.addProperty("actual",actual.toString()); row.addProperty("below",below.toString()); samples.add(row);}

  /**
   * Accepts a mismatch only for doors, trapdoors and fence gates of the same block when the states
   * differ in POWERED alone and the actual value equals the live signal. For doors the signal at
   * the other half also counts. Example: authored powered=true, no redstone nearby, actual false:
   * accepted.
   */
  private static boolean openingPowerMatchesNativeSignal(ServerLevel level,BlockPos pos,net.minecraft.world.level.block.state.BlockState expected,net.minecraft.world.level.block.state.BlockState actual){
    var block=actual.getBlock(); var power=BlockStateProperties.POWERED;
    if(block!=expected.getBlock()||!(block instanceof DoorBlock||block instanceof TrapDoorBlock||block instanceof FenceGateBlock)) return false;
    if(!actual.hasProperty(power)||!expected.hasProperty(power)||!actual.setValue(power,expected.getValue(power)).equals(expected)) return false;
    boolean signal=level.hasNeighborSignal(pos);
    if(block instanceof DoorBlock){var half=actual.getValue(DoorBlock.HALF); var other=half==DoubleBlockHalf.LOWER?pos.above():pos.below(); signal|=level.hasNeighborSignal(other);}
    return actual.getValue(power)==signal;
  }

  /**
   * -1 means the level has no queue and -2 means no queued task has this key. Only error messages
   * use these values.
   */
  private static int taskCursor(ServerLevel level,String key){var queue=QUEUES.get(level); if(queue==null) return -1; for(var task:queue) if(task.key.equals(key)) return task.cursor; return -2;}
  /**
   * Skipped entirely while client audit or sanity mode is on, and in any dimension except the
   * overworld. Each branch below returns after its own work, so at most one kind of progress
   * happens per tick.
   */
  @SubscribeEvent public static void tick(LevelTickEvent.Post event){
    if(ClientAuditSupport.enabled() || ClientAuditSupport.sanityEnabled()) return;
    if(!(event.getLevel() instanceof ServerLevel level)||level.dimension()!=Level.OVERWORLD) return;
    var queue=QUEUES.get(level); if(queue!=null&&!queue.isEmpty()){process(level,queue.peekFirst());return;}
    if(level.getGameTime()%20==0) { var pending=resumePending(level); if(pending!=null){process(level,pending);return;} }
    var saved=OrganizationStructureState.get(level); if(tickFixedPreparation(level,saved)) return;
    var randomPreparation=RANDOM_PREPARATIONS.get(level); if(randomPreparation!=null){processRandomPreparation(level,randomPreparation);return;}
    // Random search also stops once 50,000 branches are saved.
    if(level.getGameTime()%CHECK!=0||saved.branches.size()>=50_000) return;
    var retry=RETRY.computeIfAbsent(level,k->new HashMap<>());
    for(var player:level.players()){
      if(!player.isAlive()||player.isSpectator()||player.isCreative()) continue;
      // floorDiv puts negative coordinates in the right region: X -1 is region -1.
      int rx=Math.floorDiv(player.blockPosition().getX(),REGION), rz=Math.floorDiv(player.blockPosition().getZ(),REGION);
      // The seed, the packed region coordinates and the phase pick one definition. The choice
      // stays the same for a region during RETRY_TICKS and changes with the next phase. Masking
      // makes the value non-negative before the modulo: with 12 definitions, a mixed value of 29
      // selects index 5.
      long phase=level.getGameTime()/RETRY_TICKS; int selected=Math.floorMod((int)(WorldRules.mix(level.getSeed(),(((long)rx)<<32)^(rz&0xffffffffL),phase)&0x7fffffffL),MonumentalStructureCatalog.definitions().size());
      var definition=MonumentalStructureCatalog.definitions().stream().skip(selected).findFirst().orElseThrow(); String key="landmark08:"+definition.id()+":"+rx+":"+rz;
      // A key names one definition in one region. An existing branch skips it for good, and a new
      // try sets a cooldown of RETRY_TICKS before the next.
      if(saved.branches.containsKey(key)||retry.getOrDefault(key,0L)>level.getGameTime()) continue; retry.put(key,level.getGameTime()+RETRY_TICKS);
      MonumentalStructureCatalog.Blueprint blueprint;
      try{blueprint=MonumentalStructureCatalog.blueprint(level,definition.id());}catch(RuntimeException failure){LOG.log(System.Logger.Level.ERROR,"Could not load landmark "+definition.id()+": "+failure);continue;}
      // Candidate angles and distances are seeded by region and id, so they repeat for the same
      // region and landmark, and only the player's position changes them.
      var random=new Random(WorldRules.mix(level.getSeed(),(((long)rx)<<32)^(rz&0xffffffffL),definition.id().hashCode()));
      for(int attempt=0;attempt<ATTEMPTS;attempt++){
        // The ring starts clear of the footprint: a 200x150 blueprint gives max(48, 100+24) = 124,
        // so the distance runs from 124 to 188.
        double angle=random.nextDouble()*Math.PI*2; int clearance=Math.max(48,Math.max(blueprint.size().getX(),blueprint.size().getZ())/2+24), distance=clearance+random.nextInt(65);
        int centerX=(int)Math.floor(player.getX()+Math.cos(angle)*distance), centerZ=(int)Math.floor(player.getZ()+Math.sin(angle)*distance);
        // A candidate whose center leaves the chosen region is skipped, which keeps the key's
        // region true.
        if(Math.floorDiv(centerX,REGION)!=rx||Math.floorDiv(centerZ,REGION)!=rz) continue; int x=centerX-blueprint.size().getX()/2, z=centerZ-blueprint.size().getZ()/2; int surface=surfaceY(level,centerX,centerZ); int y=placementY(level,surface,blueprint);
        var origin=new BlockPos(x,y,z); var biomeOrigin=new BlockPos(centerX,surface,centerZ); String biome=level.getBiome(biomeOrigin).unwrapKey().map(k->k.identifier().toString()).orElse("");
        // A landmark with a pathway is placed only in a biome listed by its organization. Neutral
        // landmarks skip this check.
        if(!definition.pathway().isBlank()){var organization=ExpansionWorldCatalog.INSTANCE.organization(definition.pathway()); if(organization==null||!organization.biomes().contains(biome)) continue;}
        if(!preflight(level,player,origin,blueprint)) continue;
        // The first candidate that passes preflight stops the search. It is only a candidate:
        // nothing is written until processRandomPreparation has checked every cell.
        RANDOM_PREPARATIONS.put(level,new RandomPreparation(new PlacementTask(blueprint,origin,key))); return;
      }
    }
    // Drops cooldowns that expired more than 20 cooldown lengths (24,000 ticks) ago, so the map
    // does not grow with every region visited.
    retry.entrySet().removeIf(e->e.getValue()<level.getGameTime()-RETRY_TICKS*20L);
  }

  /**
   * Returns false only when every definition with a fixed site already has a saved branch.
   * Otherwise it returns true whether it waited or started a build, and that blocks random work
   * for this tick.
   */
  private static boolean tickFixedPreparation(ServerLevel level,OrganizationStructureState saved){
    var preparation=FIXED_PREPARATIONS.get(level);
    if(preparation==null){
      // Takes the first definition in build order that has a fixed site and no saved branch. A
      // pending branch counts as existing, so resumePending takes it over.
      for(var definition:orderedDefinitions()){var site=fixedSite(definition); if(site==null) continue; String key=fixedKey(definition.id()); var existing=saved.branches.get(key); if(existing==null){preparation=new FixedPreparation(definition,site,key); FIXED_PREPARATIONS.put(level,preparation); break;}}
      if(preparation==null) return false;
    }
    // The ticket is added again on every tick of waiting. The chunk must be loaded because
    // surfaceY reads its heightmap.
    var chunks=level.getChunkSource(); chunks.addTicketWithRadius(PREBUILD_TICKET,preparation.centerChunk,0);
    if(!level.hasChunk(preparation.centerChunk.x(),preparation.centerChunk.z())) return true;
    try{
      var dims=preparation.definition.size(); int sx=dims.get(0), sy=dims.get(1), sz=dims.get(2);
      int centerX=fixedCenterX(preparation.definition,preparation.site), centerZ=fixedCenterZ(preparation.definition,preparation.site);
      int x=fixedOriginX(preparation.definition,preparation.site), z=fixedOriginZ(preparation.definition,preparation.site);
      var blueprint=MonumentalStructureCatalog.blueprint(level,preparation.definition.id()); int y=placementY(level,surfaceY(level,centerX,centerZ),blueprint);
      var origin=new BlockPos(x,y,z); var edge=origin.offset(sx-1,sy-1,sz-1);
      if(!insideWorldLimit(origin,new BlockPos(sx,sy,sz))) throw new IllegalStateException("Fixed landmark escaped the 7,500 block world limit: "+preparation.definition.id());
      var protectedBounds=new AABB(origin.getX(),origin.getY(),origin.getZ(),origin.getX()+sx,origin.getY()+sy,origin.getZ()+sz).inflate(24);
      // A nearby player removes the ticket and defers the start. The preparation is kept, so the
      // next tick re-tickets the same chunk.
      for(var player:level.players()) if(player.isAlive()&&!player.isSpectator()&&player.getBoundingBox().intersects(protectedBounds)){chunks.removeTicketWithRadius(PREBUILD_TICKET,preparation.centerChunk,0); return true;}
      // Outside the world border the preparation waits with its ticket still held.
      if(!level.getWorldBorder().isWithinBounds(origin)||!level.getWorldBorder().isWithinBounds(edge)){return true;}
      chunks.removeTicketWithRadius(PREBUILD_TICKET,preparation.centerChunk,0); FIXED_PREPARATIONS.remove(level);
      // beginFixed only enqueues the task; the queue branch of a later tick writes its first
      // blocks.
      beginFixed(level,origin,blueprint,preparation.key); return true;
    }catch(RuntimeException failure){
      // The preparation is dropped without saving a branch, so a later tick selects this same
      // definition again.
      LOG.log(System.Logger.Level.ERROR,"Could not prepare fixed landmark "+preparation.definition.id()+": "+failure); chunks.removeTicketWithRadius(PREBUILD_TICKET,preparation.centerChunk,0); FIXED_PREPARATIONS.remove(level); MonumentalStructureCatalog.release(preparation.definition.id()); return true;
    }
  }

  /**
   * Center = site + crop start + half the width - anchor. Example: site 3000, x 40, width 120,
   * anchor_x 100 gives 3000 + 40 + 60 - 100 = 3000.
   */
  private static int fixedCenterX(MonumentalStructureCatalog.Definition definition,FixedSite site){
    var crop=definition.crop(); return site.x()+crop.get("x").getAsInt()+crop.get("width").getAsInt()/2-crop.get("anchor_x").getAsInt();
  }

  /**
   * Crop coordinates override the built-in map. The result is null when neither has the id.
   */
  private static FixedSite fixedSite(MonumentalStructureCatalog.Definition definition){var c=definition.crop(); return c.has("fixed_x")&&c.has("fixed_z")?new FixedSite(c.get("fixed_x").getAsInt(),c.get("fixed_z").getAsInt()):FIXED_SITES.get(definition.id());}

  private static int fixedCenterZ(MonumentalStructureCatalog.Definition definition,FixedSite site){
    var crop=definition.crop(); return site.z()+crop.get("z").getAsInt()+crop.get("depth").getAsInt()/2-crop.get("anchor_z").getAsInt();
  }

  /**
   * The origin sits margin_xz blocks before the crop start, relative to the anchor. Example: site
   * 3000, x 40, anchor 100, margin 8 gives 2932. sourceBounds adds the margin back.
   */
  private static int fixedOriginX(MonumentalStructureCatalog.Definition definition,FixedSite site){
    var crop=definition.crop(); return site.x()+crop.get("x").getAsInt()-crop.get("anchor_x").getAsInt()-crop.get("margin_xz").getAsInt();
  }

  private static int fixedOriginZ(MonumentalStructureCatalog.Definition definition,FixedSite site){
    var crop=definition.crop(); return site.z()+crop.get("z").getAsInt()-crop.get("anchor_z").getAsInt()-crop.get("margin_xz").getAsInt();
  }

  /**
   * The suffix is part of the saved key, so changing it for an id starts a new branch.
   */
  private static String fixedKey(String id){return "landmark08:"+id+":fixed:"+(RELOCATED_SITES.contains(id)?"1":"0");}

  /**
   * Picks the first saved landmark branch still marked "pending:" whose asset hash matches and
   * that has no active cooldown, rebuilds its task from the saved origin and cursor, and enqueues
   * it. A branch whose asset changed is left untouched. A blueprint that fails to load is put on
   * cooldown.
   */
  private static PlacementTask resumePending(ServerLevel level){
    var state=OrganizationStructureState.get(level);
    for(var iterator=state.branches.entrySet().iterator();iterator.hasNext();){
      var entry=iterator.next(); var branch=entry.getValue();
      if(!entry.getKey().startsWith("landmark08:")||branch==null||branch.contactId()==null||!branch.contactId().startsWith("pending:")) continue;
      var parts=entry.getKey().split(":",4); if(parts.length!=4) continue;
      var definition=MonumentalStructureCatalog.definition(parts[1]); if(definition==null) continue;
      if(!Objects.equals(branch.sha256(),definition.sha256())){LOG.log(System.Logger.Level.WARNING,"Pending landmark asset changed; keeping partial site for explicit review: "+entry.getKey());continue;}
      // A landmark that recently paused on a failure waits RETRY_TICKS so other pending sites can proceed.
      if(RETRY.getOrDefault(level,Map.of()).getOrDefault(entry.getKey(),0L)>level.getGameTime()) continue;
      MonumentalStructureCatalog.Blueprint blueprint;
      try{blueprint=MonumentalStructureCatalog.blueprint(level,definition.id());}catch(RuntimeException failure){LOG.log(System.Logger.Level.ERROR,"Could not load pending landmark "+entry.getKey()+": "+failure); RETRY.computeIfAbsent(level,k->new HashMap<>()).put(entry.getKey(),level.getGameTime()+RETRY_TICKS); continue;}
      var origin=new BlockPos(branch.x(),branch.y(),branch.z());
      var task=new PlacementTask(blueprint,origin,entry.getKey()); task.cursor=Math.min(blueprint.blocks().size(),state.landmarkCursors.getOrDefault(entry.getKey(),0));
      // Cursors are saved only at chunk boundaries. A saved value that falls inside one chunk's
      // run cannot be trusted and restarts at 0. Example: saved 5000 where entries 4999 and 5000
      // share a chunk gives 0.
      if(task.cursor>0&&task.cursor<task.blocks.size()&&chunkFor(task,task.blocks.get(task.cursor-1).offset()).equals(chunkFor(task,task.blocks.get(task.cursor).offset()))) task.cursor=0;
      QUEUES.computeIfAbsent(level,k->new java.util.ArrayDeque<>()).add(task); return task;
    }
    return null;
  }

  private static boolean preflight(ServerLevel level,ServerPlayer player,BlockPos origin,MonumentalStructureCatalog.Blueprint blueprint){
    return preflight(level,player,origin,blueprint,false);
  }

  /**
   * Rejects a footprint that leaves the world limit, comes near a reserved site, lies within 24
   * blocks of the player (unless allowed) or has a corner outside the world border.
   */
  private static boolean preflight(ServerLevel level,ServerPlayer player,BlockPos origin,MonumentalStructureCatalog.Blueprint blueprint,boolean allowPlayerInside){
    var size=blueprint.size(); if(!insideWorldLimit(origin,size)) return false;
    if(overlapsReservedSite(level,blueprint.definition(),origin)) return false;
    var bounds=new AABB(origin.getX(),origin.getY(),origin.getZ(),origin.getX()+size.getX(),origin.getY()+size.getY(),origin.getZ()+size.getZ());
    if(!allowPlayerInside&&player.getBoundingBox().inflate(24).intersects(bounds)) return false;
    var max=origin.offset(size.getX()-1,size.getY()-1,size.getZ()-1);
    if(!level.getWorldBorder().isWithinBounds(origin)||!level.getWorldBorder().isWithinBounds(max)) return false;
    return true;
  }

  /**
   * The candidate's source bounds grow by 24 blocks horizontally. They are checked against every
   * fixed site, built or not, and every saved landmark branch, pending or complete. Height is
   * ignored.
   */
  private static boolean overlapsReservedSite(ServerLevel level,MonumentalStructureCatalog.Definition candidate,BlockPos origin){
    var area=sourceBounds(candidate,origin).inflate(24,0,24);
    for(var existing:MonumentalStructureCatalog.definitions()){var site=fixedSite(existing); if(site==null) continue; var bounds=sourceBounds(existing,new BlockPos(fixedOriginX(existing,site),0,fixedOriginZ(existing,site))); if(overlapsHorizontal(area,bounds)) return true;}
    for(var entry:OrganizationStructureState.get(level).branches.entrySet()){var d=definitionForKey(entry.getKey()); if(d==null) continue; var b=entry.getValue(); if(overlapsHorizontal(area,sourceBounds(d,new BlockPos(b.x(),b.y(),b.z())))) return true;}
    return false;
  }

  /**
   * Strict comparisons mean boxes that only touch edges do not overlap: a.maxX 100 against b.minX
   * 100 is false.
   */
  private static boolean overlapsHorizontal(AABB a,AABB b){return a.minX<b.maxX&&a.maxX>b.minX&&a.minZ<b.maxZ&&a.maxZ>b.minZ;}

  /**
   * Checks generation permission for every block and service cell before anything is written, in
   * the same chunk runs that placement uses. A player within 24 blocks pauses the check and frees
   * the ticket. A denial throws, which drops the candidate with a warning; its key is already on
   * cooldown from the search.
   */
  private static void processRandomPreparation(ServerLevel level,RandomPreparation preparation){
    var task=preparation.task; var size=task.blueprint.size(); var bounds=new AABB(task.origin.getX(),task.origin.getY(),task.origin.getZ(),task.origin.getX()+size.getX(),task.origin.getY()+size.getY(),task.origin.getZ()+size.getZ()).inflate(24);
    for(var player:level.players()) if(player.isAlive()&&!player.isSpectator()&&player.getBoundingBox().intersects(bounds)){releaseTicket(level,task);return;}
    try{
      if(preparation.cursor<task.blocks.size()){
        var current=task.blocks.get(preparation.cursor); var chunk=chunkFor(task,current.offset()); if(!acquireChunk(level,task,chunk)) return;
        int checked=0; while(preparation.cursor<task.blocks.size()&&checked<BLOCKS_PER_TICK){var entry=task.blocks.get(preparation.cursor); var nextChunk=chunkFor(task,entry.offset()); if(!chunk.equals(nextChunk)) break; var pos=task.origin.offset(entry.offset()); if(!WorldService.mayGenerate(level,pos)) throw new IllegalStateException("random landmark permission denied at "+pos); preparation.cursor++; checked++;}
        // Returns while the current chunk's run is unfinished. Otherwise it frees the ticket so
        // the next tick can move to the next chunk.
        if(preparation.cursor<task.blocks.size()&&chunk.equals(chunkFor(task,task.blocks.get(preparation.cursor).offset()))) return; releaseTicket(level,task); return;
      }
      var npc=task.blueprint.npc(); var anchors=List.of(npc,npc.above(),npc.below(),task.blueprint.altar());
      // One anchor cell per tick. Each may be in a different chunk, so the ticket is freed after
      // each.
      if(preparation.anchorCursor<anchors.size()){var relative=anchors.get(preparation.anchorCursor); var chunk=chunkFor(task,relative); if(!acquireChunk(level,task,chunk)) return; var pos=task.origin.offset(relative); if(!WorldService.mayGenerate(level,pos)) throw new IllegalStateException("random landmark anchor permission denied at "+pos); preparation.anchorCursor++; releaseTicket(level,task); return;}
      // Every cell passed, so begin saves the pending branch and starts real placement.
      releaseTicket(level,task); RANDOM_PREPARATIONS.remove(level); begin(level,task.origin,task.blueprint,task.key);
    }catch(RuntimeException failure){releaseTicket(level,task); RANDOM_PREPARATIONS.remove(level); LOG.log(System.Logger.Level.WARNING,"Random landmark "+task.blueprint.definition().id()+" rejected before placement: "+failure);}
  }

  /**
   * Checks the four footprint corners against a 7,500-block radius around 0,0. A disc is convex,
   * so if all corners are inside, the whole rectangle is. Example: origin 5000,5000 with size 300
   * gives far corner 5299, and 2 x 5299² = 56,158,802 ≤ 56,250,000, so it fits. The long math
   * avoids int overflow when squaring.
   */
  private static boolean insideWorldLimit(BlockPos origin,BlockPos size){
    long maxDistanceSquared=7_500L*7_500L; int x1=origin.getX()+size.getX()-1, z1=origin.getZ()+size.getZ()-1;
    return withinWorldLimit(origin.getX(),origin.getZ(),maxDistanceSquared)&&withinWorldLimit(x1,origin.getZ(),maxDistanceSquared)&&withinWorldLimit(origin.getX(),z1,maxDistanceSquared)&&withinWorldLimit(x1,z1,maxDistanceSquared);
  }
  private static boolean withinWorldLimit(int x,int z,long maximumSquared){return((long)x*x)+((long)z*z)<=maximumSquared;}
  private static int placementY(ServerLevel level,int surfaceY,MonumentalStructureCatalog.Blueprint blueprint){
    // The height to fit covers the top block, the contact's head cell (npc + 1) and the altar,
    // whichever is highest.
    int highestOffset=Math.max(blueprint.highestOccupiedY(),Math.max(blueprint.npc().getY()+1,blueprint.altar().getY()));
    return LandmarkVerticalFit.groundedBase(level.getMinY(),level.getMaxY(),surfaceY,highestOffset,groundOffset(blueprint));
  }

  private static int groundOffset(MonumentalStructureCatalog.Blueprint blueprint){
    var crop=blueprint.definition().crop();
    // The crop value, default 0, is clamped to 0..highest occupied offset: 500 with a top of 120
    // gives 120, and -3 gives 0.
    return Math.clamp(crop.has("ground_offset")?crop.get("ground_offset").getAsInt():0L,0,blueprint.highestOccupiedY());
  }

  /**
   * Takes the median of five heightmap samples, the center and ±5 along each axis, so one outlier
   * sample does not decide the height. Each sample is clamped into the 16x16 chunk holding (x,z),
   * so only that loaded chunk is read: x=17 has chunk start 16, so x-5=12 is read at 16.
   */
  private static int surfaceY(ServerLevel level,int x,int z){
    int bx=Math.floorDiv(x,16)*16, bz=Math.floorDiv(z,16)*16;
    int[] samples=new int[5]; int[][] delta={{0,0},{-5,0},{5,0},{0,-5},{0,5}};
    for(int i=0;i<samples.length;i++) samples[i]=level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        Math.clamp(x+delta[i][0],bx,bx+15),Math.clamp(z+delta[i][1],bz,bz+15));
    java.util.Arrays.sort(samples); return samples[2];
  }

  /**
   * The pending branch and a zero cursor are saved before any block is written, so an interrupted
   * build is found again by resumePending. A blank pathway is stored as "door". The immediate
   * process call works only if this task is now at the head of the queue.
   */
  private static void begin(ServerLevel level,BlockPos origin,MonumentalStructureCatalog.Blueprint bp,String key){
    var path=bp.definition().pathway().isBlank()?"door":bp.definition().pathway();
    var state=OrganizationStructureState.get(level); state.branches.put(key,new OrganizationStructureState.Branch(path,origin.getX(),origin.getY(),origin.getZ(),bp.definition().sha256(),"pending:"+key)); state.setDirty(); state.landmarkCursors.put(key,0);
    var task=new PlacementTask(bp,origin,key); QUEUES.computeIfAbsent(level,k->new java.util.ArrayDeque<>()).add(task); process(level,task);
    LOG.log(System.Logger.Level.INFO,"Building LotM landmark {0} at {1},{2},{3} ({4} blocks)",bp.definition().id(),origin.getX(),origin.getY(),origin.getZ(),bp.blocks().size());
  }

  /**
   * Same saved state as begin, but nothing is written now; the task waits for a later tick to
   * reach it at the head of the queue.
   */
  private static void beginFixed(ServerLevel level,BlockPos origin,MonumentalStructureCatalog.Blueprint bp,String key){
    var path=bp.definition().pathway().isBlank()?"door":bp.definition().pathway(); var state=OrganizationStructureState.get(level);
    state.branches.put(key,new OrganizationStructureState.Branch(path,origin.getX(),origin.getY(),origin.getZ(),bp.definition().sha256(),"pending:"+key)); state.setDirty(); state.landmarkCursors.put(key,0);
    QUEUES.computeIfAbsent(level,k->new java.util.ArrayDeque<>()).add(new PlacementTask(bp,origin,key));
    LOG.log(System.Logger.Level.INFO,"Prebuilding fixed LotM landmark {0} at {1},{2},{3} by chunk ({4} blocks)",bp.definition().id(),origin.getX(),origin.getY(),origin.getZ(),bp.blocks().size());
  }

  /**
   * Only the head of the queue runs, so one task at a time owns the chunk ticket and the block
   * budget.
   */
  private static void process(ServerLevel level,PlacementTask task){
    var queue=QUEUES.get(level); if(queue==null||queue.peekFirst()!=task) return; processChunkwise(level,task,queue); return;
  }

  /**
   * Runs one slice per call: blocks of a single chunk, then stabilization, then finishing. A
   * failure logs, puts the key on cooldown and drops the task from memory. The branch stays
   * "pending:", so resumePending returns to it after the cooldown from the last saved chunk
   * boundary.
   */
  private static void processChunkwise(ServerLevel level,PlacementTask task,java.util.ArrayDeque<PlacementTask> queue){
    // The protected box reaches down to the level minimum because foundation columns can extend
    // below the origin.
    var size=task.blueprint.size(); var protectedBounds=new AABB(task.origin.getX(),level.getMinY(),task.origin.getZ(),task.origin.getX()+size.getX(),task.origin.getY()+size.getY(),task.origin.getZ()+size.getZ()).inflate(24);
    for(var player:level.players()) if(player.isAlive()&&!player.isSpectator()&&player.getBoundingBox().intersects(protectedBounds)){releaseTicket(level,task);return;}
    try{
      if(task.cursor<task.blocks.size()){
        var first=task.blocks.get(task.cursor); var chunk=chunkFor(task,first.offset()); if(!acquireChunk(level,task,chunk)) return;
        // Blocks are written only after this chunk's columns are mapped, cleared and founded.
        // Until then each call returns after its share of that work.
        if(!prepareInterior(level,task,chunk)) return;
        int written=0; while(task.cursor<task.blocks.size()&&written<BLOCKS_PER_TICK){var entry=task.blocks.get(task.cursor); var nextChunk=chunkFor(task,entry.offset()); if(!chunk.equals(nextChunk)) break; var pos=task.origin.offset(entry.offset()); if(!WorldService.mayGenerate(level,pos)) throw new IllegalStateException("landmark placement permission changed at "+pos); var state=entry.state(); supportRail(level,task,entry);
          // A rejected write is allowed when the cell already has the wanted state. Flag 18 avoids
          // neighbour updates that could pop decorations placed before their supports.
          if(!level.setBlock(pos,state,18)&&!level.getBlockState(pos).equals(state)) throw new IllegalStateException("block write rejected at "+pos); task.cursor++; written++;}
        // The cursor is saved only after the whole chunk run is written, which is why
        // resumePending treats a mid-run value as unsafe.
        if(task.cursor<task.blocks.size()&&chunk.equals(chunkFor(task,task.blocks.get(task.cursor).offset()))) return;
        var stateData=OrganizationStructureState.get(level); stateData.landmarkCursors.put(task.key,task.cursor); stateData.setDirty(); releaseTicket(level,task); return;
      }
      // Scans up to 32,768 entries per tick and touches only fragile decorations. Each is
      // re-supported and reset to its stable state, unless the world shows an accepted support
      // correction or a native power difference. A second write is made when the block stayed but
      // its state changed on placement.
      int scanned=0; while(task.stabilizationCursor<task.blocks.size()&&scanned++<32_768){var entry=task.blocks.get(task.stabilizationCursor); if(fragileDecoration(entry.state())){if(!acquireChunk(level,task,chunkFor(task,entry.offset())))return; var pos=task.origin.offset(entry.offset()); if(!WorldService.mayGenerate(level,pos)) throw new IllegalStateException("rail_restoration_denied"); supportRail(level,task,entry); var stable=stableRailState(level,pos,entry.state()); var actual=level.getBlockState(pos); if(!actual.equals(stable)&&!railSupportCorrection(level,pos,stable,actual)&&!openingPowerMatchesNativeSignal(level,pos,stable,actual)){level.setBlock(pos,stable,18); if(level.getBlockState(pos).getBlock()==stable.getBlock()&&!level.getBlockState(pos).equals(stable)) level.setBlock(pos,stable,18);} } task.stabilizationCursor++;}
      if(task.stabilizationCursor<task.blocks.size()) return;
      // The post-increment runs the scan twice: pass 0 resets the cursor and returns, and pass 1
      // continues to finishing.
      if(task.stabilizationPass++==0){task.stabilizationCursor=0;return;}
      releaseTicket(level,task); List<BlockPos> anchors=List.of(task.blueprint.npc(),task.blueprint.altar()); boolean ready=true;
      // The NPC and altar chunks get their own tickets. Finishing waits until both are loaded.
      for(var relative:anchors){var anchorChunk=chunkFor(task,relative); if(task.serviceChunks.add(anchorChunk)) level.getChunkSource().addTicketWithRadius(PREBUILD_TICKET,anchorChunk,0); if(!level.hasChunk(anchorChunk.x(),anchorChunk.z())) ready=false;}
      if(!ready) return; finishTask(level,task,queue); return;
    }catch(RuntimeException failure){LOG.log(System.Logger.Level.WARNING,"Landmark "+task.blueprint.definition().id()+" paused; it will resume when its chunks and permissions are available: "+failure);RETRY.computeIfAbsent(level,k->new HashMap<>()).put(task.key,level.getGameTime()+RETRY_TICKS);releaseTicket(level,task);queue.remove(task);if(queue.isEmpty())QUEUES.remove(level);MonumentalStructureCatalog.release(task.blueprint.definition().id());return;}
  }

  /**
   * Blocks that need the block beneath them; supportRail may change that support.
   */
  private static boolean supportedFromBelow(net.minecraft.world.level.block.state.BlockState state){var block=state.getBlock();return block instanceof BaseRailBlock||block instanceof DiodeBlock||block instanceof RedstoneWireBlock||block instanceof BasePressurePlateBlock||block instanceof CarpetBlock||block instanceof SnowLayerBlock||block instanceof CandleBlock||block instanceof FlowerPotBlock;}

  /**
   * For double plants only the lower half stands on soil.
   */
  private static boolean soilPlant(net.minecraft.world.level.block.state.BlockState state){return state.is(Blocks.SHORT_GRASS)||state.is(Blocks.FERN)||state.is(Blocks.BAMBOO)||state.is(Blocks.BAMBOO_SAPLING)||state.is(BlockTags.SMALL_FLOWERS)||(state.getBlock() instanceof DoublePlantBlock&&state.getValue(DoublePlantBlock.HALF)==DoubleBlockHalf.LOWER);}

  /**
   * The block kinds that the stabilization passes revisit after the rest of the structure exists.
   */
  private static boolean fragileDecoration(net.minecraft.world.level.block.state.BlockState state){var b=state.getBlock();return soilPlant(state)||supportedFromBelow(state)||b instanceof BushBlock||b instanceof BaseTorchBlock||b instanceof SignBlock||b instanceof AbstractBannerBlock||b instanceof LadderBlock||b instanceof FaceAttachedHorizontalDirectionalBlock||b instanceof BedBlock||b instanceof DoorBlock||b instanceof TrapDoorBlock||b instanceof FenceGateBlock;}

  /**
   * An ascending rail whose uphill neighbour cannot hold a rigid block is flattened to a straight
   * rail on the same axis. Example: ASCENDING_EAST with air to the east becomes EAST_WEST. Other
   * states come back unchanged.
   */
  private static net.minecraft.world.level.block.state.BlockState stableRailState(ServerLevel level,BlockPos pos,net.minecraft.world.level.block.state.BlockState state){
    if(!(state.getBlock() instanceof BaseRailBlock)) return state;
    var rail=(BaseRailBlock)state.getBlock(); var shape=state.getValue(rail.getShapeProperty());
    var uphill=switch(shape){case ASCENDING_EAST->net.minecraft.core.Direction.EAST;case ASCENDING_WEST->net.minecraft.core.Direction.WEST;case ASCENDING_NORTH->net.minecraft.core.Direction.NORTH;case ASCENDING_SOUTH->net.minecraft.core.Direction.SOUTH;default->null;};
    if(uphill==null||Block.canSupportRigidBlock(level,pos.relative(uphill))) return state;
    return state.setValue(rail.getShapeProperty(),uphill.getAxis()==net.minecraft.core.Direction.Axis.X?net.minecraft.world.level.block.state.properties.RailShape.EAST_WEST:net.minecraft.world.level.block.state.properties.RailShape.NORTH_SOUTH);
  }

  private static void supportRail(ServerLevel level,PlacementTask task,MonumentalStructureCatalog.PlacedBlock entry){
    // A soil plant that cannot survive gets a moss block put beneath it.
    if(soilPlant(entry.state())){var pos=task.origin.offset(entry.offset()); if(!entry.state().canSurvive(level,pos)){var below=pos.below(); if(!WorldService.mayGenerate(level,below)) throw new IllegalStateException("plant_soil_permission_denied"); level.setBlock(below,Blocks.MOSS_BLOCK.defaultBlockState(),18);} return;}
    if(!supportedFromBelow(entry.state())) return;
    var pos=task.origin.offset(entry.offset()); var below=pos.below();
    // The support is adjusted in this order of cases: bottom stair to top, bottom slab to top, an
    // up-facing extended piston without signal to retracted, cobweb to white stained glass, and a
    // lever under a candle to an iron chain.
    if(!entry.state().canSurvive(level,pos)){var support=level.getBlockState(below); var corrected=support; if(support.getBlock() instanceof StairBlock&&support.getValue(StairBlock.HALF)==net.minecraft.world.level.block.state.properties.Half.BOTTOM) corrected=support.setValue(StairBlock.HALF,net.minecraft.world.level.block.state.properties.Half.TOP); else if(support.getBlock() instanceof SlabBlock&&support.getValue(SlabBlock.TYPE)==net.minecraft.world.level.block.state.properties.SlabType.BOTTOM) corrected=support.setValue(SlabBlock.TYPE,net.minecraft.world.level.block.state.properties.SlabType.TOP); else if(support.getBlock() instanceof PistonBaseBlock&&support.getValue(PistonBaseBlock.EXTENDED)&&support.getValue(PistonBaseBlock.FACING)==net.minecraft.core.Direction.UP&&!level.hasNeighborSignal(below)) corrected=support.setValue(PistonBaseBlock.EXTENDED,false); else if(support.is(Blocks.COBWEB)) corrected=Blocks.STAINED_GLASS.pick(net.minecraft.world.item.DyeColor.WHITE).defaultBlockState(); else if(support.is(Blocks.LEVER)&&entry.state().getBlock() instanceof CandleBlock) corrected=Blocks.IRON_CHAIN.defaultBlockState();
      if(!corrected.equals(support)){if(!WorldService.mayGenerate(level,below)) throw new IllegalStateException("rail_support_denied"); level.setBlock(below,corrected,18);}}
    // Polished andesite is added only under cells the blueprint leaves empty, so authored blocks
    // are never replaced here.
    if(!entry.state().canSurvive(level,pos)&&!MonumentalStructureCatalog.containsOffset(task.blueprint,entry.offset().below())){if(!WorldService.mayGenerate(level,below)) throw new IllegalStateException("rail_support_denied");level.setBlock(below,Blocks.POLISHED_ANDESITE.defaultBlockState(),18);}
  }

  /**
   * Recognises exactly the states supportRail leaves behind, so stabilization and verification
   * accept them: moss under a soil plant where moss was not authored, and, under a block needing
   * support, glass for cobweb, chain for lever under a candle, or the same block with its half,
   * type or extension changed. Anything else is false.
   */
  private static boolean railSupportCorrection(ServerLevel level,BlockPos pos,net.minecraft.world.level.block.state.BlockState expected,net.minecraft.world.level.block.state.BlockState actual){if(!expected.is(Blocks.MOSS_BLOCK)&&!soilPlant(expected)&&!(expected.getBlock() instanceof BushBlock)&&actual.is(Blocks.MOSS_BLOCK)&&soilPlant(level.getBlockState(pos.above()))) return true;var above=level.getBlockState(pos.above()); if(!supportedFromBelow(above)) return false; if(expected.is(Blocks.COBWEB)&&actual.is(Blocks.STAINED_GLASS.pick(net.minecraft.world.item.DyeColor.WHITE))) return true; if(expected.is(Blocks.LEVER)&&actual.is(Blocks.IRON_CHAIN)&&above.getBlock() instanceof CandleBlock) return true; if(!expected.getBlock().equals(actual.getBlock())) return false; if(expected.getBlock() instanceof StairBlock&&expected.getValue(StairBlock.HALF)==net.minecraft.world.level.block.state.properties.Half.BOTTOM) return actual.equals(expected.setValue(StairBlock.HALF,net.minecraft.world.level.block.state.properties.Half.TOP)); if(expected.getBlock() instanceof SlabBlock&&expected.getValue(SlabBlock.TYPE)==net.minecraft.world.level.block.state.properties.SlabType.BOTTOM) return actual.equals(expected.setValue(SlabBlock.TYPE,net.minecraft.world.level.block.state.properties.SlabType.TOP)); if(expected.getBlock() instanceof PistonBaseBlock&&expected.getValue(PistonBaseBlock.EXTENDED)&&expected.getValue(PistonBaseBlock.FACING)==net.minecraft.core.Direction.UP&&!level.hasNeighborSignal(pos)) return actual.equals(expected.setValue(PistonBaseBlock.EXTENDED,false)); return false;}

  /**
   * Prepares one chunk in three resumable phases sharing one per-tick budget, and returns true
   * only when all are done. Moving to a new chunk resets every column array and phase cursor.
   */
  private static boolean prepareInterior(ServerLevel level,PlacementTask task,ChunkPos chunk){
    if(!chunk.equals(task.preparedChunk)){task.preparedChunk=chunk;task.columnMin=new int[16*16];task.columnMax=new int[16*16];Arrays.fill(task.columnMin,Integer.MAX_VALUE);Arrays.fill(task.columnMax,Integer.MIN_VALUE);task.columnBuildCursor=task.cursor;task.columnBoundsReady=false;task.clearColumn=0;task.clearY=Integer.MIN_VALUE;task.foundationColumn=0;task.foundationY=Integer.MIN_VALUE;}
    if(!task.columnBoundsReady){
      for(int inspected=0;task.columnBuildCursor<task.blocks.size()&&inspected<CLEARANCE_CHECKS_PER_TICK;inspected++){
        var block=task.blocks.get(task.columnBuildCursor); if(!chunk.equals(chunkFor(task,block.offset()))) break;
        // floorMod gives the local coordinate for negative X/Z: X -3 is local 13. Decoding uses
        // i/16 for X and i%16 for Z.
        var pos=task.origin.offset(block.offset()); int column=Math.floorMod(pos.getX(),16)*16+Math.floorMod(pos.getZ(),16);
        task.columnMin[column]=Math.min(task.columnMin[column],pos.getY()); task.columnMax[column]=Math.max(task.columnMax[column],pos.getY()); task.columnBuildCursor++;
      }
      if(task.columnBuildCursor<task.blocks.size()&&chunk.equals(chunkFor(task,task.blocks.get(task.columnBuildCursor).offset()))) return false;
      // getHeight returns the first free Y, so minus one is the top terrain block. Raising
      // columnMax to it clears terrain above the structure's own top in that column, capped at the
      // level maximum.
      for(int i=0;i<task.columnMin.length;i++){if(task.columnMin[i]==Integer.MAX_VALUE) continue; int x=chunk.x()*16+i/16,z=chunk.z()*16+i%16; task.columnMax[i]=Math.min(level.getMaxY(),Math.max(task.columnMax[i],level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z)-1));}
      task.columnBoundsReady=true;
    }
    int checked=0;
    while(task.clearColumn<256&&checked<CLEARANCE_CHECKS_PER_TICK){
      int col=task.clearColumn; if(task.columnMin[col]==Integer.MAX_VALUE){task.clearColumn++;task.clearY=Integer.MIN_VALUE;continue;}
      // Clearing starts at the lower of the column's lowest block and origin plus ground offset.
      if(task.clearY==Integer.MIN_VALUE) task.clearY=Math.min(task.columnMin[col],task.origin.getY()+groundOffset(task.blueprint));
      if(task.clearY>task.columnMax[col]){task.clearColumn++;task.clearY=Integer.MIN_VALUE;continue;}
      var pos=new BlockPos(chunk.x()*16+col/16,task.clearY,chunk.z()*16+col%16); if(!WorldService.mayGenerate(level,pos)) throw new IllegalStateException("landmark interior clearance denied at "+pos);
      // A failed write is tolerated when the cell reads as air afterwards.
      if(!level.getBlockState(pos).isAir()&&!level.setBlock(pos,Blocks.AIR.defaultBlockState(),18)&&!level.getBlockState(pos).isAir()) throw new IllegalStateException("landmark interior clearance rejected at "+pos); task.clearY++; checked++;
    }
    if(task.clearColumn<256) return false;
    // Fill each grounded column downward with stone until it rests on a sturdy block that is
    // neither a log nor leaves.
    while(task.foundationColumn<256&&checked<CLEARANCE_CHECKS_PER_TICK){
      // Columns with no blocks, and columns LandmarkVerticalFit does not mark as foundation
      // columns, get no foundation.
      int col=task.foundationColumn; if(task.columnMin[col]==Integer.MAX_VALUE||!LandmarkVerticalFit.foundationColumn(task.columnMin[col]-task.origin.getY(),groundOffset(task.blueprint))){task.foundationColumn++;task.foundationY=Integer.MIN_VALUE;continue;}
      if(task.foundationY==Integer.MIN_VALUE) task.foundationY=task.columnMin[col]-1;
      // Reaching the level minimum ends the column without further checks.
      if(task.foundationY<level.getMinY()){task.foundationColumn++;task.foundationY=Integer.MIN_VALUE;continue;}
      // checked carries over from clearing, so both phases share the per-tick budget.
      var pos=new BlockPos(chunk.x()*16+col/16,task.foundationY,chunk.z()*16+col%16); var actual=level.getBlockState(pos); checked++;
      if(actual.isFaceSturdy(level,pos,net.minecraft.core.Direction.UP)&&!actual.is(BlockTags.LOGS)&&!actual.is(BlockTags.LEAVES)){task.foundationColumn++;task.foundationY=Integer.MIN_VALUE;continue;}
      if(!WorldService.mayGenerate(level,pos)) throw new IllegalStateException("landmark foundation permission denied at "+pos);
      var foundation=Blocks.STONE.defaultBlockState(); if(!level.setBlock(pos,foundation,18)&&!level.getBlockState(pos).equals(foundation)) throw new IllegalStateException("landmark foundation write rejected at "+pos);
      task.foundationBlocks++; task.foundationY--;
    }
    return task.foundationColumn>=256;
  }

  /**
   * floorDiv keeps negative world coordinates in the right chunk.
   */
  private static ChunkPos chunkFor(PlacementTask task,BlockPos offset){BlockPos pos=task.origin.offset(offset);return new ChunkPos(Math.floorDiv(pos.getX(),16),Math.floorDiv(pos.getZ(),16));}

  private static boolean acquireChunk(ServerLevel level,PlacementTask task,ChunkPos chunk){
    // A task holds one build ticket. Moving to another chunk frees the old ticket first. A false
    // result means the caller returns and tries again next tick.
    if(!chunk.equals(task.ticketedChunk)){releaseTicket(level,task);level.getChunkSource().addTicketWithRadius(PREBUILD_TICKET,chunk,0);task.ticketedChunk=chunk;}
    return level.hasChunk(chunk.x(),chunk.z());
  }

  /**
   * Safe to call repeatedly: it frees the build ticket and every service ticket, then forgets
   * them.
   */
  private static void releaseTicket(ServerLevel level,PlacementTask task){
    if(task.ticketedChunk!=null){level.getChunkSource().removeTicketWithRadius(PREBUILD_TICKET,task.ticketedChunk,0);task.ticketedChunk=null;}
    for(var chunk:task.serviceChunks) level.getChunkSource().removeTicketWithRadius(PREBUILD_TICKET,chunk,0);
    task.serviceChunks.clear();
  }

  /**
   * Flag 3 here adds neighbour updates, unlike block placement. Any throw is caught by
   * processChunkwise, leaving the branch pending. The branch gets the key as its contact id only
   * after the contact spawns, and then the task is removed as the queue head.
   */
  private static void finishTask(ServerLevel level,PlacementTask task,java.util.ArrayDeque<PlacementTask> queue){
    var npc=task.origin.offset(task.blueprint.npc());
    var altar=task.origin.offset(task.blueprint.altar());
    for(var cell:List.of(npc,npc.above(),npc.below(),altar,altar.below())) if(!WorldService.mayGenerate(level,cell)) throw new IllegalStateException("landmark service clearance denied at "+cell);
    // The altar and contact need a floor with a sturdy top face. If one is missing, chiseled stone
    // bricks are placed, and if that still fails, finishing stops.
    for(var feet:List.of(npc,altar)) if(!level.getBlockState(feet.below()).isFaceSturdy(level,feet.below(),net.minecraft.core.Direction.UP)){
      level.setBlock(feet.below(),Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),3); if(!level.getBlockState(feet.below()).isFaceSturdy(level,feet.below(),net.minecraft.core.Direction.UP)) throw new IllegalStateException("landmark service floor unavailable at "+feet);
    }
    if(!level.setBlock(altar,LotmMod.ALTAR.get().defaultBlockState(),3)&&!level.getBlockState(altar).is(LotmMod.ALTAR.get()))throw new IllegalStateException("altar placement rejected");
    String path=task.blueprint.definition().pathway(); if(!path.isBlank()){
      // Only pathway landmarks clear the contact's two cells here. Neutral contacts are left to
      // LandmarkServices.ensureNeutral.
      if(!level.getBlockState(npc).isAir()) level.setBlock(npc,Blocks.AIR.defaultBlockState(),3);
      if(!level.getBlockState(npc.above()).isAir()) level.setBlock(npc.above(),Blocks.AIR.defaultBlockState(),3);
      if(ExpansionOrganizations.spawnContact(level,npc,path,task.key)==null) throw new IllegalStateException("organization contact unavailable at landmark");
    } else if(!LandmarkServices.ensureNeutral(level,npc,task.blueprint.definition().id(),task.key)) throw new IllegalStateException("neutral city contact unavailable");
    var old=OrganizationStructureState.get(level).branches.get(task.key); if(old!=null){OrganizationStructureState.get(level).branches.put(task.key,new OrganizationStructureState.Branch(old.pathway(),old.x(),old.y(),old.z(),old.sha256(),task.key));OrganizationStructureState.get(level).setDirty();}
    OrganizationStructureState.get(level).landmarkCursors.remove(task.key); releaseTicket(level,task);
    queue.removeFirst(); if(queue.isEmpty()) QUEUES.remove(level); MonumentalStructureCatalog.release(task.blueprint.definition().id());
  }

  /**
   * Prepares two air cells and a floor, like the contact setup, then spawns a persistent villager
   * named after the title and centered on the block. If villager creation returns null, nothing is
   * spawned.
   */
  private static void spawnCitizen(ServerLevel level,BlockPos pos,String title){
    if(!level.getBlockState(pos).isAir()) level.setBlock(pos,Blocks.AIR.defaultBlockState(),3);
    if(!level.getBlockState(pos.above()).isAir()) level.setBlock(pos.above(),Blocks.AIR.defaultBlockState(),3);
    if(!level.getBlockState(pos.below()).isFaceSturdy(level,pos.below(),net.minecraft.core.Direction.UP)) level.setBlock(pos.below(),Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),3);
    var citizen=EntityTypes.VILLAGER.create(level,EntitySpawnReason.EVENT); if(citizen==null)return;
    citizen.setPersistenceRequired(); citizen.setCustomName(L10n.component(title+" · Guia")); citizen.setCustomNameVisible(true);
    citizen.snapTo(pos.getX()+.5,pos.getY(),pos.getZ()+.5,0,0); level.addFreshEntity(citizen);
  }
}
