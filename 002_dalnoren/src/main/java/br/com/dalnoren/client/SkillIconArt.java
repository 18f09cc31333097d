/*
 * Maps skill ids to 9x9 one-color pixel glyphs and draws them as small framed, tinted icons
 * through a caller-supplied rectangle filler. Glyph patterns are parsed into per-row bitmasks when
 * the enum initializes. glyph(id) then picks one by checking a fixed sequence of registries, with
 * the EARLY table of hand-picked assignments consulted first for revamp_ ids and later for other
 * ids. paint combines that glyph with a color from the skill's pathway palette and sends every run
 * of lit pixels to Ink.fill, so this class never touches a renderer itself. hasContract reports
 * whether several of those registries know an id.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SignatureDefinitions;
import br.com.dalnoren.presentation.ProjectileStyles;
import br.com.dalnoren.revamp.RevampModules;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and helpers. The private constructor keeps it from being instantiated,
 * and EARLY is filled once during class initialization.
 */
final class SkillIconArt {

    @FunctionalInterface
    interface Ink {
        void fill(int x1, int y1, int x2, int y2, int color);
    }

    /**
     * Each constant is a 9x9 bitmap written as nine rows of nine characters separated by '/'. A
     * '#' marks a lit pixel and any other character is blank. The leftmost character of a row
     * becomes bit 0.
     */
    enum Glyph {
        EYE("........./...###.../.##...##./#...#...#/#..###..#/#...#...#/.##...##./...###.../........."),
        CRYSTAL("....#..../...###.../..##.##../..#...#../..#...#../...#.#.../....#..../...###.../..#####.."),
        DREAM("...####../..##...../.##....#./.#....###/.#.....#./.##....../..##...../...####../........."),
        COMPASS("...###.../.##...##./.#..#..#./#...#...#/#..###..#/#.#.....#/.#.....#./.##...##./...###..."),
        MAGNIFY("..###..../.#...#.../#.....#../#..#..#../#.....#../.#...#.../..####.../......#../.......##"),
        FLAME(".....#.../....##.../..#.###../.##..##../.##...##./##..#..##/##.###.##/.##.#.##./..#####.."),
        FROST("....#..../.#..#..#./..#.#.#../...###.../#########/...###.../..#.#.#../.#..#..#./....#...."),
        WIND(".#####.../......#../...####../........./########./........#/..######./........./....###.."),
        LIGHTNING(".....##../....##.../...##..../..#####../.....##../....##.../...##..../..##...../.#......."),
        NEEDLE(".......##/......###/.....###./....###../...###.../..###..../.###...../###....../##......."),
        STAR("....#..../....#..../...###.../#########/..#####../...###.../..#.#.#../.#.....#./........."),
        MOON("...####../..##..#../.##....../.#......./.#....#../.##...#../..##..#../...####../........."),
        POISON("..#####../.##...##./.#.#.#.#./.##...##./..#####../...###.../.#..#..#./..#...#../........."),
        BOTTLE("...###.../....#..../...#.#.../..#...#../.#.....#./.#.###.#./.#.###.#./.#.....#./..#####.."),
        BOLT("......###/....####./..####.../######.../.####..../...###.../....###../.....###./......#.."),
        BEAM(".......#./......###/.....###./....###../..####.../.####..../###....../##......./#........"),
        SWORD("......###/.....#.#./....#.#../...#.#.../..#.#..../.#.#...../..#....../##.#...../#........"),
        SHIELD(".#######./.#..#..#./.#..#..#./.#######./.#..#..#./..#.#.#../..#.#.#../...###.../....#...."),
        HALO("..#####../.#.....#./#...#...#/.#.....#./..#####../....#..../..#.#.#../...###.../....#...."),
        HEART(".##...##./####.####/#########/#########/.#######./..#####../...###.../....#..../........."),
        CLEANSE("....#..../...###.../....#..../.#.....#./..#...#../...###.../..#####../...###.../....#...."),
        SPROUT(".###...../#...#..##/.#..#.#.#/..#.#.#../...###.../....#..../....#..../...###.../..#####.."),
        PORTAL("..#####../.##...##./.#.....#./.#..#..#./.#..#..#./.#..#..#./.#.....#./.##...##./..#####.."),
        STEP("......##./.....###./.....###./.##...#../####...../####...../.##....../.#......./........."),
        THREAD("#...#...#/..#.#.#../...###.../....#..../...###.../..#.#.#../.#..#..#./....#..../....#...."),
        PUPPET("#########/....#..../..#.#.#../...###.../....#..../..#####../....#..../...#.#.../..#...#.."),
        MASK(".#######./.#.....#./.#.###.#./.#.....#./..#.#.#../..#...#../...###.../........./........."),
        WOLF("##.....##/###...###/#.#####.#/.#######./..#.#.#../..#...#../...###.../....#..../........."),
        SKULL("..#####../.#######./##.###.##/##.###.##/#########/.##.#.##./..#####../..#.#.#../..#####.."),
        BOOK(".###.###./#...#...#/#.#.#.#.#/#...#...#/#.#.#.#.#/#...#...#/#...#...#/.###.###./....#...."),
        SCROLL(".#######./#.....#.#/.##.#.##./..#...#../..#.#.#../..#...#../..#.#.##./..#.....#/..#######"),
        GEAR("...###.../.#..#..#./..#####../#.#...#.#/###.#.###/#.#...#.#/..#####../.#..#..#./...###..."),
        HAND("....#..../..#.#.#../..#.#.#../..#.#.#.#/.########/#.#######/#.######./.######../..####..."),
        TRAP("#.......#/.#.....#./..#####../...#.#.../..#...#../...#.#.../..#####../.#.....#./#.......#"),
        GRAVITY("....#..../...###.../..#.#.#../....#..../........./#.......#/###...###/..#####../........."),
        SEAL("....#..../..##.##../.#..#..#./.#.#.#.#./#.#...#.#/.#.#.#.#./.#..#..#./..##.##../....#...."),
        CHAIN("..###..../.#...#.../#..#.#.../.#..##.../..##.##../...##..#./...#.#..#/...#...#./....###.."),
        CROWN("#...#...#/#...#...#/##.###.##/.#######./.#######./..#####../..#...#../..#####../........."),
        BLOOD("....#..../...###.../...###.../..#####../..#####../.#######./.##.####./..#####../........."),
        WAVE("..##...##/.#..#.#../#....#.../........./..##...##/.#..#.#../#....#.../........./........."),
        SWAP("......#../.#######./#.....#../........./........./..#.....#/.#######./..#....../........."),
        RETURN("...#...../..#....../.#######./..#.....#/...#....#/........#/....####./........./........."),
        REPAIR("......###/.....##../....#.#.#/...#..##./..#..##../.#..##.../#..##..../.###...../..#......"),
        NOTE("...#####./...#...#./...#...#./...#...#./...#...#./.###.###./####.####/.##...##./.........");

        /**
         * Holds one int per row, top row first. Bit x set means column x is lit, so only the low
         * nine bits are ever used.
         */
        final int[] rows;

        Glyph(String pattern) {
            // split discards trailing empty strings, so a trailing '/' yields no extra blank row.
            // Any pattern that is not exactly nine segments is rejected by the count check.
            String[] lines = pattern.split("/");
            // A malformed pattern throws while the enum initializes. In Java this surfaces as an
            // ExceptionInInitializerError on first use of Glyph, so a bad drawing fails at once
            // instead of rendering garbled.
            if (lines.length != 9) throw new IllegalArgumentException(name());
            rows = new int[9];
            for (int y = 0; y < 9; y++) {
                // Each row must be exactly nine characters wide. The message names the constant
                // and the row index so the bad segment can be found.
                if (lines[y].length() != 9) throw new IllegalArgumentException(name() + ":row:" + y);
                for (int x = 0; x < 9; x++) {
                    // Example: row "..#####.." sets bits 2 through 6, giving 0b1111100 = 124.
                    if (lines[y].charAt(x) == '#') rows[y] |= 1 << x;
                }
            }
        }
    }

    /**
     * Holds hand-assigned glyphs keyed by skill id. It is written only by add from the static
     * block below and only read afterwards. Revamp ids found here win over every other source in
     * glyph. Other ids here are reached only after the revamp module, world ability and signature
     * checks.
     */
    private static final Map<String, Glyph> EARLY = new HashMap<>();

    static {
        // Several glyphs are registered by more than one add call. That is allowed, since only ids
        // must be unique. Grouping and order inside the block carry no meaning, because a repeated
        // id aborts initialization wherever it appears.
        add(Glyph.EYE, "revamp_moon_lua_cheia"); add(Glyph.BLOOD, "revamp_moon_luar");
        add(Glyph.SWORD, "revamp_moon_flash"); add(Glyph.BOTTLE, "revamp_moon_laboratorio");
        add(Glyph.WIND, "revamp_moon_perfumes"); add(Glyph.NEEDLE, "revamp_moon_dose");
        add(Glyph.BLOOD, "revamp_moon_sanguine"); add(Glyph.SWORD, "revamp_moon_garras");
        add(Glyph.CHAIN, "revamp_moon_sombras");
        add(Glyph.CHAIN, "revamp_escuridao_hospedar"); add(Glyph.NOTE, "revamp_escuridao_coro");
        add(Glyph.MASK, "revamp_escuridao_manto");
        add(Glyph.EYE, "revamp_hanged_man_segredo"); add(Glyph.SEAL, "revamp_hanged_man_suplica");
        add(Glyph.NOTE, "revamp_hanged_man_escuta");
        add(Glyph.SHIELD, "revamp_hanged_man_fechar"); add(Glyph.HAND, "revamp_hanged_man_carne");
        add(Glyph.HEART, "revamp_hanged_man_reserva"); add(Glyph.BOLT, "revamp_hanged_man_massa");
        add(Glyph.CHAIN, "revamp_hanged_man_tecido");
        add(Glyph.CHAIN, "revamp_hanged_man_sombra"); add(Glyph.SWORD, "revamp_hanged_man_lamina");
        add(Glyph.MOON, "revamp_hanged_man_penumbra"); add(Glyph.HAND, "revamp_hanged_man_contorno");
        add(Glyph.BOLT, "revamp_error_interceptar"); add(Glyph.STEP, "revamp_error_funcao");
        add(Glyph.HAND, "revamp_error_intencao");
        add(Glyph.DREAM, "revamp_escuridao_pesadelo"); add(Glyph.MASK, "revamp_escuridao_moldar");
        add(Glyph.HAND, "revamp_escuridao_membros");
        add(Glyph.NOTE, "revamp_escuridao_requiem"); add(Glyph.WAVE, "revamp_escuridao_grito");
        add(Glyph.SEAL, "revamp_escuridao_vigilia_ritual");
        add(Glyph.MAGNIFY, "revamp_morte_autopsia"); add(Glyph.HAND, "revamp_morte_auxilio", "revamp_morte_magia");
        add(Glyph.EYE, "revamp_morte_olho");
        add(Glyph.SEAL, "revamp_morte_sepultar"); add(Glyph.NOTE, "revamp_morte_canalizar");
        add(Glyph.CHAIN, "revamp_morte_pacto", "revamp_morte_erguer");
        add(Glyph.NOTE, "revamp_morte_linguagem", "revamp_morte_mensageiro");
        add(Glyph.MAGNIFY, "revamp_morte_orientacao");
        add(Glyph.CHAIN, "revamp_morte_arquivo"); add(Glyph.SEAL, "revamp_morte_portao");
        add(Glyph.SHIELD, "revamp_morte_guarda");
        add(Glyph.MASK, "revamp_demonia_bruxa"); add(Glyph.FLAME, "revamp_demonia_chama");
        add(Glyph.FROST, "revamp_demonia_geada"); add(Glyph.NEEDLE, "revamp_demonia_maldicao");
        add(Glyph.PORTAL, "revamp_demonia_substituto"); add(Glyph.CRYSTAL, "revamp_demonia_espelho");
        add(Glyph.THREAD, "revamp_demonia_fios", "revamp_demonia_cabelos");
        add(Glyph.EYE, "revamp_demonia_encanto"); add(Glyph.SHIELD, "revamp_demonia_casulo");
        add(Glyph.POISON, "revamp_demonia_aflicao");
        add(Glyph.CHAIN, "revamp_tirano_conves");
        add(Glyph.EYE, "revamp_tirano_leitura", "revamp_demonia_desejos");
        add(Glyph.COMPASS, "revamp_tirano_navegacao");
        add(Glyph.STEP, "revamp_demonia_assassino", "revamp_demonia_movimento");
        add(Glyph.SWORD, "revamp_demonia_golpe"); add(Glyph.MASK, "revamp_demonia_sombra");
        add(Glyph.NOTE, "revamp_demonia_instigar"); add(Glyph.WIND, "revamp_tirano_vento", "revamp_tirano_lamina", "revamp_tirano_pressao");
        add(Glyph.WAVE, "revamp_tirano_afinidade", "revamp_tirano_agua");
        add(Glyph.LIGHTNING, "revamp_tirano_relampago", "revamp_tirano_trovao_submerso");
        add(Glyph.NOTE, "revamp_tirano_canto"); add(Glyph.SHIELD, "revamp_tirano_escamas");
        add(Glyph.SWORD, "revamp_gigante_crepusculo_armas", "revamp_gigante_crepusculo_resposta", "revamp_gigante_crepusculo_armamento", "revamp_gigante_crepusculo_riposta");
        add(Glyph.GEAR, "revamp_gigante_crepusculo_manutencao");
        add(Glyph.SHIELD, "revamp_gigante_crepusculo_armadura", "revamp_gigante_crepusculo_protecao");
        add(Glyph.WIND, "revamp_gigante_crepusculo_furacao"); add(Glyph.STEP, "revamp_gigante_crepusculo_interpor");
        add(Glyph.FLAME, "revamp_sacerdote_vermelho_piromancia", "revamp_sacerdote_vermelho_comprimir");
        add(Glyph.SHIELD, "revamp_sacerdote_vermelho_fogo_corpo"); add(Glyph.SEAL, "revamp_sacerdote_vermelho_plano");
        add(Glyph.HAND, "revamp_sacerdote_vermelho_ardil"); add(Glyph.STEP, "revamp_sacerdote_vermelho_corpo_chamas");
        add(Glyph.EYE, "revamp_sacerdote_vermelho_fraqueza"); add(Glyph.SWORD, "revamp_sacerdote_vermelho_ceifar");
        add(Glyph.BEAM, "revamp_sacerdote_vermelho_salva"); add(Glyph.HEART, "revamp_sacerdote_vermelho_ferida");
        add(Glyph.CLEANSE, "revamp_sol_purificacao"); add(Glyph.SWORD, "revamp_sol_bencao");
        add(Glyph.BEAM, "revamp_sol_julgamento", "revamp_sol_santidade"); add(Glyph.SEAL, "revamp_sol_invalidar");
        add(Glyph.HALO, "revamp_sol_halo");
        add(Glyph.MAGNIFY, "revamp_white_tower_deducao", "revamp_white_tower_forense"); add(Glyph.SCROLL, "revamp_white_tower_debate");
        add(Glyph.SHIELD, "revamp_white_tower_tecnica");
        add(Glyph.SCROLL, "revamp_fool_papel"); add(Glyph.WIND, "revamp_fool_ossos");
        add(Glyph.MASK, "revamp_fool_ilusao"); add(Glyph.SHIELD, "revamp_fool_substituto");
        add(Glyph.HEART, "revamp_fool_ferida"); add(Glyph.BOOK, "revamp_door_repertorio", "revamp_white_tower_arquivo"); add(Glyph.EYE, "revamp_white_tower_foco");
        add(Glyph.STAR, "revamp_hermit_constelacao");
        add(Glyph.SEAL, "revamp_hermit_gaiola"); add(Glyph.BEAM, "revamp_hermit_ponte");
        add(Glyph.EYE, "revamp_hermit_olho");
        add(Glyph.WIND, "revamp_fool_ar", "revamp_fool_tubo");
        add(Glyph.FLAME, "revamp_fool_chamas"); add(Glyph.HAND, "revamp_fool_malabarismo");
        add(Glyph.EYE, "revamp_visionary_emocao");
        add(Glyph.COMPASS, "revamp_visionary_aviso"); add(Glyph.CLEANSE, "revamp_visionary_acalmar");
        add(Glyph.HEART, "revamp_visionary_emocional");
        add(Glyph.CROWN, "revamp_visionary_temor"); add(Glyph.THREAD, "revamp_visionary_hipnose");
        add(Glyph.SHIELD, "revamp_visionary_escamas"); add(Glyph.MASK, "revamp_visionary_invisibilidade");
        add(Glyph.SPROUT, "revamp_hermit_familiar"); add(Glyph.SCROLL, "revamp_hermit_inscrever", "revamp_hermit_pergaminho");
        add(Glyph.HAND, "revamp_error_destreza", "revamp_error_furto"); add(Glyph.GEAR, "revamp_error_ferramentas");
        add(Glyph.MASK, "revamp_error_engodo"); add(Glyph.SWORD, "revamp_error_finta");
        add(Glyph.MAGNIFY, "revamp_error_decifrar", "revamp_visionary_observar"); add(Glyph.SCROLL, "revamp_error_cifra");
        add(Glyph.BOOK, "revamp_error_padrao", "revamp_visionary_dossie", "revamp_hermit_marcial");
        add(Glyph.COMPASS, "revamp_visionary_antecipar"); add(Glyph.EYE, "revamp_visionary_presenca");
        add(Glyph.SHIELD, "revamp_hermit_resposta");
        add(Glyph.BOOK, "revamp_door_navegacao", "revamp_hermit_catalogo"); add(Glyph.STAR, "revamp_door_astrologia");
        add(Glyph.LIGHTNING, "revamp_door_truques"); add(Glyph.MASK, "revamp_door_ilusao");
        add(Glyph.EYE, "revamp_hermit_visao");
        add(Glyph.SEAL, "revamp_hermit_ritual"); add(Glyph.FLAME, "revamp_hermit_feiticos");
        add(Glyph.SHIELD, "revamp_hermit_protecao"); add(Glyph.WIND, "revamp_hermit_vento");
        // Ids from here on lack the revamp_ prefix, so glyph skips them in its first check. It
        // returns their entry only if no revamp module, world ability or signature claims the id
        // first.
        add(Glyph.EYE, "fool_9_visao_espiritual", "fool_9_intuicao_espiritual",
                "fool_9_r2_conferencia_de_pressagios", "fool_8_intuicao_de_perigo");
        add(Glyph.CRYSTAL, "fool_9_adivinhacao_ritual", "fool_9_r2_pendulo_de_prospeccao");
        add(Glyph.DREAM, "fool_9_adivinhacao_onirica"); add(Glyph.SKULL, "fool_9_r2_interrogatorio_de_vestigio");
        add(Glyph.SHIELD, "fool_9_r2_selo_contra_assombracao", "fool_8_r2_malabarismo_defensivo", "fool_7_transferencia_de_dano");
        add(Glyph.STEP, "fool_8_equilibrio_e_acrobacia", "fool_8_r2_queda_encenada",
                "fool_8_r2_rolamento_de_escape", "fool_7_amolecimento_osseo");
        add(Glyph.MASK, "fool_8_controle_de_expressao", "fool_7_criacao_de_ilusao");
        add(Glyph.NEEDLE, "fool_8_facas_de_papel"); add(Glyph.HALO, "fool_8_r2_palco_improvisado");
        add(Glyph.FLAME, "fool_7_salto_flamejante", "fool_7_controle_de_chamas");
        add(Glyph.WIND, "fool_7_bala_de_ar", "fool_7_respiracao_por_tubo_de_ar");
        add(Glyph.PUPPET, "fool_7_substituto_de_papel"); add(Glyph.SWORD, "fool_7_armas_de_papel");
        add(Glyph.NOTE, "sun_9_hino_de_coragem", "sun_9_r2_cadencia_de_trabalho",
                "sun_9_r2_verso_de_vigilia", "sun_9_r2_voz_que_reune", "sun_9_r2_ritmo_de_combate",
                "sun_9_r2_cancao_de_repouso", "sun_9_r2_memoria_em_balada",
                "sun_9_r2_refrao_de_resistencia");
        add(Glyph.CLEANSE, "sun_8_purificacao_solar", "sun_8_r2_toque_de_limpeza",
                "sun_7_r2_agua_consagrada", "sun_6_r2_anulacao_de_efeito");
        add(Glyph.HALO, "sun_8_ritual_de_luz", "sun_8_r2_lamparina_consagrada",
                "sun_8_r2_fronteira_de_claridade", "sun_7_consagracao_de_grupo", "sun_7_r2_forja_de_bencao",
                "sun_7_r2_farol_de_expedicao", "sun_7_r2_convocacao_do_amanhecer", "sun_5_halo_de_purificacao",
                "sun_5_r2_consagracao_do_abrigo");
        add(Glyph.FLAME, "sun_8_r2_chama_clara");
        add(Glyph.SHIELD, "sun_8_r2_resistir_ao_horror", "sun_7_r2_juramento_de_protecao",
                "sun_6_r2_garantia_mutua", "sun_5_r2_refugio_da_procissao");
        add(Glyph.HEART, "sun_8_r2_vigor_da_manha", "sun_5_r2_vinculo_de_recuperacao");
        add(Glyph.BEAM, "sun_7_coluna_solar"); add(Glyph.SWORD, "sun_7_r2_corte_purificador");
        add(Glyph.SCROLL, "sun_6_autenticar_poder", "sun_6_contrato_notarial",
                "sun_6_r2_selo_de_testemunho", "sun_6_r2_rescisao_justa");
        add(Glyph.REPAIR, "sun_6_r2_clausula_de_reparacao");
        add(Glyph.LIGHTNING, "sun_6_r2_veredito_de_falsidade", "sun_5_r2_punicao_do_profanador");
        add(Glyph.WAVE, "sun_5_r2_circulo_de_expulsao");
    }

    /**
     * Takes varargs so one glyph can be attached to many ids in a single call. An empty id list
     * does nothing.
     */
    private static void add(Glyph glyph, String... ids) {
        for (String id : ids) {
            // Every call passes an enum constant, so a non-null value from HashMap.put means the
            // id was already registered. Throwing here aborts class initialization, so a loaded
            // class has exactly one hand-picked glyph per id.
            if (EARLY.put(id, glyph) != null) throw new IllegalStateException("duplicate_skill_icon:" + id);
        }
    }

    /**
     * Tries sources in a fixed order and returns from the first one that knows the id. It never
     * returns null, because unknown ids fall through to SEAL. Example: "revamp_moon_luar" is in
     * EARLY and yields BLOOD at the first check. "sun_8_r2_chama_clara" skips that check because
     * of its prefix and reaches FLAME from EARLY only if RevampModules, WorldAbilities and
     * SignatureDefinitions all return null for it. A null id throws NullPointerException at
     * startsWith.
     */
    static Glyph glyph(String id) {
        if (id.startsWith("revamp_") && EARLY.containsKey(id)) return EARLY.get(id);
        // Every id that RevampModules recognizes ends here. The listed ids get specific glyphs and
        // every other module falls to WOLF. Projectile, aura and power definitions are therefore
        // never consulted for a registered revamp module.
        if (RevampModules.get(id) != null) return switch (id) {
            case "revamp_fool_adivinhacao" -> Glyph.CRYSTAL;
            case "revamp_fool_visao", "revamp_sol_olhos", "revamp_morte_visao", "revamp_escuridao_visao", "revamp_escuridao_insone", "revamp_hanged_man_ouvido" -> Glyph.EYE;
            case "revamp_fool_intuicao", "revamp_escuridao_vigia", "revamp_sacerdote_vermelho_rastreio", "revamp_sacerdote_vermelho_cacador" -> Glyph.COMPASS;
            case "revamp_fool_corpo", "revamp_morte_corpo" -> Glyph.MASK;
            case "revamp_fool_acrobacia", "revamp_escuridao_passo", "revamp_tirano_arranco", "revamp_door_salto" -> Glyph.STEP;
            case "revamp_tirano_corpo" -> Glyph.WAVE;
            case "revamp_tirano_furia" -> Glyph.FLAME;
            case "revamp_tirano_quebramar", "revamp_gigante_crepusculo_guarda" -> Glyph.SHIELD;
            case "revamp_gigante_crepusculo_passos" -> Glyph.STEP;
            case "revamp_gigante_crepusculo_guerreiro" -> Glyph.CROWN;
            case "revamp_gigante_crepusculo_golpe" -> Glyph.BOLT;
            case "revamp_gigante_crepusculo_respiracao" -> Glyph.WIND;
            case "revamp_gigante_crepusculo_punhos", "revamp_gigante_crepusculo_agarrar" -> Glyph.HAND;
            case "revamp_fool_persona" -> Glyph.MASK;
            case "revamp_fool_fios" -> Glyph.THREAD;
            case "revamp_error_poder", "revamp_door_mao", "revamp_sacerdote_vermelho_reacao" -> Glyph.HAND;
            case "revamp_justiciar_proibicao" -> Glyph.CHAIN;
            case "revamp_sol_pacto" -> Glyph.SCROLL;
            case "revamp_sol_autenticar" -> Glyph.SEAL;
            case "revamp_door_soleira", "revamp_paragon_forja" -> Glyph.GEAR;
            case "revamp_door_registrar", "revamp_door_reproduzir" -> Glyph.BOOK;
            case "revamp_door_resgate", "revamp_door_viagem", "revamp_door_passagem", "revamp_door_companhia" -> Glyph.PORTAL;
            case "revamp_sacerdote_vermelho_armadilha" -> Glyph.GEAR;
            case "revamp_sacerdote_vermelho_tiro" -> Glyph.BOLT;
            case "revamp_sacerdote_vermelho_provocar", "revamp_escuridao_poesia" -> Glyph.SEAL;
            case "revamp_fool_ritual" -> Glyph.SEAL;
            case "revamp_sol_balada", "revamp_sol_hino" -> Glyph.NOTE;
            case "revamp_sol_fulgor" -> Glyph.BEAM;
            case "revamp_sol_consagrar" -> Glyph.BOTTLE;
            case "revamp_sol_constituicao" -> Glyph.HEART;
            default -> Glyph.WOLF;
        };
        // World abilities are matched by their action string rather than by id. An action not
        // listed draws GEAR.
        WorldAbilities.Entry world = WorldAbilities.get(id);
        if (world != null) return switch (world.action()) {
            case "sight", "nightvision" -> Glyph.EYE;
            case "inspect" -> Glyph.MAGNIFY;
            case "soul_attack" -> Glyph.SKULL;
            case "possess" -> Glyph.PUPPET;
            case "exit", "end_werewolf", "end_frenzy" -> Glyph.RETURN;
            case "immerse", "spirit_world" -> Glyph.PORTAL;
            case "rest" -> Glyph.DREAM;
            case "vigor" -> Glyph.STEP;
            case "wolf_defend", "wolf_attack" -> Glyph.WOLF;
            case "scribe_next", "scribe_discard" -> Glyph.BOOK;
            case "door_anchor_mark", "door_anchor_next" -> Glyph.COMPASS;
            default -> Glyph.GEAR;
        };
        SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
        // This switch has no default, so the compiler requires it to name every art constant.
        // TERROR and SOUL both draw SKULL.
        if (signature != null) return switch (signature.art()) {
            case BATS -> Glyph.WOLF;
            case TETHER -> Glyph.THREAD;
            case DELEGATE -> Glyph.PUPPET;
            case TERROR -> Glyph.SKULL;
            case SOUL -> Glyph.SKULL;
            case FLANK -> Glyph.STEP;
            case DREAM -> Glyph.DREAM;
            case ARCHIVE -> Glyph.BOOK;
            case CATALYSIS, SEED -> Glyph.SPROUT;
            case REBOUND -> Glyph.SWAP;
            case SUNBEAM -> Glyph.BEAM;
            case THUNDER -> Glyph.LIGHTNING;
            case LANCE -> Glyph.NEEDLE;
            case CONTAGION -> Glyph.POISON;
            case EYE -> Glyph.EYE;
            case VOLLEY -> Glyph.STAR;
            case INTERPOSE -> Glyph.SHIELD;
            case GRAVITY -> Glyph.GRAVITY;
            case DISORDER -> Glyph.CROWN;
            case SYNTHESIS -> Glyph.BOTTLE;
            case INTENTION -> Glyph.HAND;
        };
        // A second EARLY lookup. It serves ids without the revamp_ prefix that no earlier source
        // matched. A revamp_ id arriving here was already absent at the first check, so it misses
        // again.
        Glyph early = EARLY.get(id);
        if (early != null) return early;
        // Divination membership is checked before projectile styles, auras and power definitions.
        // An id in that set draws CRYSTAL whatever those would say.
        if (OccultPolicy.DIVINATION.contains(id)) return Glyph.CRYSTAL;
        // Like the signature switch, this one covers every projectile kind without a default.
        // STONE maps to BOLT rather than to a glyph of its own.
        ProjectileStyles.Kind bolt = ProjectileStyles.all().get(id);
        if (bolt != null) return switch (bolt) {
            case BOTTLE -> Glyph.BOTTLE;
            case EMBER -> Glyph.FLAME;
            case FROST -> Glyph.FROST;
            case WIND -> Glyph.WIND;
            case LIGHTNING -> Glyph.LIGHTNING;
            case STONE -> Glyph.BOLT;
            case NEEDLE -> Glyph.NEEDLE;
            case TOXIN -> Glyph.POISON;
            case SPIRIT -> Glyph.SKULL;
            case STAR -> Glyph.STAR;
            case MOON -> Glyph.MOON;
            case RUNE -> Glyph.SCROLL;
        };
        AuraDefinitions.Aura aura = AuraDefinitions.get(id);
        // Healing takes precedence over cleansing. An aura with healing 2 and cleanse true draws
        // HEART, one with healing 0 and cleanse true draws CLEANSE, and one with neither draws
        // HALO.
        if (aura != null) return aura.healing() > 0 ? Glyph.HEART : aura.cleanse() ? Glyph.CLEANSE : Glyph.HALO;
        PowerDefinitions.Definition definition = PowerDefinitions.get(id);
        // SEAL is the last resort for ids unknown to every source. It is also the glyph for self
        // effects and special operations that match nothing below.
        if (definition == null) return Glyph.SEAL;
        // The mechanic switch has no default either, so the compiler requires every mechanic
        // constant to be covered. Several mechanics deliberately share a glyph.
        return switch (definition.mechanic()) {
            case PROJECTILE -> Glyph.BOLT;
            case EXPLOSIVE_PROJECTILE, CONE -> Glyph.FLAME;
            case CHAIN -> Glyph.LIGHTNING;
            case BEAM -> Glyph.BEAM;
            case MELEE, BATTLE_STANCE -> Glyph.SWORD;
            case CONTROL, MOB_COMMAND -> Glyph.PUPPET;
            case AREA_CONTROL -> Glyph.CHAIN;
            case HEAL_OVER_TIME, TREAT, GROUP_HEAL, VIGOR -> Glyph.HEART;
            case CLEANSE -> Glyph.CLEANSE;
            case GUARD, REPEL_SHOTS -> Glyph.SHIELD;
            case DASH -> Glyph.STEP;
            case OBSERVE, OBSERVE_OR_BLOCK -> Glyph.EYE;
            case SURVEY, MARK -> Glyph.COMPASS;
            case DIAGNOSE, SUPPORT_SCAN -> Glyph.MAGNIFY;
            case PHASE -> Glyph.PORTAL;
            case MOVE_ANCHOR -> Glyph.COMPASS;
            case ITEM_SCAN -> Glyph.COMPASS;
            case STEAL_EFFECT -> Glyph.HAND;
            case COPY_EFFECT -> Glyph.BOOK;
            case REPAIR -> Glyph.REPAIR;
            case REPLAY_EFFECT -> Glyph.BOOK;
            case BLOCK_SCAN -> Glyph.COMPASS;
            case BLOCK_USE -> Glyph.GEAR;
            case GROW, HARVEST -> Glyph.SPROUT;
            case DRAIN -> Glyph.BLOOD;
            case FOCUS_ITEM -> Glyph.SCROLL;
            case DECOY -> Glyph.MASK;
            case SUMMON -> Glyph.WOLF;
            case TRAP -> Glyph.TRAP;
            case ZONE, GROUP_EFFECT -> Glyph.HALO;
            case COLLECT -> Glyph.HAND;
            case DISARM -> Glyph.HAND;
            // Effects are scanned in two passes, invisibility first. A power granting both
            // invisibility and night vision therefore draws MASK.
            case SELF_EFFECT -> definition.effects().stream().anyMatch(e -> e.id().equals("invisibility")) ? Glyph.MASK : definition.effects().stream().anyMatch(e -> e.id().equals("night_vision")) ? Glyph.EYE : Glyph.SEAL;
            // Special powers are told apart by their operation string. Unlisted operations fall
            // back to SEAL.
            case SPECIAL -> switch (definition.operation()) {
                case "corpse", "spirit" -> Glyph.SKULL;
                case "door", "phase" -> Glyph.PORTAL;
                case "beast" -> Glyph.WOLF;
                case "machine" -> Glyph.GEAR;
                case "disguise" -> Glyph.MASK;
                case "fortune", "fortune_release" -> Glyph.STAR;
                case "replay", "copy" -> Glyph.BOOK;
                default -> Glyph.SEAL;
            };
        };
    }

    /**
     * Returns true when any of six sources knows the id. Unlike glyph, it does not consult
     * ProjectileStyles or AuraDefinitions, so an id known only to those returns false even though
     * glyph gives it a specific glyph. Because glyph never reports failure, this is the only
     * method here that separates a known id from the SEAL fallback.
     */
    static boolean hasContract(String id) {
        return RevampModules.get(id) != null || EARLY.containsKey(id) || WorldAbilities.get(id) != null
                || PowerDefinitions.get(id) != null || SignatureDefinitions.get(id) != null
                || OccultPolicy.DIVINATION.contains(id);
    }

    /**
     * Forces the top byte to 0xff and keeps the palette value's lower 24 bits. Example: a palette
     * value of 0x00336699 gives 0xff336699. paint later swaps that top byte for 0xc0 on the top
     * bar.
     */
    static int tint(String id) { return 0xff000000 | SkillPalette.color(AbilityLibrary.pathwayId(id)); }

    /**
     * Resolves the glyph and tint afresh on every call. Nothing is cached, so each paint repeats
     * the whole lookup chain in glyph.
     */
    static void paint(String id, int x, int y, Ink ink) { paint(glyph(id), tint(id), x, y, ink); }

    /**
     * Draws within the 14x14 square from (x+1, y+1) to (x+15, y+15) exclusive, leaving a one-pixel
     * margin in a 16x16 cell. Calls go out in painting order: background, frame accents, shadow,
     * glyph, then the bottom mark. An Ink that draws in call order lets each layer cover the one
     * before.
     */
    static void paint(Glyph glyph, int tint, int x, int y, Ink ink) {
        // Fills the whole square with a fixed background color before anything else.
        ink.fill(x + 1, y + 1, x + 15, y + 15, 0xd00b0e17);
        // Draws a top bar one pixel high from x+2 to x+13. It uses the tint's lower 24 bits with
        // the top byte set to 0xc0.
        ink.fill(x + 2, y + 1, x + 14, y + 2, 0xc0000000 | (tint & 0xffffff));
        // Draws two tinted strokes, three pixels tall, at opposite corners: column x+1 on rows y+2
        // to y+4, and column x+14 on rows y+11 to y+13.
        ink.fill(x + 1, y + 2, x + 2, y + 5, tint); ink.fill(x + 14, y + 11, x + 15, y + 14, tint);
        // dark copy one pixel down-right acts as a drop shadow under the tinted glyph
        mask(glyph, x + 4, y + 4, 0xff020206, ink); mask(glyph, x + 3, y + 3, tint, ink);
        // Draws a two-pixel tinted mark at columns x+7 and x+8 on the panel's bottom row, y+14.
        ink.fill(x + 7, y + 14, x + 9, y + 15, tint);
    }

    /**
     * Draws one glyph at the given origin in a single color. It issues one fill per horizontal run
     * of lit pixels instead of one per pixel.
     */
    private static void mask(Glyph glyph, int x, int y, int color, Ink ink) {
        // bits is reloaded from the glyph row in the inner loop's initializer. Only set bits enter
        // the body.
        for (int row = 0; row < 9; row++) for (int col = 0, bits = glyph.rows[row]; col < 9; col++) if ((bits & (1 << col)) != 0) {
            // Advances col to the first unlit column after the run, or to 9, so col doubles as the
            // exclusive end. The for loop's col++ then skips that unlit column, which could not
            // start a run anyway.
            int start = col; while (col < 9 && (bits & (1 << col)) != 0) col++;
            // Example: bits 124 (columns 2 to 6) at origin x produce one fill from x+2 to x+7, one
            // pixel tall, instead of five single-pixel fills.
            ink.fill(x + start, y + row, x + col, y + row + 1, color);
        }
    }

    private SkillIconArt() {}
}
