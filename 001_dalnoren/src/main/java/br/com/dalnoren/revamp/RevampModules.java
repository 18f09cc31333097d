/*
 * Holds the fixed table of revamped ability modules and maps them onto characters. At class load,
 * build() fills READY from the add calls, checking each id against RevampDesign. DEFERRED and
 * ALIASES are then derived from RevampDesign.migrations(), and ALIASES also filters on READY's
 * keys. The cost of a module comes from its design sequence and its percent, through
 * referenceCost. A module counts as acquired when the character's current sequence is on the
 * module's pathway at an equal or lower level. canonical() combines world-spirit mapping,
 * hard-coded world ids and migration aliases to pick the id a character should actually use.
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

public final class RevampModules {
    /**
     * Cost units per rank, indexed by 9 - rank: rank 9 reads 100, rank 8 reads 140, down to rank 5
     * reading 320. referenceCost rejects ranks outside 5..9, so the index stays within these five
     * entries.
     */
    private static final double[] ORIGIN_COST_UNITS = {100, 140, 190, 250, 320};
    /**
     * Each id constant is a key into READY and must also be known to RevampDesign.module, or add
     * fails during class initialization. The pathway and sequence of a module come from
     * RevampDesign, not from the text of the id.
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
    public static final String SIGHT = "revamp_fool_visao", INTUITION = "revamp_fool_intuicao";
    public static final String CLOWN_BODY = "revamp_fool_corpo", ACROBATICS = "revamp_fool_acrobacia";
    public static final String THRESHOLD = "revamp_door_soleira", HAND = "revamp_door_mao";
    public static final String SOLAR_EYES = "revamp_sol_olhos";
    public static final String SAILOR = "revamp_tirano_corpo", FURY = "revamp_tirano_furia";
    public static final String BREAKWATER = "revamp_tirano_quebramar", SAILOR_DASH = "revamp_tirano_arranco";
    public static final String WARRIOR = "revamp_gigante_crepusculo_guerreiro", COMMITTED = "revamp_gigante_crepusculo_golpe";
    public static final String MARTIAL_GUARD = "revamp_gigante_crepusculo_guarda", FOOTWORK = "revamp_gigante_crepusculo_passos";
    public static final String FISTS = "revamp_gigante_crepusculo_punhos", GRAPPLE = "revamp_gigante_crepusculo_agarrar";
    public static final String BREATH = "revamp_gigante_crepusculo_respiracao";
    public static final String HUNTER = "revamp_sacerdote_vermelho_cacador", TRACK = "revamp_sacerdote_vermelho_rastreio", TRAP = "revamp_sacerdote_vermelho_armadilha", AIM = "revamp_sacerdote_vermelho_tiro", TAUNT = "revamp_sacerdote_vermelho_provocar", COUNTER = "revamp_sacerdote_vermelho_reacao";
    public static final String SLEEPLESS = "revamp_escuridao_insone", WATCH = "revamp_escuridao_vigia", NIGHT_STEP = "revamp_escuridao_passo", VERSE = "revamp_escuridao_poesia", NIGHT_SIGHT = "revamp_escuridao_visao";
    public static final String DEAD_BODY = "revamp_morte_corpo", DEAD_SIGHT = "revamp_morte_visao";
    public static final String WHISPER_EAR = "revamp_hanged_man_ouvido";
    public static final String DIVINE = "revamp_fool_adivinhacao", RITUAL_WARD = "revamp_fool_ritual";
    public static final String BARD_BODY = "revamp_sol_constituicao", HYMN = "revamp_sol_hino", BALLAD = "revamp_sol_balada", FLARE = "revamp_sol_fulgor", CONSECRATE = "revamp_sol_consagrar";
    public static final String WAYBOOK = "revamp_door_navegacao", TRICKS = "revamp_door_truques", ILLUSION = "revamp_door_ilusao", ASTROLOGY = "revamp_door_astrologia";
    public static final String MYSTERY_EYES = "revamp_hermit_visao", LEARNED_SEALS = "revamp_hermit_ritual", OCCULT_CATALOGUE = "revamp_hermit_catalogo", STUDIED_SPELLS = "revamp_hermit_feiticos", FORMULA_WARD = "revamp_hermit_protecao", WIND_FORMULA = "revamp_hermit_vento";
    public static final String LIGHT_HANDS = "revamp_error_destreza", CUSTODY = "revamp_error_furto", TOOLS = "revamp_error_ferramentas", DECEPTION = "revamp_error_engodo", FEINT = "revamp_error_finta", DECIPHER = "revamp_error_decifrar", CIPHER = "revamp_error_cifra", PATTERN = "revamp_error_padrao";
    public static final String BEHAVIOR = "revamp_visionary_observar", ANTICIPATE = "revamp_visionary_antecipar", DOSSIER = "revamp_visionary_dossie", PRESENCE = "revamp_visionary_presenca";
    public static final String MARTIAL_STUDY = "revamp_hermit_marcial", SCHOLAR_REPLY = "revamp_hermit_resposta";
    public static final String EMOTIONS = "revamp_visionary_emocao", ATTENTION = "revamp_visionary_aviso", CALM = "revamp_visionary_acalmar", EMOTIONAL = "revamp_visionary_emocional", DRAGON_FEAR = "revamp_visionary_temor", HYPNOSIS = "revamp_visionary_hipnose", DRAGON_SCALES = "revamp_visionary_escamas", PSYCH_VEIL = "revamp_visionary_invisibilidade";
    public static final String INK_FAMILIAR = "revamp_hermit_familiar", INSCRIBE = "revamp_hermit_inscrever", SCROLL_CASE = "revamp_hermit_pergaminho", CONSTELLATION = "revamp_hermit_constelacao", STELLAR_CAGE = "revamp_hermit_gaiola", LIGHT_BRIDGE = "revamp_hermit_ponte", REMOTE_EYE = "revamp_hermit_olho";
    public static final String AIR_SHOT = "revamp_fool_ar", FLAME_ART = "revamp_fool_chamas", AIR_TUBE = "revamp_fool_tubo", JUGGLING = "revamp_fool_malabarismo", PAPER_FORMS = "revamp_fool_papel", CONTORTION = "revamp_fool_ossos", STAGE_SCENE = "revamp_fool_ilusao", PAPER_SUBSTITUTE = "revamp_fool_substituto", WOUND_SHIFT = "revamp_fool_ferida";
    public static final String COUNTER_BOOK = "revamp_door_repertorio", STUDY_ARCHIVE = "revamp_white_tower_arquivo", STUDY_FOCUS = "revamp_white_tower_foco";
    public static final String PURIFY = "revamp_sol_purificacao", BLESSING = "revamp_sol_bencao", COLUMN = "revamp_sol_julgamento", INVALIDATE = "revamp_sol_invalidar", SANCTITY = "revamp_sol_santidade", HALO = "revamp_sol_halo";
    public static final String DEDUCTION = "revamp_white_tower_deducao", DEBATE = "revamp_white_tower_debate", FORENSICS = "revamp_white_tower_forense", DETECTIVE = "revamp_white_tower_tecnica";
    public static final String PYROMANCY = "revamp_sacerdote_vermelho_piromancia", COMPRESSION = "revamp_sacerdote_vermelho_comprimir", FIRE_TOLERANCE = "revamp_sacerdote_vermelho_fogo_corpo", AMBUSH = "revamp_sacerdote_vermelho_plano", BAIT = "revamp_sacerdote_vermelho_ardil", FLAME_BODY = "revamp_sacerdote_vermelho_corpo_chamas", WEAKNESS = "revamp_sacerdote_vermelho_fraqueza", REAP = "revamp_sacerdote_vermelho_ceifar", SALVO = "revamp_sacerdote_vermelho_salva", REAP_WOUND = "revamp_sacerdote_vermelho_ferida";
    public static final String WEAPON_MASTERY = "revamp_gigante_crepusculo_armas", TECH_RESPONSE = "revamp_gigante_crepusculo_resposta", FIELD_REPAIR = "revamp_gigante_crepusculo_manutencao", DAWN_ARMAMENT = "revamp_gigante_crepusculo_armamento", DAWN_ARMOR = "revamp_gigante_crepusculo_armadura", LIGHT_HURRICANE = "revamp_gigante_crepusculo_furacao", GUARD_PROTECTION = "revamp_gigante_crepusculo_protecao", INTERPOSE = "revamp_gigante_crepusculo_interpor", GUARD_RIPOSTE = "revamp_gigante_crepusculo_riposta";
    public static final String SEA_AFFINITY = "revamp_tirano_afinidade", SEA_FLIGHT = "revamp_tirano_vento", WIND_BLADES = "revamp_tirano_lamina", PRESSURE_WALL = "revamp_tirano_pressao", WATER_ART = "revamp_tirano_agua", SEA_LIGHTNING = "revamp_tirano_relampago", OCEAN_SONG = "revamp_tirano_canto", STORM_SCALES = "revamp_tirano_escamas", SUBMERGED_THUNDER = "revamp_tirano_trovao_submerso", DECK = "revamp_tirano_conves", COAST_READ = "revamp_tirano_leitura", NAVIGATION = "revamp_tirano_navegacao";
    public static final String ASSASSIN_BODY = "revamp_demonia_assassino", ASSASSIN_STEP = "revamp_demonia_movimento", ASSASSIN_STRIKE = "revamp_demonia_golpe", SHADOW_HIDE = "revamp_demonia_sombra", TENSION = "revamp_demonia_desejos", INSTIGATE = "revamp_demonia_instigar", WITCH_BODY = "revamp_demonia_bruxa", BLACK_FLAME = "revamp_demonia_chama", WITCH_FROST = "revamp_demonia_geada", WITCH_CURSE = "revamp_demonia_maldicao", MIRROR_SUBSTITUTE = "revamp_demonia_substituto", WITCH_MIRROR = "revamp_demonia_espelho", SILK_THREADS = "revamp_demonia_fios", WITCH_CHARM = "revamp_demonia_encanto", SILK_COCOON = "revamp_demonia_casulo", AFFLICTION = "revamp_demonia_aflicao", LIVING_HAIR = "revamp_demonia_cabelos";
    public static final String AUTOPSY = "revamp_morte_autopsia", NEARBY_HELP = "revamp_morte_auxilio", DEATH_EYE = "revamp_morte_olho", BURIAL = "revamp_morte_sepultar", DEAD_DIALOGUE = "revamp_morte_canalizar", SPIRIT_PACT = "revamp_morte_pacto", SPIRIT_MAGIC = "revamp_morte_magia", RAISE_DEAD = "revamp_morte_erguer", DEAD_LANGUAGE = "revamp_morte_linguagem", DEAD_MESSENGER = "revamp_morte_mensageiro", DEAD_GUIDANCE = "revamp_morte_orientacao", SPIRIT_ARCHIVE = "revamp_morte_arquivo", UNDERWORLD_GATE = "revamp_morte_portao", THRESHOLD_GUARD = "revamp_morte_guarda";
    public static final String SECRET_SENSE = "revamp_hanged_man_segredo", SUPPLICATION = "revamp_hanged_man_suplica", DIRECT_LISTEN = "revamp_hanged_man_escuta", CLOSE_EAR = "revamp_hanged_man_fechar", SHEPHERD = "revamp_hanged_man_pastoreio", PASTURED_TECHNIQUE = "revamp_hanged_man_manifestar";
    public static final String DIAGNOSIS = "revamp_moon_diagnostico", PHARMACY = "revamp_moon_farmacia", HERBALISM = "revamp_moon_herbalismo", BEAST_BOND = "revamp_moon_fera", BEAST_COMMAND = "revamp_moon_comando", BEAST_SENSE = "revamp_moon_percepcao";
    public static final String BODY_REFUGE = "revamp_hanged_man_refugio", FLESH_SHAPE = "revamp_hanged_man_carne", BIO_RESERVE = "revamp_hanged_man_reserva", FLESH_SHOT = "revamp_hanged_man_massa", FLESH_TISSUE = "revamp_hanged_man_tecido";
    public static final String SHADOW_TETHER = "revamp_hanged_man_sombra", SHADOW_BLADE = "revamp_hanged_man_lamina", SHADOW_FORM = "revamp_hanged_man_penumbra", SHADOW_EXTENSION = "revamp_hanged_man_contorno";

    public static final String INTERCEPT = "revamp_error_interceptar", SEIZE_STRIDE = "revamp_error_funcao", SEIZE_INTENT = "revamp_error_intencao";

    public static final String HOST_SPIRITS = "revamp_escuridao_hospedar", SPIRIT_CHORUS = "revamp_escuridao_coro", WEAR_GUEST = "revamp_escuridao_manto";
    public static final String NIGHTMARE = "revamp_escuridao_pesadelo", DREAM_SHAPE = "revamp_escuridao_moldar", NIGHT_LIMBS = "revamp_escuridao_membros", REQUIEM = "revamp_escuridao_requiem", SOUL_CRY = "revamp_escuridao_grito", BODY_VIGIL = "revamp_escuridao_vigilia_ritual";

    public static final String SANGUINE = "revamp_moon_sanguine", MOON_CLAWS = "revamp_moon_garras", NIGHT_SPELL = "revamp_moon_sombras", LABORATORY = "revamp_moon_laboratorio", PERFUMES = "revamp_moon_perfumes", PRECISE_DOSE = "revamp_moon_dose", LUNAR_DOMAIN = "revamp_moon_lua_cheia", LUNAR_FORM = "revamp_moon_luar", LUNAR_FLASH = "revamp_moon_flash";
    /**
     * One tuned module entry. The add parameters map in order onto percent, cooldown, windup,
     * range and movementPenalty. For ids that PracticalPassives.contains reports, every value
     * except range is stored as zero.
     */
    public record Definition(String id, double percent, int cooldown, int windup, double range, double movementPenalty) {
        /**
         * Looks the module up again on each call instead of caching it. Every Definition built by
         * add passed a non-null check on this same lookup.
         */
        public RevampDesign.Module design() {
            return RevampDesign.module(id);
        }

        /**
         * FORGE is pinned to sequence 7 whatever its design says. Every other module takes its
         * sequence from the design, and that sequence drives cost(), the group in ability(), and
         * the level test in acquired().
         */
        public int sequence() {
            return id.equals(FORGE)
                    ? 7
                    : design().sequence();
        }

        /**
         * Throws IllegalArgumentException when sequence() falls outside 5..9, because
         * referenceCost only accepts those ranks. Passive definitions store percent 0, so their
         * cost is 0 at any allowed rank.
         */
        public double cost() {
            return referenceCost(sequence(), percent);
        }

        /**
         * Builds a lookup key by prefixing the id. description() uses a different prefix, so the
         * two keys never collide for the same id.
         */
        public String name() {
            return "lotm.revamp.name." + id;
        }

        public String description() {
            return "lotm.revamp.help." + id;
        }

        /**
         * Builds a Catalog.Ability from this entry. Design kind "passiva" becomes "passive" and
         * any other kind becomes "active". The group string joins pathway and sequence, for
         * example a pathway p at sequence 7 gives "p_7". Windup and movementPenalty are not passed
         * into the ability; only cost, cooldown and range are.
         */
        public Catalog.Ability ability() {
            RevampDesign.Module d = design();
            return new Catalog.Ability(
                    id,
                    name(),
                    description(),
                    d.kind().equals("passiva") ? "passive" : "active",
                    d.pathway() + "_" + sequence(),
                    id,
                    cost(),
                    cooldown,
                    range,
                    "",
                    "",
                    "capability",
                    "",
                    List.of(),
                    List.of(),
                    "UNIMPLEMENTED"
            );
        }
    }
    /**
     * READY has to be initialized before ALIASES. Static fields initialize in declaration order,
     * and aliases() reads ids(), which reads READY; with the order swapped, READY would still be
     * null there.
     */
    private static final Map<String, Definition> READY = build();

    private static final Map<String, String> ALIASES = aliases();
    /**
     * Old ids from player-domain migrations whose deferred value is non-empty. The set is computed
     * once at class load and cannot be modified.
     */
    private static final Set<String> DEFERRED = RevampDesign.migrations().stream()
            .filter(m -> m.domain().equals("player") && !m.deferred().isEmpty())
            .map(RevampDesign.Migration::oldId)
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Reports only whether the id appears in DEFERRED. Ids that never had a migration return
     * false.
     */
    public static boolean deferred(String id) {
        return DEFERRED.contains(id);
    }

    /**
     * Exactly one old id is treated as retired. Every other input, including current module ids,
     * returns false.
     */
    public static boolean retired(String id) {
        return id.equals("sun_5_r2_punicao_do_profanador");
    }

    /**
     * Insertion order here becomes the iteration order of ids() and of available(). If the same id
     * were added twice, put would keep its first position but take the later values.
     */
    private static Map<String, Definition> build() {
        LinkedHashMap<String, Definition> result = new LinkedHashMap<>();
        // Arguments after the id are percent, cooldown, windup, range and movementPenalty. For
        // example, LUNAR_DOMAIN at a design sequence of 8 would cost 140 * 8 = 1120 units, which
        // is 11.2.
        add(result, LUNAR_DOMAIN, 8, 560, 12, 10, .35);
        add(result, LUNAR_FORM, 7, 360, 8, 6, .35);
        add(result, LUNAR_FLASH, 6, 200, 8, 12, .35);
        add(result, LABORATORY, 5, 200, 100, 4, .35);
        add(result, PERFUMES, 3, 280, 0, 12, 0);
        add(result, PRECISE_DOSE, 3, 200, 0, 12, 0);
        // A row of all zeros makes cost 0, because percent 0 gives referenceCost 0, and it also
        // means no cooldown, windup or slowdown. This holds whether or not PracticalPassives lists
        // the id.
        add(result, SANGUINE, 0, 0, 0, 0, 0);
        add(result, MOON_CLAWS, 4, 180, 6, 4, .35);
        add(result, NIGHT_SPELL, 5, 260, 0, 16, 0);
        add(result, DIAGNOSIS, 1, 80, 20, 4, .35);
        add(result, PHARMACY, 3, 120, 60, 4, .35);
        add(result, HERBALISM, 0, 0, 0, 8, 0);
        add(result, BEAST_BOND, 5, 600, 60, 4, .35);
        add(result, BEAST_COMMAND, 3, 200, 0, 24, 0);
        add(result, BEAST_SENSE, 2, 280, 0, 24, .95);

        add(result, SECRET_SENSE, 1, 20, 0, 20, 0);
        add(result, SUPPLICATION, 4, 900, 100, 6, .35);
        add(result, DIRECT_LISTEN, 2, 0, 0, 20, .35);
        add(result, CLOSE_EAR, 2, 400, 0, 0, 0);
        add(result, SHEPHERD, 8, 100, 60, 8, .35);
        add(result, PASTURED_TECHNIQUE, 0, 40, 20, 18, .35);
        add(result, BODY_REFUGE, 5, 500, 20, 4, .35);
        add(result, FLESH_SHAPE, 4, 160, 12, 5, .35);
        add(result, BIO_RESERVE, 4, 360, 12, 0, .35);
        add(result, FLESH_SHOT, 3, 160, 10, 16, .35);
        add(result, FLESH_TISSUE, 4, 400, 16, 8, .35);

        add(result, PERSONA, 4, 100, 60, 16, .10);
        add(result, THREADS, 2, 80, 60, 16, .15);
        add(result, STEAL, 8, 400, 16, 16, .20);
        add(result, RECORD, 4, 160, 0, 24, 0);
        add(result, REPLAY, 2, 40, 6, 24, 0);
        add(result, RESCUE, 6, 480, 0, 24, 0);
        // Some modules are added by literal id with no constant. They still go through the same
        // RevampDesign check in add, so a mistyped literal fails class initialization rather than
        // producing a silent entry.
        add(result, "revamp_black_emperor_distorcao", 4, 40, 0, 2, 0);
        add(result, LAW, 8, 440, 20, 10, .20);
        add(result, NATURE, 7, 480, 12, 0, .15);
        add(result, TRAVELLER, 8, 500, 60, 2048, .45);
        add(result, BLINK, 4, 0, 7, 16, .45);
        add(result, PACT, 10, 600, 20, 32, .45);
        add(result, "revamp_white_tower_analisar", 0, 20, 0, 24, 0);
        add(result, "revamp_white_tower_imitar", 0, 100, 0, 32, 0);
        add(result, "revamp_mother_hibridos", 0, 100, 100, 4, .30);
        // FORGE's percent is priced at the pinned sequence 7: 190 * 12 = 2280 units, so cost()
        // returns 22.8.
        add(result, FORGE, 12, 600, 240, 0, .45);
        add(result, PASSAGE, 3, 120, 16, 4, .45);
        add(result, COMPANY, 3, 240, 16, 4, .45);
        add(result, AUTHENTICATE, 7, 280, 8, 16, .45);

        add(result, SIGHT, 1, 20, 0, 20, 0);
        add(result, INTUITION, 0, 0, 0, 20, 0);
        add(result, CLOWN_BODY, 0, 0, 0, 0, 0);
        add(result, ACROBATICS, 2, 0, 0, 4, 0);
        add(result, THRESHOLD, 1, 60, 0, 6, 0);
        add(result, HAND, 1, 40, 0, 6, 0);
        add(result, SOLAR_EYES, 0, 40, 0, 20, 0);
        add(result, SAILOR, 0, 0, 0, 0, 0);
        add(result, FURY, 5, 360, 0, 0, 0);
        add(result, BREAKWATER, 4, 200, 0, 0, .45);
        add(result, SAILOR_DASH, 3, 160, 0, 4, 0);
        add(result, WARRIOR, 0, 0, 0, 0, 0);
        add(result, COMMITTED, 3, 100, 13, 4.5, .45);
        add(result, MARTIAL_GUARD, 2, 80, 0, 0, .45);
        add(result, FOOTWORK, 2, 120, 0, 2.5, 0);
        add(result, FISTS, 3, 120, 0, 3, 0);
        add(result, GRAPPLE, 4, 240, 16, 2, .45);
        add(result, BREATH, 0, 300, 30, 0, .45);
        add(result, HUNTER, 0, 0, 0, 12, 0);
        add(result, TRACK, 0, 100, 20, 8, .20);
        add(result, TRAP, 2, 120, 30, 5, .45);
        add(result, AIM, 2, 160, 16, 24, .20);
        add(result, TAUNT, 4, 280, 10, 12, .45);
        add(result, COUNTER, 0, 0, 0, 12, 0);
        add(result, SLEEPLESS, 0, 0, 0, 0, 0);
        add(result, WATCH, 0, 0, 0, 12, 0);
        add(result, NIGHT_STEP, 2, 140, 0, 3, 0);
        add(result, VERSE, 5, 240, 24, 10, .45);
        add(result, NIGHT_SIGHT, 0, 40, 0, 16, 0);
        add(result, DEAD_BODY, 0, 0, 0, 0, 0);
        add(result, DEAD_SIGHT, 0, 20, 0, 16, 0);

        add(result, WHISPER_EAR, 0, 0, 0, 12, 0);
        add(result, DIVINE, 3, 160, 40, 96, .45);
        add(result, RITUAL_WARD, 5, 600, 80, 3, .45);

        add(result, BARD_BODY, 0, 0, 0, 0, 0);
        add(result, HYMN, 4, 160, 30, 10, .45);
        add(result, BALLAD, 2, 300, 30, 12, .45);
        add(result, FLARE, 4, 80, 14, 16, .45);
        add(result, CONSECRATE, 6, 400, 80, 6, .45);

        add(result, WAYBOOK, 0, 40, 0, 24, 0);
        add(result, TRICKS, 2, 80, 10, 6, .45);
        add(result, ILLUSION, 2, 200, 10, 10, .45);
        add(result, ASTROLOGY, 3, 200, 60, 160, .45);

        add(result, MYSTERY_EYES, 1, 20, 0, 16, 0);
        add(result, LEARNED_SEALS, 4, 600, 100, 4, .45);
        add(result, OCCULT_CATALOGUE, 0, 0, 0, 0, 0);
        add(result, STUDIED_SPELLS, 3, 30, 20, 10, .45);
        add(result, FORMULA_WARD, 4, 320, 20, 3, .45);
        add(result, WIND_FORMULA, 3, 240, 14, 6, .45);

        add(result, LIGHT_HANDS, 0, 0, 0, 10, 0);
        add(result, CUSTODY, 2, 60, 8, 4, .25);
        add(result, TOOLS, 1, 10, 0, 16, 0);
        add(result, DECEPTION, 3, 240, 12, 8, .45);
        add(result, FEINT, 1, 160, 0, 3, 0);
        add(result, DECIPHER, 3, 120, 40, 12, .45);
        add(result, CIPHER, 3, 600, 100, 4, .45);
        add(result, PATTERN, 0, 0, 0, 16, 0);

        add(result, BEHAVIOR, 0, 20, 30, 16, .20);
        add(result, ANTICIPATE, 0, 0, 0, 16, 0);
        add(result, DOSSIER, 0, 20, 0, 12, 0);
        add(result, PRESENCE, 0, 0, 0, 12, 0);
        add(result, MARTIAL_STUDY, 0, 0, 0, 12, 0);
        add(result, SCHOLAR_REPLY, 2, 140, 0, 3, 0);

        add(result, EMOTIONS, 1, 60, 20, 12, .35);
        add(result, ATTENTION, 0, 40, 0, 24, 0);
        add(result, CALM, 4, 360, 20, 4, .35);
        add(result, EMOTIONAL, 4, 240, 12, 12, .35);
        add(result, DRAGON_FEAR, 5, 400, 14, 10, .35);
        add(result, HYPNOSIS, 5, 360, 14, 12, .35);
        add(result, DRAGON_SCALES, 4, 360, 0, 0, 0);
        add(result, PSYCH_VEIL, 2, 160, 0, 16, 0);

        add(result, INK_FAMILIAR, 5, 600, 60, 12, .35);
        add(result, INSCRIBE, 4, 120, 120, 4, .35);
        add(result, SCROLL_CASE, 0, 40, 10, 8, .25);
        add(result, CONSTELLATION, 5, 360, 0, 16, 0);
        add(result, STELLAR_CAGE, 6, 440, 20, 12, .35);
        add(result, LIGHT_BRIDGE, 5, 400, 0, 12, 0);
        add(result, REMOTE_EYE, 3, 300, 0, 24, 0);

        add(result, AIR_SHOT, 2, 24, 3, 24, .35);
        add(result, FLAME_ART, 5, 40, 0, 24, 0);
        add(result, AIR_TUBE, 1, 40, 0, 24, 0);
        add(result, JUGGLING, 2, 180, 0, 2.5, 0);
        add(result, PAPER_FORMS, 1, 16, 12, 18, .35);
        add(result, PAPER_SUBSTITUTE, 5, 0, 12, 6, .35);
        add(result, CONTORTION, 2, 160, 0, 1, 0);
        add(result, STAGE_SCENE, 4, 240, 0, 12, 0);
        add(result, WOUND_SHIFT, 4, 360, 0, 0, 0);

        add(result, COUNTER_BOOK, 0, 4, 0, 0, 0);
        add(result, STUDY_ARCHIVE, 0, 0, 0, 0, 0);
        add(result, STUDY_FOCUS, 0, 0, 0, 0, 0);
        add(result, PURIFY, 6, 180, 24, 12, .35);
        add(result, BLESSING, 6, 300, 60, 0, .35);
        // COLUMN and SANCTITY are linked. available() hides COLUMN once SANCTITY is acquired, and
        // canonical() redirects a COLUMN target to SANCTITY in the same case.
        add(result, COLUMN, 8, 240, 18, 18, .35);
        add(result, INVALIDATE, 8, 320, 16, 12, .35);
        add(result, SANCTITY, 13, 440, 24, 24, .35);
        add(result, HALO, 8, 0, 0, 7, 0);
        add(result, DEDUCTION, 0, 0, 0, 12, 0);
        add(result, DEBATE, 4, 160, 0, 12, 0);
        add(result, FORENSICS, 0, 200, 60, 8, .35);
        add(result, DETECTIVE, 3, 100, 0, 4, 0);
        add(result, PYROMANCY, 4, 120, 0, 20, 0);
        add(result, COMPRESSION, 8, 320, 16, 24, .35);
        add(result, FIRE_TOLERANCE, 0, 0, 0, 0, 0);
        add(result, AMBUSH, 7, 440, 0, 24, 0);
        add(result, BAIT, 3, 320, 0, 8, 0);
        add(result, FLAME_BODY, 10, 400, 8, 8, .35);
        add(result, WEAKNESS, 5, 0, 24, 20, .35);
        add(result, REAP, 10, 360, 10, 20, .35);
        add(result, SALVO, 12, 400, 0, 24, .35);
        add(result, REAP_WOUND, 2, 0, 0, 0, 0);
        add(result, WEAPON_MASTERY, 0, 160, 0, 4.5, 0);
        add(result, TECH_RESPONSE, 4, 200, 0, 4, 0);
        add(result, FIELD_REPAIR, 2, 400, 120, 4, .35);
        add(result, DAWN_ARMAMENT, 7, 240, 0, 3.5, 0);
        add(result, DAWN_ARMOR, 10, 500, 0, 0, 0);
        add(result, LIGHT_HURRICANE, 13, 480, 20, 6, .55);
        add(result, GUARD_PROTECTION, 8, 400, 0, 6, .70);
        add(result, INTERPOSE, 7, 280, 8, 8, .35);
        add(result, GUARD_RIPOSTE, 3, 300, 0, 4, 0);
        add(result, SEA_AFFINITY, 0, 0, 0, 0, 0);
        add(result, SEA_FLIGHT, 5, 240, 0, 16, 0);
        add(result, WIND_BLADES, 4, 0, 0, 20, 0);
        add(result, PRESSURE_WALL, 8, 400, 12, 6, .35);
        add(result, WATER_ART, 5, 160, 12, 6, .35);
        add(result, SEA_LIGHTNING, 10, 240, 16, 24, .35);
        add(result, OCEAN_SONG, 9, 360, 20, 12, .35);
        add(result, STORM_SCALES, 0, 0, 0, 0, 0);
        add(result, SUBMERGED_THUNDER, 12, 480, 20, 16, .35);
        add(result, DECK, 0, 20, 0, 16, 0);
        add(result, COAST_READ, 0, 40, 20, 12, .35);
        add(result, NAVIGATION, 0, 200, 0, 0, 0);
        add(result, ASSASSIN_BODY, 0, 0, 0, 0, 0);
        add(result, ASSASSIN_STEP, 3, 160, 0, 3, 0);
        add(result, ASSASSIN_STRIKE, 4, 280, 16, 4, .35);
        add(result, SHADOW_HIDE, 0, 160, 20, 16, .35);
        add(result, TENSION, 0, 0, 0, 12, 0);
        add(result, INSTIGATE, 5, 320, 20, 12, .35);
        add(result, WITCH_BODY, 0, 0, 0, 0, 0);
        add(result, BLACK_FLAME, 5, 140, 8, 14, .35);
        add(result, WITCH_FROST, 5, 160, 10, 14, .35);
        add(result, WITCH_CURSE, 8, 480, 40, 32, .35);
        add(result, MIRROR_SUBSTITUTE, 7, 480, 16, 6, .35);
        add(result, WITCH_MIRROR, 6, 360, 40, 32, .35);
        add(result, SILK_THREADS, 6, 240, 8, 12, .35);
        add(result, WITCH_CHARM, 6, 360, 16, 8, .35);
        add(result, SILK_COCOON, 9, 560, 16, 0, .35);
        add(result, AFFLICTION, 12, 440, 16, 14, .35);
        add(result, LIVING_HAIR, 7, 320, 8, 4, .35);
        add(result, AUTOPSY, 0, 40, 40, 12, .35);
        add(result, NEARBY_HELP, 4, 200, 20, 12, .35);
        add(result, DEATH_EYE, 4, 180, 16, 12, .35);
        add(result, BURIAL, 5, 400, 100, 12, .35);
        add(result, DEAD_DIALOGUE, 6, 400, 40, 12, .35);
        add(result, SPIRIT_PACT, 8, 600, 40, 12, .35);
        add(result, SPIRIT_MAGIC, 5, 200, 20, 12, .35);
        add(result, RAISE_DEAD, 8, 360, 30, 12, .35);
        add(result, DEAD_LANGUAGE, 8, 340, 16, 12, .35);
        add(result, DEAD_MESSENGER, 3, 300, 20, 24, .35);
        add(result, DEAD_GUIDANCE, 4, 240, 40, 24, .35);
        add(result, SPIRIT_ARCHIVE, 0, 0, 0, 0, 0);
        add(result, UNDERWORLD_GATE, 14, 700, 24, 16, .35);
        add(result, THRESHOLD_GUARD, 7, 400, 0, 6, 0);
        add(result, NIGHTMARE, 9, 480, 30, 14, .45);
        add(result, DREAM_SHAPE, 3, 120, 0, 14, 0);
        add(result, NIGHT_LIMBS, 7, 360, 12, 5, .35);
        add(result, REQUIEM, 8, 360, 20, 10, .35);
        add(result, SOUL_CRY, 7, 320, 12, 7, .35);
        add(result, BODY_VIGIL, 6, 600, 80, 6, .35);
        add(result, HOST_SPIRITS, 10, 600, 40, 12, .35);
        add(result, SPIRIT_CHORUS, 6, 0, 12, 12, .35);
        add(result, WEAR_GUEST, 8, 440, 12, 0, .35);
        add(result, INTERCEPT, 3, 200, 10, 6, .35);
        add(result, SEIZE_STRIDE, 5, 360, 8, 12, .35);
        add(result, SEIZE_INTENT, 5, 280, 3, 12, .35);
        add(result, SHADOW_TETHER, 4, 240, 12, 10, .35);
        add(result, SHADOW_BLADE, 3, 100, 8, 5, .35);
        add(result, SHADOW_FORM, 3, 240, 10, 0, .35);
        add(result, SHADOW_EXTENSION, 3, 300, 8, 10, .35);
        // The remaining entries are mostly literal ids. They use the same argument order and the
        // same validation as the constant-based entries above.
        add(result, "revamp_wheel_sorte_passiva", 0, 0, 0, 0, 0);
        add(result, "revamp_wheel_virada", 3, 200, 0, 0, 0);
        add(result, "revamp_wheel_calamidade", 8, 400, 30, 18, .30);
        add(result, "revamp_wheel_infortunio", 8, 320, 30, 18, .30);
        add(result, "revamp_black_emperor_brecha", 1, 100, 40, 5, .35);
        add(result, "revamp_black_emperor_persuasao", 3, 240, 16, 12, .35);
        add(result, "revamp_black_emperor_brutalidade", 4, 180, 0, 5, 0);
        add(result, "revamp_black_emperor_corpo", 0, 0, 0, 0, 0);
        add(result, "revamp_black_emperor_demolicao", 3, 200, 30, 5, .35);
        add(result, "revamp_black_emperor_suborno", 5, 320, 0, 10, 0);
        add(result, "revamp_black_emperor_vantagem", 3, 200, 0, 3, 0);
        add(result, "revamp_black_emperor_corrosao", 5, 240, 24, 12, .35);
        add(result, "revamp_black_emperor_atalho", 6, 280, 0, 8, 0);
        add(result, "revamp_black_emperor_desordem", 9, 480, 0, 10, 0);
        add(result, "revamp_black_emperor_explorar", 6, 360, 0, 12, 0);
        add(result, "revamp_black_emperor_inversao", 3, 160, 0, 3, 0);
        add(result, "revamp_justiciar_presenca", 3, 240, 0, 8, 0);
        add(result, "revamp_justiciar_procedimento", 0, 100, 0, 12, 0);
        add(result, "revamp_justiciar_disciplina", 0, 0, 0, 0, 0);
        add(result, "revamp_justiciar_rastro", 2, 160, 0, 32, 0);
        add(result, "revamp_justiciar_captura", 4, 240, 0, 6, 0);
        add(result, "revamp_justiciar_territorio", 0, 0, 0, 32, 0);
        add(result, "revamp_justiciar_interrogacao", 4, 280, 12, 12, .35);
        add(result, "revamp_justiciar_perfuracao", 5, 200, 10, 12, .35);
        add(result, "revamp_justiciar_firmeza", 0, 0, 0, 0, 0);
        add(result, "revamp_justiciar_sentenca", 6, 280, 12, 12, .35);
        add(result, "revamp_justiciar_punicao", 7, 200, 0, 12, 0);
        add(result, "revamp_justiciar_custodia", 7, 400, 0, 6, 0);
        add(result, "revamp_justiciar_tregua", 10, 900, 40, 10, .35);
        add(result, "revamp_wheel_pressagios", 0, 0, 0, 16, 0);
        add(result, "revamp_wheel_leitura", 1, 100, 40, 16, .35);
        add(result, "revamp_wheel_calculo", 0, 0, 0, 24, 0);
        add(result, "revamp_wheel_resposta", 3, 180, 0, 3, 0);
        add(result, "revamp_wheel_divinacao", 4, 240, 60, 128, .35);
        add(result, "revamp_wheel_aproveitar", 2, 40, 0, 3, 0);
        add(result, "revamp_wheel_alerta", 2, 160, 0, 16, 0);
        add(result, "revamp_wheel_tempestade", 6, 320, 16, 10, .35);
        add(result, "revamp_wheel_reserva", 2, 20, 0, 16, 0);
        add(result, "revamp_mother_cultivo", 1, 80, 0, 6, 0);
        add(result, "revamp_mother_vigor", 0, 100, 0, 0, 0);
        add(result, "revamp_mother_clima", 1, 400, 40, 0, .30);
        add(result, "revamp_mother_clinica", 1, 80, 20, 8, .30);
        add(result, "revamp_mother_tratamento", 5, 240, 40, 8, .30);
        add(result, "revamp_mother_socorro", 4, 360, 0, 8, 0);
        add(result, "revamp_mother_catalise", 5, 240, 0, 12, 0);
        add(result, "revamp_mother_jardim", 8, 600, 20, 6, .30);
        add(result, "revamp_mother_estudo", 2, 80, 40, 0, .30);
        add(result, "revamp_mother_adaptacao", 5, 480, 0, 8, 0);
        add(result, "revamp_mother_toxina", 5, 240, 16, 12, .30);
        add(result, "revamp_mother_terra", 7, 360, 12, 10, .30);
        add(result, "revamp_mother_habitat", 9, 520, 20, 6, .30);
        add(result, "revamp_mother_carvalho", 7, 440, 0, 2, 0);
        add(result, "revamp_paragon_memoria", 0, 0, 0, 0, 0);
        add(result, "revamp_paragon_oficio", 2, 60, 60, 0, .30);
        add(result, "revamp_paragon_instrumento", 3, 160, 0, 4, 0);
        add(result, "revamp_paragon_arqueologia", 1, 100, 60, 6, .30);
        add(result, "revamp_paragon_expedicao", 2, 40, 40, 6, .30);
        add(result, "revamp_paragon_isolamento", 5, 600, 80, 6, .30);
        add(result, "revamp_paragon_avaliacao", 2, 80, 40, 0, .30);
        add(result, "revamp_paragon_manuseio", 0, 0, 0, 0, 0);
        add(result, "revamp_paragon_intervencao", 4, 280, 14, 6, .30);
        add(result, "revamp_paragon_dispositivos", 4, 160, 0, 6, 0);
        add(result, "revamp_paragon_circuitos", 3, 60, 60, 0, .30);
        add(result, "revamp_paragon_astronomia", 6, 480, 100, 0, .30);
        add(result, "revamp_paragon_estrelas", 7, 200, 20, 24, .30);
        add(result, "revamp_paragon_gravidade", 8, 360, 16, 16, .30);
        add(result, "revamp_abyss_instinto", 0, 60, 0, 12, 0);
        add(result, "revamp_abyss_repertorio", 2, 140, 0, 4, 0);
        add(result, "revamp_abyss_infiltracao", 2, 160, 0, 3, 0);
        add(result, "revamp_abyss_sangue_frio", 0, 200, 0, 0, 0);
        add(result, "revamp_abyss_atributos", 4, 200, 12, 16, .30);
        add(result, "revamp_abyss_padrao", 3, 280, 0, 12, 0);
        add(result, "revamp_abyss_ritual", 6, 600, 100, 64, .30);
        add(result, "revamp_abyss_forma", 7, 480, 20, 0, .30);
        add(result, "revamp_abyss_malicia", 0, 40, 0, 16, 0);
        add(result, "revamp_abyss_linguagem", 6, 260, 16, 12, .30);
        add(result, "revamp_abyss_chama", 6, 240, 20, 24, .30);
        add(result, "revamp_abyss_emocao", 6, 280, 0, 12, 0);
        add(result, "revamp_abyss_semente", 8, 400, 0, 12, 0);
        add(result, "revamp_abyss_linhagem", 8, 480, 0, 8, 0);
        add(result, "revamp_chained_sentidos", 0, 100, 0, 12, 0);
        add(result, "revamp_chained_ferramentas", 2, 200, 0, 3, 0);
        add(result, "revamp_chained_temperanca", 1, 120, 40, 0, .30);
        add(result, "revamp_chained_frenesi", 4, 360, 0, 4, 0);
        add(result, "revamp_chained_ancora", 5, 600, 60, 6, .30);
        add(result, "revamp_chained_lupina", 5, 400, 20, 0, .30);
        add(result, "revamp_chained_veneno", 4, 240, 0, 4, 0);
        add(result, "revamp_chained_regeneracao", 0, 400, 0, 0, 0);
        add(result, "revamp_chained_cadaver", 6, 440, 0, 0, 0);
        add(result, "revamp_chained_geada", 5, 240, 12, 16, .30);
        add(result, "revamp_chained_servos", 6, 360, 20, 8, .30);
        add(result, "revamp_chained_espectral", 6, 400, 12, 4, .30);
        add(result, "revamp_chained_reflexos", 6, 200, 12, 24, .30);
        add(result, "revamp_chained_possessao", 10, 600, 0, 8, 0);
        add(result, "revamp_chained_lamento", 6, 240, 12, 8, .30);
        add(result, "revamp_fool_marionete", 6, 240, 60, 12, .30);
        add(result, "revamp_error_sonho", 5, 500, 20, 12, .30);
        add(result, "revamp_error_conhecimento", 4, 500, 10, 12, .30);
        add(result, "revamp_door_carga", 2, 160, 20, 5, .30);
        add(result, "revamp_visionary_sonho", 5, 600, 20, 12, .30);
        add(result, "revamp_visionary_alterar", 4, 240, 20, 24, .30);
        add(result, "revamp_visionary_travessia", 6, 480, 0, 64, 0);
        add(result, "revamp_visionary_despertar", 3, 240, 0, 8, 0);
        add(result, "revamp_white_tower_rituais", 4, 600, 20, 6, .30);
        add(result, "revamp_white_tower_ensinar", 1, 160, 0, 8, 0);
        add(result, "revamp_white_tower_sintese", 5, 400, 20, 20, .30);
        add(result, "revamp_white_tower_contrafeitico", 6, 360, 0, 16, 0);
        add(result, "revamp_white_tower_preparo", 8, 1200, 20, 6, .30);

        // Wraps the LinkedHashMap in an unmodifiable view. Callers of get and ids() cannot change
        // the table, and build order is kept for iteration.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Fails fast on any id that RevampDesign does not know. Because this runs from a static
     * initializer, the IllegalStateException surfaces as an ExceptionInInitializerError on first
     * use of the class. Range is kept for passives while the other values are zeroed.
     */
    private static void add(Map<String, Definition> map, String id, double pct, int cd, int prep, double range, double slow) {
        if (RevampDesign.module(id) == null) {
            throw new IllegalStateException(id);
        }
        // PracticalPassives decides passivity here, not the design kind. So a passive entry can
        // still get "active" in ability() if its design kind differs.
        boolean passive = PracticalPassives.contains(id);
        map.put(id, new Definition(id, passive ? 0 : pct, passive ? 0 : cd, passive ? 0 : prep, range, passive ? 0 : slow));
    }

    public static double referenceCost(int rank, double percent) {
        // Rejects NaN and infinite percents, percents outside 0..100, and ranks outside 5..9. For
        // example, rank 4 or percent 120 both throw.
        if (!Double.isFinite(percent) || percent < 0 || percent > 100 || rank < 5 || rank > 9) {
            throw new IllegalArgumentException("Cost unit");
        }
        // Multiplies units by percent, rounds to a whole unit, then divides by 100 to give a value
        // with at most two decimals. For example, rank 6 (index 3, 250) with percent 3.5 gives
        // 875, so the result is 8.75.
        return Math.round(ORIGIN_COST_UNITS[9 - rank] * percent) / 100d;
    }

    /**
     * Returns null for any id that is not in the table, including old migration ids. Callers must
     * check for null or go through replacement first.
     */
    public static Definition get(String id) {
        return READY.get(id);
    }

    /**
     * An unmodifiable key view in build order. available() and aliases() both iterate or test
     * membership through it.
     */
    public static Set<String> ids() {
        return READY.keySet();
    }

    /**
     * Null-safe wrapper: unknown ids give null rather than an exception. Known ids rebuild a fresh
     * Ability on every call.
     */
    public static Catalog.Ability ability(String id) {
        Definition d = get(id);
        return d == null ? null : d.ability();
    }

    /**
     * A module is acquired when it exists, the character has a current sequence, the pathways
     * match, and the character's level is at or below the module's sequence. For example, a module
     * at sequence 7 is acquired at level 7 or 6 but not at level 8. A null current sequence yields
     * false rather than an exception.
     */
    public static boolean acquired(CharacterState state, String id) {
        Definition d = get(id);
        Catalog.Sequence s = state.currentSequence();
        return d != null
                && s != null
                && s.pathwayId().equals(d.design().pathway())
                && s.level() <= d.sequence();
    }

    /**
     * Returns a new mutable set in table order on each call. COLUMN is left out whenever SANCTITY
     * is also acquired, so a character never sees both at once.
     */
    public static Set<String> available(CharacterState state) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String id : ids()) {
            if (acquired(state, id)
                    && (!id.equals(COLUMN) || !acquired(state, SANCTITY))) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Builds old-id to new-id aliases from player-domain migrations. A migration qualifies if it
     * has exactly one target, or if its pathway is demoness, death or darkness and all of its
     * targets are known here. In both cases the first target must be a known module, and that
     * first target becomes the alias.
     */
    private static Map<String, String> aliases() {
        LinkedHashMap<String, String> aliases = new LinkedHashMap<>();
        for (RevampDesign.Migration m : RevampDesign.migrations()) {
            // && binds tighter than ||, so the pathway test, the non-empty test and the all-known
            // test group together as the second alternative. The final ids() check on the first
            // target applies to both alternatives.
            if (m.domain().equals("player")
                    && (m.targets().size() == 1
                    || Set.of("demoness", "death", "darkness").contains(m.pathway())
                    && !m.targets().isEmpty()
                    && m.targets().stream().allMatch(ids()::contains))
                    && ids().contains(m.targets().getFirst())) {
                // If two migrations share an oldId, the later one overwrites the earlier one,
                // because put replaces the value.
                aliases.put(m.oldId(), m.targets().getFirst());
            }
        }
        // Map.copyOf gives an immutable map. Its iteration order is unspecified, so the migration
        // order is not preserved in the result.
        return Map.copyOf(aliases);
    }

    /**
     * Identity fallback: ids with no alias come back unchanged. This lets callers pass any id
     * through without first testing it against ALIASES.
     */
    public static String replacement(String oldId) {
        return ALIASES.getOrDefault(oldId, oldId);
    }

    /**
     * Returns ALIASES itself. It is already immutable, so sharing it does not expose any way to
     * change the table.
     */
    public static Map<String, String> aliasesView() {
        return ALIASES;
    }

    /**
     * Resolves an id in three stages: the world-spirit mapping, then the hard-coded world ids,
     * then migration aliases. The resolved target is returned only if the character has acquired
     * it; otherwise the original id comes back untouched.
     */
    public static String canonical(CharacterState state, String id) {
        // A spirit mapping that changes the id wins outright. It is returned without any
        // acquired() check.
        String spirit = WorldAbilities.canonicalSpirit(state, id);
        if (!spirit.equals(id)) {
            return spirit;
        }
        // The hard-coded world ids are checked first, and only ids matched by none of them fall
        // through to replacement(). For example, "fool_9_world_sight" becomes SIGHT, while an
        // unmatched id with no alias stays itself.
        String target = id.equals("door_8_world_door_trick_next") ? TRICKS
                : id.equals("door_7_world_sight") ? ASTROLOGY
                : id.equals("hermit_9_world_sight") ? MYSTERY_EYES
                : id.equals("hermit_7_world_soul_attack") ? STUDIED_SPELLS
                : Set.of("fool_9_world_sight", "fool_9_world_exit").contains(id) ? SIGHT
                : Set.of("sun_8_world_sight", "sun_8_world_exit").contains(id) ? SOLAR_EYES
                : id.equals("paragon_7_world_artifact_workshop") ? FORGE
                : Set.of("door_5_world_door_anchor_mark", "door_5_world_door_anchor_next").contains(id)
                ? TRAVELLER : replacement(id);
        // Matches available(): once SANCTITY is acquired, anything resolving to COLUMN is
        // redirected to SANCTITY.
        if (target.equals(COLUMN) && acquired(state, SANCTITY)) target = SANCTITY;
        // If the target is unknown, on another pathway, or above the character's level, the
        // original id is returned. For example, "door_7_world_sight" becomes ASTROLOGY only when
        // acquired(state, ASTROLOGY) holds.
        return acquired(state, target) ? target : id;
    }

    /**
     * The private constructor blocks instantiation, so every entry point is static.
     */
    private RevampModules() {
    }
}
