// Stand-in for Minecraft's VillagerProfession: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/** A villager profession and the job site it works at; each vanilla one is registered when this class initialises. */
public record VillagerProfession(String name, ResourceKey<PoiType> jobSite) {
    /**
     * Registration runs on class initialisation here, while Minecraft registers professions during
     * registry bootstrap; none and nitwit take a null job site where Minecraft gives a predicate
     * matching no point of interest.
     */
    public static final ResourceKey<VillagerProfession> NONE = register("none", null);
    public static final ResourceKey<VillagerProfession> ARMORER = register("armorer", PoiTypes.ARMORER);
    public static final ResourceKey<VillagerProfession> BUTCHER = register("butcher", PoiTypes.BUTCHER);
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = register("cartographer", PoiTypes.CARTOGRAPHER);
    public static final ResourceKey<VillagerProfession> CLERIC = register("cleric", PoiTypes.CLERIC);
    public static final ResourceKey<VillagerProfession> FARMER = register("farmer", PoiTypes.FARMER);
    public static final ResourceKey<VillagerProfession> FISHERMAN = register("fisherman", PoiTypes.FISHERMAN);
    public static final ResourceKey<VillagerProfession> FLETCHER = register("fletcher", PoiTypes.FLETCHER);
    public static final ResourceKey<VillagerProfession> LEATHERWORKER = register("leatherworker", PoiTypes.LEATHERWORKER);
    public static final ResourceKey<VillagerProfession> LIBRARIAN = register("librarian", PoiTypes.LIBRARIAN);
    public static final ResourceKey<VillagerProfession> MASON = register("mason", PoiTypes.MASON);
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit", null);
    public static final ResourceKey<VillagerProfession> SHEPHERD = register("shepherd", PoiTypes.SHEPHERD);
    public static final ResourceKey<VillagerProfession> TOOLSMITH = register("toolsmith", PoiTypes.TOOLSMITH);
    public static final ResourceKey<VillagerProfession> WEAPONSMITH = register("weaponsmith", PoiTypes.WEAPONSMITH);

    private static ResourceKey<VillagerProfession> register(String name, ResourceKey<PoiType> jobSite) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key, new VillagerProfession(name, jobSite));
        return key;
    }
}
