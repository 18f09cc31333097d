/*
 * Loads a JSON resource of ingredient sources and pathway organizations when the class
 * initializes, merges in the sun progression sources, and checks them against the shared Catalog
 * and WorldRules before exposing them. The constructor does all validation in one pass, so a bad
 * resource stops class initialization rather than yielding a partial catalog. Lookups after that
 * are read-only: by ingredient id for sources and by pathway id for organizations.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.progression.SunProgressionDefinitions;
import br.com.dalnoren.world.WorldRules;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable source and organization contract for the five expansion sequence scopes. */
public final class ExpansionWorldCatalog {
  public record Source(String id, String ingredientId, String name, String pathwayId, int tier,
      String kind, String dimension, List<String> biomes, String speciesId, String blockId,
      int renewalTicks, int harvestTicks, int weight, int xp, boolean existingSource,
      String tool) {
    public Source { biomes=List.copyOf(biomes); }
    /**
     * Every kind other than "mob" counts as a harvestable node, so mob sources skip the block,
     * timing and tool checks.
     */
    public boolean node() { return !kind.equals("mob"); }
    public boolean expansionNode() { return node() && !existingSource; }
  }

  public record Organization(String id, String pathwayId, String name, List<String> biomes,
      String structureId) {
    public Organization { biomes=List.copyOf(biomes); }
  }

  /**
   * Only the version and sequence bounds are read from these fields; they are checked and then
   * dropped.
   */
  private record Data(int schemaVersion, int minimumSequence, int maximumSequence,
      List<Source> sources, List<Organization> organizations) {}

  public static final ExpansionWorldCatalog INSTANCE=load();
  private final List<Source> sources;
  private final List<Organization> organizations;
  private final Map<String,Source> byIngredient;
  private final Map<String,Organization> byPathway;

  private ExpansionWorldCatalog(Data data) {
    // The resource must declare schema 1 and exactly the sequence range 5 to 9, or loading stops.
    if(data.schemaVersion()!=1||data.minimumSequence()!=5||data.maximumSequence()!=9) {
      throw new IllegalArgumentException("Unsupported expansion source scope");
    }
    // Sun sources are appended after the file's sources, so they pass the same checks and appear
    // in sources().
    var all=new ArrayList<Source>(data.sources());
    all.addAll(SunProgressionDefinitions.sources());
    sources=List.copyOf(all);
    organizations=List.copyOf(data.organizations());
    var index=new LinkedHashMap<String,Source>();
    var blocks=new HashSet<String>();
    for(var s:sources) {
      // A non-null return from put means a repeated ingredient id, which is rejected. Tiers must
      // be 5 to 9, except that tier 4 is allowed for the "sun" pathway.
      if(index.put(s.ingredientId(),s)!=null||Catalog.INSTANCE.ingredient(s.ingredientId())==null
          ||(s.tier()<5&&!(s.tier()==4&&s.pathwayId().equals("sun")))||s.tier()>9||s.biomes().isEmpty()
          ||!Set.of("minecraft:overworld","minecraft:the_nether","minecraft:the_end")
          .contains(s.dimension())) throw new IllegalArgumentException("Invalid expansion source: "+s.id());
      // Each new node needs a unique block id built from its ingredient, so ingredient "x" must
      // use "expansion_source_x". Harvest time may not exceed 1200 ticks.
      if(s.expansionNode()&&(!blocks.add(s.blockId())||!s.blockId().equals(
          "expansion_source_"+s.ingredientId())||s.renewalTicks()<=0||s.harvestTicks()<=0
          ||s.harvestTicks()>20*60||s.weight()<=0)) {
        throw new IllegalArgumentException("Invalid node: "+s.id());
      }
      if(!Set.of("plant","mineral","anomaly","mob").contains(s.kind())
          ||(!s.node()&&s.speciesId().isBlank())) {
        throw new IllegalArgumentException("Invalid source kind: "+s.id());
      }
      // Node renewal must equal the runtime rule, and the tool follows the kind: shears for plant,
      // brush for anomaly, iron pickaxe for mineral.
      if(s.node()&&(s.renewalTicks()!=WorldRules.sourceRenewal(s.kind(),s.tier())
          ||!s.tool().equals(s.kind().equals("plant")
              ?"minecraft:shears":s.kind().equals("anomaly")
              ?"minecraft:brush":"minecraft:iron_pickaxe"))) {
        throw new IllegalArgumentException("Source timing or tool differs from runtime: "+s.id());
      }
    }
    // The total and new-node counts are fixed, so adding or removing any source fails this check.
    if(sources.size()!=202||sources.stream().filter(Source::expansionNode).count()!=109) {
      throw new IllegalArgumentException("Expansion source closure changed");
    }
    for(var recipe:Catalog.INSTANCE.recipes()) {
      // Only recipes at sequence level 5 or higher must have every non-vanilla input backed by a
      // source here.
      if(Catalog.INSTANCE.sequence(recipe.sequenceId()).level()<5) continue;
      for(var item:recipe.inputItemIds()) {
        if(!item.startsWith("minecraft:")&&!index.containsKey(item)) {
          throw new IllegalArgumentException("Unbound expansion input: "+item);
        }
      }
    }
    var orgs=new LinkedHashMap<String,Organization>();
    for(var org:organizations) {
      // Only one organization is allowed per pathway, and that pathway must exist in the Catalog.
      if(orgs.put(org.pathwayId(),org)!=null||Catalog.INSTANCE.pathway(org.pathwayId())==null
          ||org.biomes().isEmpty()) throw new IllegalArgumentException("Invalid organization: "+org.id());
    }
    if(orgs.size()!=22) throw new IllegalArgumentException("Expected 22 organizations");
    byIngredient=Collections.unmodifiableMap(index);
    byPathway=Collections.unmodifiableMap(orgs);
  }

  private static ExpansionWorldCatalog load() {
    try(InputStream stream=ExpansionWorldCatalog.class.getResourceAsStream(
        "/lotm/expansion-world.json")) {
      if(stream==null) {
        throw new IllegalStateException("Missing expansion source contract");
      }
      return new ExpansionWorldCatalog(new Gson().fromJson(
          new String(stream.readAllBytes(),StandardCharsets.UTF_8),Data.class));
    } catch(Exception failure) {
      throw new IllegalStateException("Invalid expansion source contract",failure);
    }
  }

  public List<Source> sources() { return sources; }
  public List<Organization> organizations() { return organizations; }
  /**
   * Returns null for an ingredient with no source.
   */
  public Source source(String ingredient) { return byIngredient.get(ingredient); }
  public Organization organization(String pathway) { return byPathway.get(pathway); }
}
