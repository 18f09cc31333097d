// Stand-in for Minecraft's DamageTypes: only what this mod calls.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.ClasspathData;

/**
 * Keys of the vanilla damage types; each type is put into the damage type registry when this class initialises,
 * followed by the data packs' own ones (every data/<ns>/damage_type/<path>.json on the class path), as the game loads them.
 */
public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire");
    public static final ResourceKey<DamageType> CAMPFIRE = register("campfire", "inFire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire");
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor", "hotFloor");
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall", "inWall");
    public static final ResourceKey<DamageType> CRAMMING = register("cramming", "cramming");
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown");
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve");
    public static final ResourceKey<DamageType> CACTUS = register("cactus", "cactus");
    public static final ResourceKey<DamageType> FALL = register("fall", "fall");
    public static final ResourceKey<DamageType> ENDER_PEARL = register("ender_pearl", "fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic");
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither");
    public static final ResourceKey<DamageType> DRAGON_BREATH = register("dragon_breath", "dragonBreath");
    public static final ResourceKey<DamageType> DRY_OUT = register("dry_out", "dryout");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = register("sweet_berry_bush", "sweetBerryBush");
    public static final ResourceKey<DamageType> FREEZE = register("freeze", "freeze");
    public static final ResourceKey<DamageType> STALAGMITE = register("stalagmite", "stalagmite");
    public static final ResourceKey<DamageType> FALLING_BLOCK = register("falling_block", "fallingBlock");
    public static final ResourceKey<DamageType> FALLING_ANVIL = register("falling_anvil", "anvil");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = register("falling_stalactite", "fallingStalactite");
    public static final ResourceKey<DamageType> STING = register("sting", "sting");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow");
    public static final ResourceKey<DamageType> TRIDENT = register("trident", "trident");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob");
    public static final ResourceKey<DamageType> SPIT = register("spit", "mob");
    public static final ResourceKey<DamageType> FIREWORKS = register("fireworks", "fireworks");
    public static final ResourceKey<DamageType> FIREBALL = register("fireball", "fireball");
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = register("unattributed_fireball", "onFire");
    public static final ResourceKey<DamageType> WITHER_SKULL = register("wither_skull", "witherSkull");
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> THORNS = register("thorns", "thorns");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = register("bad_respawn_point", "badRespawnPoint");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = register("outside_border", "outsideBorder");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> WIND_CHARGE = register("wind_charge", "mob");
    public static final ResourceKey<DamageType> MACE_SMASH = register("mace_smash", "mace_smash");

    static {
        // Minecraft loads damage types from data packs into a per-server registry, where a pack
        // file can override a vanilla type; here the class-path files are read once, at class
        // initialisation, into a built-in registry, a file whose key is already registered is
        // skipped, and only message_id and exhaustion are read.
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        for (Map.Entry<Identifier, URL> e : ClasspathData.entries("damage_type").entrySet()) {
            ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, e.getKey());
            if (registry.containsKey(key)) continue;
            try (Reader reader = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Registry.register(registry, key, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Cannot read damage type " + key.identifier(), ex);
            }
        }
    }

    private DamageTypes() {}

    /**
     * Every vanilla type gets the 0.1 exhaustion of the one-argument DamageType constructor,
     * unlike Minecraft's data, where several, such as starve, have 0.0; scaling, effects and death
     * message type are not kept at all.
     */
    private static ResourceKey<DamageType> register(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        if (!registry.containsKey(key)) Registry.register(registry, key, new DamageType(msgId));
        return key;
    }
}
