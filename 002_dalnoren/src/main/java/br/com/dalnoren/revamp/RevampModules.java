/*
 * Builds a fixed, ordered registry of revamp modules keyed by id. Each entry pairs a design from
 * RevampDesign with tuning numbers for cost percent, cooldown, windup, range and movement penalty,
 * and can be turned into a Catalog ability. Static initialization runs build first, then derives
 * the alias and deferred sets from the player migrations in RevampDesign, so the alias table can
 * only be computed once READY exists. acquired decides ownership by matching a character's current
 * pathway and sequence level against a module's design, and available runs the whole registry
 * through that test. canonical maps an old or world ability id to its revamp replacement, first
 * through WorldAbilities, then a fixed switch, then the alias table, and returns the replacement
 * only when the character has acquired it.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.WorldAbilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static state and cannot be instantiated; every lookup goes through the READY map,
 * which is built once when the class loads.
 */
public final class RevampModules {
    /**
     * Cost units for sequences 9, 8, 7, 6 and 5, in that order; referenceCost reads index 9 minus
     * the rank, so sequence 9 reads index 0 (100.0) and sequence 5 reads index 4 (320.0).
     */
    private static final double[] ORIGIN_COST_UNITS = {100.0, 140.0, 190.0, 250.0, 320.0};

    /**
     * Module ids; each one must have an entry in RevampDesign, because add rejects unknown ids
     * while the class loads, and these strings are both the keys of READY and the targets that
     * canonical returns.
     */
    public static final String PERSONA = "revamp_fool_persona";
    public static final String THREADS = "revamp_fool_fios";
    public static final String STEAL = "revamp_error_poder";
    public static final String RECORD = "revamp_door_registrar";
    public static final String REPLAY = "revamp_door_reproduzir";
    public static final String RESCUE = "revamp_door_resgate";
    public static final String PACT = "revamp_sol_pacto";
    public static final String LAW = "revamp_justiciar_proibicao";
    public static final String FORGE = "revamp_paragon_forja";
    public static final String NATURE = "revamp_mother_formas";
    public static final String TRAVELLER = "revamp_door_viagem";
    public static final String BLINK = "revamp_door_salto";
    public static final String PASSAGE = "revamp_door_passagem";
    public static final String COMPANY = "revamp_door_companhia";
    public static final String AUTHENTICATE = "revamp_sol_autenticar";
    public static final String SIGHT = "revamp_fool_visao";
    public static final String INTUITION = "revamp_fool_intuicao";
    public static final String CLOWN_BODY = "revamp_fool_corpo";
    public static final String ACROBATICS = "revamp_fool_acrobacia";
    public static final String THRESHOLD = "revamp_door_soleira";
    public static final String HAND = "revamp_door_mao";
    public static final String SOLAR_EYES = "revamp_sol_olhos";
    public static final String SAILOR = "revamp_tirano_corpo";
    public static final String FURY = "revamp_tirano_furia";
    public static final String BREAKWATER = "revamp_tirano_quebramar";
    public static final String SAILOR_DASH = "revamp_tirano_arranco";
    public static final String WARRIOR = "revamp_gigante_crepusculo_guerreiro";
    public static final String COMMITTED = "revamp_gigante_crepusculo_golpe";
    public static final String MARTIAL_GUARD = "revamp_gigante_crepusculo_guarda";
    public static final String FOOTWORK = "revamp_gigante_crepusculo_passos";
    public static final String FISTS = "revamp_gigante_crepusculo_punhos";
    public static final String GRAPPLE = "revamp_gigante_crepusculo_agarrar";
    public static final String BREATH = "revamp_gigante_crepusculo_respiracao";
    public static final String HUNTER = "revamp_sacerdote_vermelho_cacador";
    public static final String TRACK = "revamp_sacerdote_vermelho_rastreio";
    public static final String TRAP = "revamp_sacerdote_vermelho_armadilha";
    public static final String AIM = "revamp_sacerdote_vermelho_tiro";
    public static final String TAUNT = "revamp_sacerdote_vermelho_provocar";
    public static final String COUNTER = "revamp_sacerdote_vermelho_reacao";
    public static final String SLEEPLESS = "revamp_escuridao_insone";
    public static final String WATCH = "revamp_escuridao_vigia";
    public static final String NIGHT_STEP = "revamp_escuridao_passo";
    public static final String VERSE = "revamp_escuridao_poesia";
    public static final String NIGHT_SIGHT = "revamp_escuridao_visao";
    public static final String DEAD_BODY = "revamp_morte_corpo";
    public static final String DEAD_SIGHT = "revamp_morte_visao";
    public static final String WHISPER_EAR = "revamp_hanged_man_ouvido";
    public static final String DIVINE = "revamp_fool_adivinhacao";
    public static final String RITUAL_WARD = "revamp_fool_ritual";
    public static final String BARD_BODY = "revamp_sol_constituicao";
    public static final String HYMN = "revamp_sol_hino";
    public static final String BALLAD = "revamp_sol_balada";
    public static final String FLARE = "revamp_sol_fulgor";
    public static final String CONSECRATE = "revamp_sol_consagrar";
    public static final String WAYBOOK = "revamp_door_navegacao";
    public static final String TRICKS = "revamp_door_truques";
    public static final String ILLUSION = "revamp_door_ilusao";
    public static final String ASTROLOGY = "revamp_door_astrologia";
    public static final String MYSTERY_EYES = "revamp_hermit_visao";
    public static final String LEARNED_SEALS = "revamp_hermit_ritual";
    public static final String OCCULT_CATALOGUE = "revamp_hermit_catalogo";
    public static final String STUDIED_SPELLS = "revamp_hermit_feiticos";
    public static final String FORMULA_WARD = "revamp_hermit_protecao";
    public static final String WIND_FORMULA = "revamp_hermit_vento";
    public static final String LIGHT_HANDS = "revamp_error_destreza";
    public static final String CUSTODY = "revamp_error_furto";
    public static final String TOOLS = "revamp_error_ferramentas";
    public static final String DECEPTION = "revamp_error_engodo";
    public static final String FEINT = "revamp_error_finta";
    public static final String DECIPHER = "revamp_error_decifrar";
    public static final String CIPHER = "revamp_error_cifra";
    public static final String PATTERN = "revamp_error_padrao";
    public static final String BEHAVIOR = "revamp_visionary_observar";
    public static final String ANTICIPATE = "revamp_visionary_antecipar";
    public static final String DOSSIER = "revamp_visionary_dossie";
    public static final String PRESENCE = "revamp_visionary_presenca";
    public static final String MARTIAL_STUDY = "revamp_hermit_marcial";
    public static final String SCHOLAR_REPLY = "revamp_hermit_resposta";
    public static final String EMOTIONS = "revamp_visionary_emocao";
    public static final String ATTENTION = "revamp_visionary_aviso";
    public static final String CALM = "revamp_visionary_acalmar";
    public static final String EMOTIONAL = "revamp_visionary_emocional";
    public static final String DRAGON_FEAR = "revamp_visionary_temor";
    public static final String HYPNOSIS = "revamp_visionary_hipnose";
    public static final String DRAGON_SCALES = "revamp_visionary_escamas";
    public static final String PSYCH_VEIL = "revamp_visionary_invisibilidade";
    public static final String INK_FAMILIAR = "revamp_hermit_familiar";
    public static final String INSCRIBE = "revamp_hermit_inscrever";
    public static final String SCROLL_CASE = "revamp_hermit_pergaminho";
    public static final String CONSTELLATION = "revamp_hermit_constelacao";
    public static final String STELLAR_CAGE = "revamp_hermit_gaiola";
    public static final String LIGHT_BRIDGE = "revamp_hermit_ponte";
    public static final String REMOTE_EYE = "revamp_hermit_olho";
    public static final String AIR_SHOT = "revamp_fool_ar";
    public static final String FLAME_ART = "revamp_fool_chamas";
    public static final String AIR_TUBE = "revamp_fool_tubo";
    public static final String JUGGLING = "revamp_fool_malabarismo";
    public static final String PAPER_FORMS = "revamp_fool_papel";
    public static final String CONTORTION = "revamp_fool_ossos";
    public static final String STAGE_SCENE = "revamp_fool_ilusao";
    public static final String PAPER_SUBSTITUTE = "revamp_fool_substituto";
    public static final String WOUND_SHIFT = "revamp_fool_ferida";
    public static final String COUNTER_BOOK = "revamp_door_repertorio";
    public static final String STUDY_ARCHIVE = "revamp_white_tower_arquivo";
    public static final String STUDY_FOCUS = "revamp_white_tower_foco";
    public static final String PURIFY = "revamp_sol_purificacao";
    public static final String BLESSING = "revamp_sol_bencao";
    public static final String COLUMN = "revamp_sol_julgamento";
    public static final String INVALIDATE = "revamp_sol_invalidar";
    public static final String SANCTITY = "revamp_sol_santidade";
    public static final String HALO = "revamp_sol_halo";
    public static final String DEDUCTION = "revamp_white_tower_deducao";
    public static final String DEBATE = "revamp_white_tower_debate";
    public static final String FORENSICS = "revamp_white_tower_forense";
    public static final String DETECTIVE = "revamp_white_tower_tecnica";
    public static final String PYROMANCY = "revamp_sacerdote_vermelho_piromancia";
    public static final String COMPRESSION = "revamp_sacerdote_vermelho_comprimir";
    public static final String FIRE_TOLERANCE = "revamp_sacerdote_vermelho_fogo_corpo";
    public static final String AMBUSH = "revamp_sacerdote_vermelho_plano";
    public static final String BAIT = "revamp_sacerdote_vermelho_ardil";
    public static final String FLAME_BODY = "revamp_sacerdote_vermelho_corpo_chamas";
    public static final String WEAKNESS = "revamp_sacerdote_vermelho_fraqueza";
    public static final String REAP = "revamp_sacerdote_vermelho_ceifar";
    public static final String SALVO = "revamp_sacerdote_vermelho_salva";
    public static final String REAP_WOUND = "revamp_sacerdote_vermelho_ferida";
    public static final String WEAPON_MASTERY = "revamp_gigante_crepusculo_armas";
    public static final String TECH_RESPONSE = "revamp_gigante_crepusculo_resposta";
    public static final String FIELD_REPAIR = "revamp_gigante_crepusculo_manutencao";
    public static final String DAWN_ARMAMENT = "revamp_gigante_crepusculo_armamento";
    public static final String DAWN_ARMOR = "revamp_gigante_crepusculo_armadura";
    public static final String LIGHT_HURRICANE = "revamp_gigante_crepusculo_furacao";
    public static final String GUARD_PROTECTION = "revamp_gigante_crepusculo_protecao";
    public static final String INTERPOSE = "revamp_gigante_crepusculo_interpor";
    public static final String GUARD_RIPOSTE = "revamp_gigante_crepusculo_riposta";
    public static final String SEA_AFFINITY = "revamp_tirano_afinidade";
    public static final String SEA_FLIGHT = "revamp_tirano_vento";
    public static final String WIND_BLADES = "revamp_tirano_lamina";
    public static final String PRESSURE_WALL = "revamp_tirano_pressao";
    public static final String WATER_ART = "revamp_tirano_agua";
    public static final String SEA_LIGHTNING = "revamp_tirano_relampago";
    public static final String OCEAN_SONG = "revamp_tirano_canto";
    public static final String STORM_SCALES = "revamp_tirano_escamas";
    public static final String SUBMERGED_THUNDER = "revamp_tirano_trovao_submerso";
    public static final String DECK = "revamp_tirano_conves";
    public static final String COAST_READ = "revamp_tirano_leitura";
    public static final String NAVIGATION = "revamp_tirano_navegacao";
    public static final String ASSASSIN_BODY = "revamp_demonia_assassino";
    public static final String ASSASSIN_STEP = "revamp_demonia_movimento";
    public static final String ASSASSIN_STRIKE = "revamp_demonia_golpe";
    public static final String SHADOW_HIDE = "revamp_demonia_sombra";
    public static final String TENSION = "revamp_demonia_desejos";
    public static final String INSTIGATE = "revamp_demonia_instigar";
    public static final String WITCH_BODY = "revamp_demonia_bruxa";
    public static final String BLACK_FLAME = "revamp_demonia_chama";
    public static final String WITCH_FROST = "revamp_demonia_geada";
    public static final String WITCH_CURSE = "revamp_demonia_maldicao";
    public static final String MIRROR_SUBSTITUTE = "revamp_demonia_substituto";
    public static final String WITCH_MIRROR = "revamp_demonia_espelho";
    public static final String SILK_THREADS = "revamp_demonia_fios";
    public static final String WITCH_CHARM = "revamp_demonia_encanto";
    public static final String SILK_COCOON = "revamp_demonia_casulo";
    public static final String AFFLICTION = "revamp_demonia_aflicao";
    public static final String LIVING_HAIR = "revamp_demonia_cabelos";
    public static final String AUTOPSY = "revamp_morte_autopsia";
    public static final String NEARBY_HELP = "revamp_morte_auxilio";
    public static final String DEATH_EYE = "revamp_morte_olho";
    public static final String BURIAL = "revamp_morte_sepultar";
    public static final String DEAD_DIALOGUE = "revamp_morte_canalizar";
    public static final String SPIRIT_PACT = "revamp_morte_pacto";
    public static final String SPIRIT_MAGIC = "revamp_morte_magia";
    public static final String RAISE_DEAD = "revamp_morte_erguer";
    public static final String DEAD_LANGUAGE = "revamp_morte_linguagem";
    public static final String DEAD_MESSENGER = "revamp_morte_mensageiro";
    public static final String DEAD_GUIDANCE = "revamp_morte_orientacao";
    public static final String SPIRIT_ARCHIVE = "revamp_morte_arquivo";
    public static final String UNDERWORLD_GATE = "revamp_morte_portao";
    public static final String THRESHOLD_GUARD = "revamp_morte_guarda";
    public static final String SECRET_SENSE = "revamp_hanged_man_segredo";
    public static final String SUPPLICATION = "revamp_hanged_man_suplica";
    public static final String DIRECT_LISTEN = "revamp_hanged_man_escuta";
    public static final String CLOSE_EAR = "revamp_hanged_man_fechar";
    public static final String SHEPHERD = "revamp_hanged_man_pastoreio";
    public static final String PASTURED_TECHNIQUE = "revamp_hanged_man_manifestar";
    public static final String DIAGNOSIS = "revamp_moon_diagnostico";
    public static final String PHARMACY = "revamp_moon_farmacia";
    public static final String HERBALISM = "revamp_moon_herbalismo";
    public static final String BEAST_BOND = "revamp_moon_fera";
    public static final String BEAST_COMMAND = "revamp_moon_comando";
    public static final String BEAST_SENSE = "revamp_moon_percepcao";
    public static final String BODY_REFUGE = "revamp_hanged_man_refugio";
    public static final String FLESH_SHAPE = "revamp_hanged_man_carne";
    public static final String BIO_RESERVE = "revamp_hanged_man_reserva";
    public static final String FLESH_SHOT = "revamp_hanged_man_massa";
    public static final String FLESH_TISSUE = "revamp_hanged_man_tecido";
    public static final String SHADOW_TETHER = "revamp_hanged_man_sombra";
    public static final String SHADOW_BLADE = "revamp_hanged_man_lamina";
    public static final String SHADOW_FORM = "revamp_hanged_man_penumbra";
    public static final String SHADOW_EXTENSION = "revamp_hanged_man_contorno";
    public static final String INTERCEPT = "revamp_error_interceptar";
    public static final String SEIZE_STRIDE = "revamp_error_funcao";
    public static final String SEIZE_INTENT = "revamp_error_intencao";
    public static final String HOST_SPIRITS = "revamp_escuridao_hospedar";
    public static final String SPIRIT_CHORUS = "revamp_escuridao_coro";
    public static final String WEAR_GUEST = "revamp_escuridao_manto";
    public static final String NIGHTMARE = "revamp_escuridao_pesadelo";
    public static final String DREAM_SHAPE = "revamp_escuridao_moldar";
    public static final String NIGHT_LIMBS = "revamp_escuridao_membros";
    public static final String REQUIEM = "revamp_escuridao_requiem";
    public static final String SOUL_CRY = "revamp_escuridao_grito";
    public static final String BODY_VIGIL = "revamp_escuridao_vigilia_ritual";
    public static final String SANGUINE = "revamp_moon_sanguine";
    public static final String MOON_CLAWS = "revamp_moon_garras";
    public static final String NIGHT_SPELL = "revamp_moon_sombras";
    public static final String LABORATORY = "revamp_moon_laboratorio";
    public static final String PERFUMES = "revamp_moon_perfumes";
    public static final String PRECISE_DOSE = "revamp_moon_dose";
    public static final String LUNAR_DOMAIN = "revamp_moon_lua_cheia";
    public static final String LUNAR_FORM = "revamp_moon_luar";
    public static final String LUNAR_FLASH = "revamp_moon_flash";

    /**
     * Tuning for one module: percent feeds cost, cooldown and windup are whole numbers, and range
     * and movementPenalty are fractional; the sequence, pathway and kind come from the module's
     * RevampDesign entry, looked up by id when needed.
     */
    public record Definition(String id, double percent, int cooldown, int windup, double range,
                             double movementPenalty) {
        /**
         * Looks the design up again on every call instead of caching it; for entries created by
         * add the result is non-null, since add refuses ids that have no design.
         */
        public RevampDesign.Module design() {
            return RevampDesign.module(id);
        }

        // The forge is always treated as a sequence 7 module, whatever its design says.
        public int sequence() {
            // Example: a module whose design gives sequence 8 returns 8, while FORGE returns 7
            // here, and that value then drives cost, the pathway suffix in ability() and the level
            // check in acquired.
            return id.equals(FORGE) ? 7 : design().sequence();
        }

        /**
         * referenceCost throws IllegalArgumentException when the sequence is outside 5 to 9 or the
         * percent is outside 0 to 100; build never calls cost, so such a value only shows up when
         * cost or ability is first asked for.
         */
        public double cost() {
            return referenceCost(sequence(), percent);
        }

        /**
         * Returns a translation key rather than display text; description does the same with the
         * help prefix.
         */
        public String name() {
            return "lotm.revamp.name." + id;
        }

        public String description() {
            return "lotm.revamp.help." + id;
        }

        /**
         * A design kind of exactly "passiva" becomes "passive" and any other kind becomes
         * "active"; the pathway string is the design pathway joined to sequence() by an
         * underscore, so pathway p at sequence 7 gives "p_7"; the id is passed in two positions,
         * and the trailing strings and lists are the same constants for every module.
         */
        public Catalog.Ability ability() {
            var d = design();
            return new Catalog.Ability(id, name(), description(),
                    d.kind().equals("passiva") ? "passive" : "active",
                    d.pathway() + "_" + sequence(), id, cost(), cooldown, range, "", "", "capability", "",
                    List.of(), List.of(), "UNIMPLEMENTED");
        }
    }

    /**
     * Must stay above ALIASES: Java runs static initializers in declaration order, and aliases()
     * reads ids(), which would dereference a null READY if this field were initialized later.
     */
    private static final Map<String, Definition> READY = build();
    private static final Map<String, String> ALIASES = aliases();
    /**
     * Old player ids whose migration carries a non-empty deferred list; migrations of other
     * domains never count, and the resulting set cannot be modified.
     */
    private static final Set<String> DEFERRED = RevampDesign.migrations().stream().filter(m ->
            m.domain().equals("player") && !m.deferred().isEmpty()).map(RevampDesign.Migration::oldId)
            .collect(Collectors.toUnmodifiableSet());

    /**
     * True only for ids in DEFERRED, so an id that appears in no migration returns false.
     */
    public static boolean deferred(String id) { return DEFERRED.contains(id); }
    /**
     * Matches one hard-coded id by exact string equality, and every other id returns false.
     */
    public static boolean retired(String id) { return id.equals("sun_5_r2_punicao_do_profanador"); }

    /**
     * Fills an insertion-ordered map, so ids() and available() iterate in the order written here,
     * and wraps it read-only before it is stored in READY.
     */
    private static Map<String, Definition> build() {
        var result = new LinkedHashMap<String, Definition>();
        // After the id, the arguments are percent, cooldown, windup, range and movement penalty;
        // each line holds two calls.
        add(result, LUNAR_DOMAIN, 8, 560, 12, 10, .35); add(result, LUNAR_FORM, 7, 360, 8, 6, .35);
        add(result, LUNAR_FLASH, 6, 200, 8, 12, .35); add(result, LABORATORY, 5, 200, 100, 4, .35);
        add(result, PERFUMES, 3, 280, 0, 12, 0); add(result, PRECISE_DOSE, 3, 200, 0, 12, 0);
        // All-zero rows such as SANGUINE still register a module: it has no cooldown, windup,
        // range or slowdown and a cost of 0.0 when its sequence is valid, yet it still appears in
        // ids() and can be acquired.
        add(result, SANGUINE, 0, 0, 0, 0, 0); add(result, MOON_CLAWS, 4, 180, 6, 4, .35);
        add(result, NIGHT_SPELL, 5, 260, 0, 16, 0); add(result, DIAGNOSIS, 1, 80, 20, 4, .35);
        add(result, PHARMACY, 3, 120, 60, 4, .35); add(result, HERBALISM, 0, 0, 0, 8, 0);
        add(result, BEAST_BOND, 5, 600, 60, 4, .35); add(result, BEAST_COMMAND, 3, 200, 0, 24, 0);
        // BEAST_SENSE stores a movement penalty of 0.95 as given; neither add nor Definition
        // clamps any of these numbers.
        add(result, BEAST_SENSE, 2, 280, 0, 24, .95); add(result, SECRET_SENSE, 1, 20, 0, 20, 0);
        add(result, SUPPLICATION, 4, 900, 100, 6, .35); add(result, DIRECT_LISTEN, 2, 0, 0, 20, .35);
        add(result, CLOSE_EAR, 0, 0, 0, 0, 0); add(result, SHEPHERD, 8, 100, 60, 8, .35);
        add(result, PASTURED_TECHNIQUE, 0, 40, 20, 18, .35); add(result, BODY_REFUGE, 5, 500, 20, 4, .35);
        add(result, FLESH_SHAPE, 4, 160, 12, 5, .35); add(result, BIO_RESERVE, 4, 360, 12, 0, .35);
        add(result, FLESH_SHOT, 3, 160, 10, 16, .35); add(result, FLESH_TISSUE, 4, 400, 16, 8, .35);
        add(result, PERSONA, 4, 100, 60, 16, .1); add(result, THREADS, 2, 80, 60, 16, .15);
        add(result, STEAL, 8, 400, 16, 16, .2); add(result, RECORD, 4, 160, 0, 24, 0);
        add(result, REPLAY, 2, 40, 6, 24, 0); add(result, RESCUE, 6, 480, 0, 24, 0);
        // Some ids are passed as literals with no constant; they are registered and looked up
        // exactly like the named ones.
        add(result, "revamp_black_emperor_distorcao", 4, 40, 0, 2, 0); add(result, LAW, 8, 440, 20, 10, .2);
        // TRAVELLER's range of 2048 is kept as written; add checks only that a design exists,
        // never the size of range, cooldown or slowdown.
        add(result, NATURE, 7, 480, 12, 0, .15); add(result, TRAVELLER, 8, 500, 60, 2048, .45);
        add(result, BLINK, 4, 0, 7, 16, .45); add(result, PACT, 10, 600, 20, 32, .45);
        add(result, "revamp_white_tower_analisar", 0, 20, 0, 24, 0); add(result, "revamp_white_tower_imitar", 0, 100, 0, 32, 0);
        // Worked cost for FORGE: sequence() forces 7, so the unit is ORIGIN_COST_UNITS[2] = 190.0;
        // 190.0 × 12 = 2280, which rounds to 2280 and divides by 100 to give 22.8.
        add(result, "revamp_mother_hibridos", 0, 100, 100, 4, .3); add(result, FORGE, 12, 600, 240, 0, .45);
        add(result, PASSAGE, 3, 120, 16, 4, .45); add(result, COMPANY, 3, 240, 16, 4, .45);
        add(result, AUTHENTICATE, 7, 280, 8, 16, .45); add(result, SIGHT, 1, 20, 0, 20, 0);
        add(result, INTUITION, 0, 0, 0, 20, 0); add(result, CLOWN_BODY, 0, 0, 0, 0, 0);
        add(result, ACROBATICS, 2, 0, 0, 4, 0); add(result, THRESHOLD, 1, 60, 0, 6, 0);
        add(result, HAND, 1, 40, 0, 6, 0); add(result, SOLAR_EYES, 0, 40, 0, 20, 0);
        add(result, SAILOR, 0, 0, 0, 0, 0); add(result, FURY, 5, 360, 0, 0, 0);
        add(result, BREAKWATER, 4, 200, 0, 0, .45); add(result, SAILOR_DASH, 3, 160, 0, 4, 0);
        add(result, WARRIOR, 0, 0, 0, 0, 0); add(result, COMMITTED, 3, 100, 13, 4.5, .45);
        add(result, MARTIAL_GUARD, 2, 80, 0, 0, .45); add(result, FOOTWORK, 2, 120, 0, 2.5, 0);
        add(result, FISTS, 3, 120, 0, 3, 0); add(result, GRAPPLE, 4, 240, 16, 2, .45);
        add(result, BREATH, 0, 300, 30, 0, .45); add(result, HUNTER, 0, 0, 0, 12, 0);
        add(result, TRACK, 0, 100, 20, 8, .2); add(result, TRAP, 2, 120, 30, 5, .45);
        add(result, AIM, 2, 160, 16, 24, .2); add(result, TAUNT, 4, 280, 10, 12, .45);
        add(result, COUNTER, 0, 0, 0, 12, 0); add(result, SLEEPLESS, 0, 0, 0, 0, 0);
        add(result, WATCH, 0, 0, 0, 12, 0); add(result, NIGHT_STEP, 2, 140, 0, 3, 0);
        add(result, VERSE, 5, 240, 24, 10, .45); add(result, NIGHT_SIGHT, 0, 40, 0, 16, 0);
        add(result, DEAD_BODY, 0, 0, 0, 0, 0); add(result, DEAD_SIGHT, 0, 20, 0, 16, 0);
        add(result, WHISPER_EAR, 0, 0, 0, 12, 0); add(result, DIVINE, 3, 160, 40, 96, .45);
        add(result, RITUAL_WARD, 5, 600, 80, 3, .45); add(result, BARD_BODY, 0, 0, 0, 0, 0);
        add(result, HYMN, 4, 160, 30, 10, .45); add(result, BALLAD, 2, 300, 30, 12, .45);
        add(result, FLARE, 4, 80, 14, 16, .45); add(result, CONSECRATE, 6, 400, 80, 6, .45);
        add(result, WAYBOOK, 0, 40, 0, 24, 0); add(result, TRICKS, 2, 80, 10, 6, .45);
        add(result, ILLUSION, 2, 200, 10, 10, .45); add(result, ASTROLOGY, 3, 200, 60, 160, .45);
        add(result, MYSTERY_EYES, 1, 20, 0, 16, 0); add(result, LEARNED_SEALS, 4, 600, 100, 4, .45);
        add(result, OCCULT_CATALOGUE, 0, 0, 0, 0, 0); add(result, STUDIED_SPELLS, 3, 30, 20, 10, .45);
        add(result, FORMULA_WARD, 4, 320, 20, 3, .45); add(result, WIND_FORMULA, 3, 240, 14, 6, .45);
        add(result, LIGHT_HANDS, 0, 0, 0, 10, 0); add(result, CUSTODY, 2, 60, 8, 4, .25);
        add(result, TOOLS, 0, 0, 0, 16, 0); add(result, DECEPTION, 3, 240, 12, 8, .45);
        add(result, FEINT, 1, 160, 0, 3, 0); add(result, DECIPHER, 3, 120, 40, 12, .45);
        add(result, CIPHER, 3, 600, 100, 4, .45); add(result, PATTERN, 0, 0, 0, 16, 0);
        add(result, BEHAVIOR, 0, 20, 30, 16, .2); add(result, ANTICIPATE, 0, 0, 0, 16, 0);
        add(result, DOSSIER, 0, 20, 0, 12, 0); add(result, PRESENCE, 0, 0, 0, 12, 0);
        add(result, MARTIAL_STUDY, 0, 0, 0, 12, 0); add(result, SCHOLAR_REPLY, 2, 140, 0, 3, 0);
        add(result, EMOTIONS, 1, 60, 20, 12, .35); add(result, ATTENTION, 0, 40, 0, 24, 0);
        add(result, CALM, 4, 360, 60, 4, .35); add(result, EMOTIONAL, 4, 240, 12, 8, .35);
        add(result, DRAGON_FEAR, 5, 400, 14, 10, .35); add(result, HYPNOSIS, 5, 360, 14, 8, .35);
        add(result, DRAGON_SCALES, 4, 360, 0, 0, 0); add(result, PSYCH_VEIL, 2, 160, 0, 16, 0);
        add(result, INK_FAMILIAR, 5, 600, 60, 12, .35); add(result, INSCRIBE, 4, 120, 120, 4, .35);
        add(result, SCROLL_CASE, 0, 40, 10, 8, .25); add(result, CONSTELLATION, 5, 360, 0, 16, 0);
        add(result, STELLAR_CAGE, 6, 440, 20, 12, .35); add(result, LIGHT_BRIDGE, 5, 400, 0, 12, 0);
        add(result, REMOTE_EYE, 3, 300, 0, 24, 0); add(result, AIR_SHOT, 2, 24, 3, 24, .35);
        add(result, FLAME_ART, 5, 40, 0, 24, 0); add(result, AIR_TUBE, 1, 40, 0, 24, 0);
        add(result, JUGGLING, 2, 180, 0, 2.5, 0); add(result, PAPER_FORMS, 1, 16, 12, 18, .35);
        add(result, PAPER_SUBSTITUTE, 5, 0, 12, 6, .35); add(result, CONTORTION, 2, 160, 0, 1, 0);
        add(result, STAGE_SCENE, 4, 240, 0, 12, 0); add(result, WOUND_SHIFT, 4, 360, 0, 0, 0);
        add(result, COUNTER_BOOK, 0, 4, 0, 0, 0); add(result, STUDY_ARCHIVE, 0, 0, 0, 0, 0);
        add(result, STUDY_FOCUS, 0, 0, 0, 0, 0); add(result, PURIFY, 6, 180, 24, 12, .35);
        add(result, BLESSING, 6, 300, 60, 0, .35); add(result, COLUMN, 8, 240, 18, 18, .35);
        // COLUMN and SANCTITY are linked further down: available hides COLUMN once SANCTITY is
        // acquired, and canonical turns COLUMN into SANCTITY under the same condition.
        add(result, INVALIDATE, 8, 320, 16, 12, .35); add(result, SANCTITY, 13, 440, 24, 24, .35);
        add(result, HALO, 8, 0, 0, 7, 0); add(result, DEDUCTION, 0, 0, 0, 12, 0);
        add(result, DEBATE, 0, 0, 0, 6, 0); add(result, FORENSICS, 0, 200, 60, 8, .35);
        add(result, DETECTIVE, 2, 0, 0, 4, 0); add(result, PYROMANCY, 4, 120, 0, 20, 0);
        add(result, COMPRESSION, 8, 320, 16, 24, .35); add(result, FIRE_TOLERANCE, 0, 0, 0, 0, 0);
        add(result, AMBUSH, 7, 440, 0, 24, 0); add(result, BAIT, 3, 320, 0, 8, 0);
        add(result, FLAME_BODY, 10, 400, 8, 8, .35); add(result, WEAKNESS, 5, 0, 24, 20, .35);
        add(result, REAP, 10, 360, 10, 20, .35); add(result, SALVO, 12, 400, 0, 24, .35);
        add(result, REAP_WOUND, 2, 0, 0, 0, 0); add(result, WEAPON_MASTERY, 0, 160, 0, 4.5, 0);
        add(result, TECH_RESPONSE, 4, 200, 0, 4, 0); add(result, FIELD_REPAIR, 0, 400, 120, 4, .35);
        add(result, DAWN_ARMAMENT, 7, 240, 0, 3.5, 0); add(result, DAWN_ARMOR, 10, 500, 0, 0, 0);
        add(result, LIGHT_HURRICANE, 13, 480, 20, 6, .55); add(result, GUARD_PROTECTION, 8, 400, 0, 6, .7);
        add(result, INTERPOSE, 7, 280, 8, 8, .35); add(result, GUARD_RIPOSTE, 3, 300, 0, 4, 0);
        add(result, SEA_AFFINITY, 0, 0, 0, 0, 0); add(result, SEA_FLIGHT, 5, 240, 0, 16, 0);
        add(result, WIND_BLADES, 4, 0, 0, 20, 0); add(result, PRESSURE_WALL, 8, 400, 12, 6, .35);
        add(result, WATER_ART, 5, 160, 12, 6, .35); add(result, SEA_LIGHTNING, 10, 240, 16, 24, .35);
        add(result, OCEAN_SONG, 9, 360, 20, 12, .35); add(result, STORM_SCALES, 0, 0, 0, 0, 0);
        add(result, SUBMERGED_THUNDER, 12, 480, 20, 16, .35); add(result, DECK, 0, 120, 0, 16, 0);
        add(result, COAST_READ, 0, 40, 20, 12, .35); add(result, NAVIGATION, 0, 200, 0, 0, 0);
        add(result, ASSASSIN_BODY, 0, 0, 0, 0, 0); add(result, ASSASSIN_STEP, 3, 160, 0, 3, 0);
        add(result, ASSASSIN_STRIKE, 4, 280, 16, 4, .35); add(result, SHADOW_HIDE, 0, 160, 20, 16, .35);
        add(result, TENSION, 0, 0, 0, 12, 0); add(result, INSTIGATE, 5, 320, 20, 12, .35);
        add(result, WITCH_BODY, 0, 0, 0, 0, 0); add(result, BLACK_FLAME, 5, 140, 8, 14, .35);
        add(result, WITCH_FROST, 5, 160, 10, 14, .35); add(result, WITCH_CURSE, 8, 480, 40, 32, .35);
        add(result, MIRROR_SUBSTITUTE, 7, 480, 16, 6, .35); add(result, WITCH_MIRROR, 6, 360, 40, 32, .35);
        add(result, SILK_THREADS, 6, 240, 8, 12, .35); add(result, WITCH_CHARM, 6, 360, 16, 8, .35);
        add(result, SILK_COCOON, 9, 560, 16, 0, .35); add(result, AFFLICTION, 12, 440, 16, 14, .35);
        add(result, LIVING_HAIR, 7, 320, 8, 4, .35); add(result, AUTOPSY, 0, 40, 40, 12, .35);
        add(result, NEARBY_HELP, 4, 200, 20, 12, .35); add(result, DEATH_EYE, 4, 180, 16, 12, .35);
        add(result, BURIAL, 5, 400, 100, 12, .35); add(result, DEAD_DIALOGUE, 6, 400, 40, 12, .35);
        add(result, SPIRIT_PACT, 8, 600, 40, 12, .35); add(result, SPIRIT_MAGIC, 5, 200, 20, 12, .35);
        add(result, RAISE_DEAD, 8, 360, 30, 12, .35); add(result, DEAD_LANGUAGE, 8, 340, 16, 12, .35);
        add(result, DEAD_MESSENGER, 3, 300, 20, 24, .35); add(result, DEAD_GUIDANCE, 4, 240, 40, 24, .35);
        add(result, SPIRIT_ARCHIVE, 0, 0, 0, 0, 0); add(result, UNDERWORLD_GATE, 14, 700, 24, 16, .35);
        add(result, THRESHOLD_GUARD, 7, 400, 0, 6, 0); add(result, NIGHTMARE, 9, 480, 30, 14, .45);
        add(result, DREAM_SHAPE, 3, 120, 0, 14, 0); add(result, NIGHT_LIMBS, 7, 360, 12, 5, .35);
        add(result, REQUIEM, 8, 360, 20, 10, .35); add(result, SOUL_CRY, 7, 320, 12, 7, .35);
        add(result, BODY_VIGIL, 6, 600, 80, 6, .35); add(result, HOST_SPIRITS, 10, 600, 40, 12, .35);
        add(result, SPIRIT_CHORUS, 6, 0, 12, 12, .35); add(result, WEAR_GUEST, 8, 440, 12, 0, .35);
        add(result, INTERCEPT, 3, 200, 10, 6, .35); add(result, SEIZE_STRIDE, 5, 360, 8, 12, .35);
        add(result, SEIZE_INTENT, 5, 280, 3, 12, .35); add(result, SHADOW_TETHER, 4, 240, 12, 10, .35);
        add(result, SHADOW_BLADE, 3, 100, 8, 5, .35); add(result, SHADOW_FORM, 3, 240, 10, 0, .35);
        add(result, SHADOW_EXTENSION, 3, 300, 8, 10, .35); add(result, "revamp_wheel_sorte_passiva", 0, 0, 0, 0, 0);
        add(result, "revamp_wheel_virada", 3, 200, 0, 0, 0); add(result, "revamp_wheel_calamidade", 8, 400, 30, 18, .3);
        add(result, "revamp_wheel_infortunio", 8, 320, 30, 18, .3);
        // Because of this wrapper, the key set returned by ids() rejects additions and removals.
        return Collections.unmodifiableMap(result);
    }

    /**
     * prep is stored as windup and slow as movementPenalty; the parameter names differ from the
     * record's component names.
     */
    private static void add(Map<String, Definition> map, String id, double pct, int cd, int prep,
                            double range, double slow) {
        // A missing design throws during class initialization, so one unknown id stops the whole
        // class from loading rather than producing a module with no design.
        if (RevampDesign.module(id) == null) throw new IllegalStateException(id);
        // A repeated id would replace the earlier Definition while keeping the first insertion
        // position.
        map.put(id, new Definition(id, pct, cd, prep, range, slow));
    }

    // Cost is a percentage of the unit for the given sequence (9 down to 5), rounded to two decimals.
    public static double referenceCost(int rank, double percent) {
        // Rejects NaN and infinite percents, percents below 0 or above 100, and ranks outside 5 to
        // 9; the rank check also keeps the index 9 - rank within 0 to 4.
        if (!Double.isFinite(percent) || percent < 0 || percent > 100 || rank < 5 || rank > 9)
            throw new IllegalArgumentException("Cost unit");
        // Multiplying first, rounding, then dividing by 100 keeps two decimals. Example: rank 5
        // with percent 3.333 gives 320 × 3.333 = 1066.56, Math.round makes 1067, and the result is
        // 10.67.
        return Math.round(ORIGIN_COST_UNITS[9 - rank] * percent) / 100D;
    }

    /**
     * Returns null for any id that build did not register; ability and acquired both check for
     * that.
     */
    public static Definition get(String id) { return READY.get(id); }
    /**
     * Read-only key view of READY, in build order.
     */
    public static Set<String> ids() { return READY.keySet(); }

    /**
     * Returns null for an unknown id, otherwise a fresh Catalog.Ability built by the Definition,
     * which can throw if the module's sequence falls outside the cost table.
     */
    public static Catalog.Ability ability(String id) {
        var d = get(id);
        return d == null ? null : d.ability();
    }

    /**
     * Needs a registered module, a non-null current sequence and a matching pathway, and then the
     * character's level must be at or below the module's sequence number. Example: a sequence 7
     * module counts as acquired at level 7 or 6 on its pathway, but not at level 8.
     */
    public static boolean acquired(CharacterState state, String id) {
        var d = get(id); var s = state.currentSequence();
        return d != null && s != null && s.pathwayId().equals(d.design().pathway()) &&
                s.level() <= d.sequence();
    }

    /**
     * Walks every registered id in build order and keeps the acquired ones, returning a new,
     * modifiable, ordered set on each call.
     */
    public static Set<String> available(CharacterState state) {
        var result = new LinkedHashSet<String>();
        // COLUMN is dropped only when SANCTITY is acquired too, so a character holding both sees
        // SANCTITY alone; otherwise COLUMN is kept.
        for (var id : ids()) if (acquired(state, id) && (!id.equals(COLUMN) || !acquired(state, SANCTITY)))
            result.add(id);
        return result;
    }

    /**
     * Maps old player ids from the migrations to one registered replacement each.
     */
    private static Map<String, String> aliases() {
        var aliases = new LinkedHashMap<String, String>();
        // Precedence matters: && binds tighter than ||, so a migration qualifies when it is a
        // player migration, its first target is registered, and it either has exactly one target
        // or belongs to demoness, death or darkness with every target registered. Example: a
        // darkness migration with targets a and b maps to a only if both are in READY, while a
        // two-target migration from another pathway is never mapped. An empty target list fails
        // before getFirst is reached.
        for (var m : RevampDesign.migrations()) if (m.domain().equals("player") &&
                (m.targets().size() == 1 || Set.of("demoness", "death", "darkness").contains(m.pathway()) &&
                        !m.targets().isEmpty() && m.targets().stream().allMatch(ids()::contains)) &&
                ids().contains(m.targets().getFirst()))
            aliases.put(m.oldId(), m.targets().getFirst());
        // When several migrations share an old id, the later one overwrites the earlier;
        // Map.copyOf then makes the table immutable and does not keep insertion order.
        return Map.copyOf(aliases);
    }

    /**
     * Returns the id unchanged when no alias exists, so any id can be passed through without
     * checking first.
     */
    public static String replacement(String oldId) { return ALIASES.getOrDefault(oldId, oldId); }
    /**
     * Exposes the immutable alias table itself, so any write through it throws.
     */
    public static Map<String, String> aliasesView() { return ALIASES; }

    /**
     * Resolves an id in stages and returns the first one that applies; all but the spirit stage
     * are gated by whether the character owns the result.
     */
    public static String canonical(CharacterState state, String id) {
        // A differing spirit mapping from WorldAbilities wins outright and is returned without the
        // acquired check below.
        var spirit = WorldAbilities.canonicalSpirit(state, id); if (!spirit.equals(id)) return spirit;
        // Fixed mappings for world ids are checked before the alias table, so they take precedence
        // even if a migration aliases the same id.
        var target = switch (id) {
            case "door_8_world_door_trick_next" -> TRICKS; case "door_7_world_sight" -> ASTROLOGY;
            case "hermit_9_world_sight" -> MYSTERY_EYES; case "hermit_7_world_soul_attack" -> STUDIED_SPELLS;
            case "fool_9_world_sight", "fool_9_world_exit" -> SIGHT;
            case "sun_8_world_sight", "sun_8_world_exit" -> SOLAR_EYES;
            case "paragon_7_world_artifact_workshop" -> FORGE;
            case "door_5_world_door_anchor_mark", "door_5_world_door_anchor_next" -> TRAVELLER;
            // Every other id goes through the migration aliases, which may hand back the id
            // itself.
            default -> replacement(id);
        };
        // Upgrades COLUMN to SANCTITY for a character who already holds SANCTITY, matching
        // available, which hides COLUMN in that case.
        if (target.equals(COLUMN) && acquired(state, SANCTITY)) target = SANCTITY;
        // Falls back to the original id when the target is not acquired, and also when the target
        // is the id itself and it is not a registered module. Example: door_7_world_sight maps to
        // ASTROLOGY, but a character who lacks ASTROLOGY keeps door_7_world_sight.
        return acquired(state, target) ? target : id;
    }

    /**
     * Private, so the class is reached only through its static members.
     */
    private RevampModules() {}
}
