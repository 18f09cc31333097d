/*
 * Maps skill ids to 9x9 one-bit glyphs and draws them as small framed icons, tinted by pathway,
 * through a rectangle-filling callback that the caller supplies. glyph resolves an id by trying
 * sources in a fixed priority order and returns at the first match: six pinned ids, an explicit id
 * table, revamp modules, world abilities, signatures, divination, projectile styles, auras and
 * power definitions, with SEAL as the last resort. The explicit table is filled once in a static
 * initializer, and only add writes to it. paint pairs the resolved glyph with the tint, and mask
 * splits each glyph row into horizontal runs so that each run takes one fill call.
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
 * 9x9 skill glyphs stored here as pure data, one bit per pixel.  The renderer
 * paints one exact-size pixel per bit, so no bitmap texture resource is required.
 */
final class SkillIconArt {
    /**
     * Receives every rectangle this class draws, and a lambda can supply it since it has a single
     * abstract method. mask passes an end coordinate one past the last covered pixel (row to row +
     * 1), so the corner pairs are used as half-open bounds.
     */
    @FunctionalInterface interface Ink { void fill(int x1, int y1, int x2, int y2, int color); }

    /**
     * Each constant parses its pattern once, when the enum class initializes, into nine row
     * bitmasks. A malformed pattern throws inside that initialization, so the enum fails to load
     * instead of drawing a wrong shape.
     */
    enum Glyph {
        /**
         * Each pattern is nine rows separated by '/', and each row is exactly nine characters. '#'
         * marks a set pixel and any other character a clear one, and the leftmost character is
         * column 0.
         */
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
         * Holds one int per row, top to bottom. Bit x holds column x, so only the low nine bits
         * are ever set, and mask reads them in this layout.
         */
        final int[] rows;

        Glyph(String pattern) {
            String[] lines = pattern.split("/");
            // Exactly nine rows are required, and the exception names the constant so the bad
            // pattern can be found.
            if (lines.length != 9) throw new IllegalArgumentException(name());
            rows = new int[9];
            for (int y = 0; y < 9; y++) {
                // Each row must be nine characters long, and the message names the row, for
                // example "FLAME:row:3".
                if (lines[y].length() != 9) throw new IllegalArgumentException(name() + ":row:" + y);
                // Sets bit x for each '#' at column x. For example, "...###..." sets bits 3, 4 and
                // 5, which gives 8 + 16 + 32 = 56.
                for (int x = 0; x < 9; x++) if (lines[y].charAt(x) == '#') rows[y] |= 1 << x;
            }
        }
    }

    /**
     * This table is filled only by add in the static block below. The declaration must stay above
     * that block: static initializers run in textual order, and add would otherwise find the map
     * still null.
     */
    private static final Map<String, Glyph> EARLY = new HashMap<>();
    static {
        // An id may appear only once in the whole block, because add rejects repeats. One glyph
        // may serve many ids, through several add calls or through one call with several ids.
        add(Glyph.PUPPET,"fool_4_marionette_theatre");add(Glyph.THREAD,"fool_4_spirit_worms");add(Glyph.SWAP,"fool_4_marionette_interchange");
        add(Glyph.WIND,"air_cannon");add(Glyph.STEP,"flame_jump");add(Glyph.MASK,"illusion");add(Glyph.SCROLL,"paper_substitute");add(Glyph.FLAME,"flame_manipulation");
        add(Glyph.SPROUT,"revamp_mother_cultivo");add(Glyph.SHIELD,"revamp_mother_vigor");add(Glyph.WIND,"revamp_mother_clima");add(Glyph.MAGNIFY,"revamp_mother_clinica");add(Glyph.HEART,"revamp_mother_tratamento");add(Glyph.CLEANSE,"revamp_mother_socorro");add(Glyph.SPROUT,"revamp_mother_catalise");add(Glyph.TRAP,"revamp_mother_jardim");add(Glyph.BOOK,"revamp_mother_estudo");add(Glyph.MASK,"revamp_mother_adaptacao");add(Glyph.POISON,"revamp_mother_toxina");add(Glyph.STEP,"revamp_mother_terra");add(Glyph.SPROUT,"revamp_mother_habitat");add(Glyph.SHIELD,"revamp_mother_carvalho");
        add(Glyph.BOOK,"revamp_paragon_memoria");add(Glyph.REPAIR,"revamp_paragon_oficio");add(Glyph.SWORD,"revamp_paragon_instrumento");add(Glyph.MAGNIFY,"revamp_paragon_arqueologia");add(Glyph.CHAIN,"revamp_paragon_expedicao");add(Glyph.SEAL,"revamp_paragon_isolamento");add(Glyph.EYE,"revamp_paragon_avaliacao");add(Glyph.HAND,"revamp_paragon_manuseio");add(Glyph.GEAR,"revamp_paragon_intervencao");add(Glyph.BOLT,"revamp_paragon_dispositivos");add(Glyph.GEAR,"revamp_paragon_circuitos");add(Glyph.CRYSTAL,"revamp_paragon_astronomia");add(Glyph.STAR,"revamp_paragon_estrelas");add(Glyph.GRAVITY,"revamp_paragon_gravidade");
        add(Glyph.EYE,"revamp_abyss_instinto");add(Glyph.SWORD,"revamp_abyss_repertorio");add(Glyph.STEP,"revamp_abyss_infiltracao");add(Glyph.SHIELD,"revamp_abyss_sangue_frio");add(Glyph.FLAME,"revamp_abyss_atributos");add(Glyph.MAGNIFY,"revamp_abyss_padrao");add(Glyph.COMPASS,"revamp_abyss_ritual");add(Glyph.MASK,"revamp_abyss_forma");add(Glyph.EYE,"revamp_abyss_malicia");add(Glyph.SCROLL,"revamp_abyss_linguagem");add(Glyph.FLAME,"revamp_abyss_chama");add(Glyph.HEART,"revamp_abyss_emocao");add(Glyph.POISON,"revamp_abyss_semente");add(Glyph.BLOOD,"revamp_abyss_linhagem");
        add(Glyph.EYE,"revamp_chained_sentidos");add(Glyph.CHAIN,"revamp_chained_ferramentas");add(Glyph.SEAL,"revamp_chained_temperanca");add(Glyph.SWORD,"revamp_chained_frenesi");add(Glyph.CRYSTAL,"revamp_chained_ancora");add(Glyph.WOLF,"revamp_chained_lupina");add(Glyph.POISON,"revamp_chained_veneno");add(Glyph.HEART,"revamp_chained_regeneracao");add(Glyph.SKULL,"revamp_chained_cadaver");add(Glyph.FROST,"revamp_chained_geada");add(Glyph.PUPPET,"revamp_chained_servos");add(Glyph.MASK,"revamp_chained_espectral");add(Glyph.SWAP,"revamp_chained_reflexos");add(Glyph.HAND,"revamp_chained_possessao");add(Glyph.BEAM,"revamp_chained_lamento");
        add(Glyph.PUPPET,"revamp_fool_marionete");add(Glyph.DREAM,"revamp_error_sonho");add(Glyph.BOOK,"revamp_error_conhecimento");add(Glyph.PORTAL,"revamp_door_carga");add(Glyph.DREAM,"revamp_visionary_sonho");add(Glyph.MASK,"revamp_visionary_alterar");add(Glyph.PORTAL,"revamp_visionary_travessia");add(Glyph.RETURN,"revamp_visionary_despertar");
        add(Glyph.SEAL,"revamp_white_tower_rituais");add(Glyph.BOOK,"revamp_white_tower_ensinar");add(Glyph.BOLT,"revamp_white_tower_sintese");add(Glyph.SHIELD,"revamp_white_tower_contrafeitico");add(Glyph.SCROLL,"revamp_white_tower_preparo");
        add(Glyph.EYE,"revamp_moon_lua_cheia");add(Glyph.BLOOD,"revamp_moon_luar");add(Glyph.SWORD,"revamp_moon_flash");add(Glyph.BOTTLE,"revamp_moon_laboratorio");add(Glyph.WIND,"revamp_moon_perfumes");add(Glyph.NEEDLE,"revamp_moon_dose");add(Glyph.BLOOD,"revamp_moon_sanguine");add(Glyph.SWORD,"revamp_moon_garras");add(Glyph.CHAIN,"revamp_moon_sombras");
        add(Glyph.CHAIN,"revamp_escuridao_hospedar");add(Glyph.NOTE,"revamp_escuridao_coro");add(Glyph.MASK,"revamp_escuridao_manto");
        add(Glyph.EYE,"revamp_hanged_man_segredo");add(Glyph.SEAL,"revamp_hanged_man_suplica");add(Glyph.NOTE,"revamp_hanged_man_escuta");add(Glyph.SHIELD,"revamp_hanged_man_fechar");add(Glyph.HAND,"revamp_hanged_man_carne");add(Glyph.HEART,"revamp_hanged_man_reserva");add(Glyph.BOLT,"revamp_hanged_man_massa");add(Glyph.CHAIN,"revamp_hanged_man_tecido");add(Glyph.CHAIN,"revamp_hanged_man_sombra");add(Glyph.SWORD,"revamp_hanged_man_lamina");add(Glyph.MOON,"revamp_hanged_man_penumbra");add(Glyph.HAND,"revamp_hanged_man_contorno");
        add(Glyph.BOLT,"revamp_error_interceptar");add(Glyph.STEP,"revamp_error_funcao");add(Glyph.HAND,"revamp_error_intencao");add(Glyph.DREAM,"revamp_escuridao_pesadelo");add(Glyph.MASK,"revamp_escuridao_moldar");add(Glyph.HAND,"revamp_escuridao_membros");add(Glyph.NOTE,"revamp_escuridao_requiem");add(Glyph.WAVE,"revamp_escuridao_grito");add(Glyph.SEAL,"revamp_escuridao_vigilia_ritual");
        // From here on, some calls pass several ids at once. Each id is mapped to the same glyph
        // and checked for duplicates on its own.
        add(Glyph.MAGNIFY,"revamp_morte_autopsia");add(Glyph.HAND,"revamp_morte_auxilio","revamp_morte_magia");add(Glyph.EYE,"revamp_morte_olho");add(Glyph.SEAL,"revamp_morte_sepultar");add(Glyph.NOTE,"revamp_morte_canalizar");add(Glyph.CHAIN,"revamp_morte_pacto","revamp_morte_erguer");add(Glyph.NOTE,"revamp_morte_linguagem","revamp_morte_mensageiro");add(Glyph.MAGNIFY,"revamp_morte_orientacao");add(Glyph.CHAIN,"revamp_morte_arquivo");add(Glyph.SEAL,"revamp_morte_portao");add(Glyph.SHIELD,"revamp_morte_guarda");
        add(Glyph.MASK,"revamp_demonia_bruxa");add(Glyph.FLAME,"revamp_demonia_chama");add(Glyph.FROST,"revamp_demonia_geada");add(Glyph.NEEDLE,"revamp_demonia_maldicao");add(Glyph.PORTAL,"revamp_demonia_substituto");add(Glyph.CRYSTAL,"revamp_demonia_espelho");add(Glyph.THREAD,"revamp_demonia_fios","revamp_demonia_cabelos");add(Glyph.EYE,"revamp_demonia_encanto");add(Glyph.SHIELD,"revamp_demonia_casulo");add(Glyph.POISON,"revamp_demonia_aflicao");add(Glyph.CHAIN,"revamp_tirano_conves");add(Glyph.EYE,"revamp_tirano_leitura","revamp_demonia_desejos");add(Glyph.COMPASS,"revamp_tirano_navegacao");add(Glyph.STEP,"revamp_demonia_assassino","revamp_demonia_movimento");add(Glyph.SWORD,"revamp_demonia_golpe");add(Glyph.MASK,"revamp_demonia_sombra");add(Glyph.NOTE,"revamp_demonia_instigar");add(Glyph.WIND,"revamp_tirano_vento","revamp_tirano_lamina","revamp_tirano_pressao");add(Glyph.WAVE,"revamp_tirano_afinidade","revamp_tirano_agua");add(Glyph.LIGHTNING,"revamp_tirano_relampago","revamp_tirano_trovao_submerso");add(Glyph.NOTE,"revamp_tirano_canto");add(Glyph.SHIELD,"revamp_tirano_escamas");
        add(Glyph.SWORD,"revamp_gigante_crepusculo_armas","revamp_gigante_crepusculo_resposta","revamp_gigante_crepusculo_armamento","revamp_gigante_crepusculo_riposta");add(Glyph.GEAR,"revamp_gigante_crepusculo_manutencao");add(Glyph.SHIELD,"revamp_gigante_crepusculo_armadura","revamp_gigante_crepusculo_protecao");add(Glyph.WIND,"revamp_gigante_crepusculo_furacao");add(Glyph.STEP,"revamp_gigante_crepusculo_interpor");
        add(Glyph.FLAME,"revamp_sacerdote_vermelho_piromancia","revamp_sacerdote_vermelho_comprimir");add(Glyph.SHIELD,"revamp_sacerdote_vermelho_fogo_corpo");add(Glyph.SEAL,"revamp_sacerdote_vermelho_plano");add(Glyph.HAND,"revamp_sacerdote_vermelho_ardil");add(Glyph.STEP,"revamp_sacerdote_vermelho_corpo_chamas");add(Glyph.EYE,"revamp_sacerdote_vermelho_fraqueza");add(Glyph.SWORD,"revamp_sacerdote_vermelho_ceifar");add(Glyph.BEAM,"revamp_sacerdote_vermelho_salva");add(Glyph.HEART,"revamp_sacerdote_vermelho_ferida");
        add(Glyph.CLEANSE,"revamp_sol_purificacao");add(Glyph.SWORD,"revamp_sol_bencao");add(Glyph.BEAM,"revamp_sol_julgamento","revamp_sol_santidade");add(Glyph.SEAL,"revamp_sol_invalidar");add(Glyph.HALO,"revamp_sol_halo");
        add(Glyph.MAGNIFY,"revamp_white_tower_deducao","revamp_white_tower_forense");add(Glyph.SCROLL,"revamp_white_tower_debate");add(Glyph.SHIELD,"revamp_white_tower_tecnica");
        add(Glyph.SCROLL,"revamp_fool_papel");add(Glyph.WIND,"revamp_fool_ossos");add(Glyph.MASK,"revamp_fool_ilusao");add(Glyph.SHIELD,"revamp_fool_substituto");add(Glyph.HEART,"revamp_fool_ferida");add(Glyph.BOOK,"revamp_door_repertorio","revamp_white_tower_arquivo");add(Glyph.EYE,"revamp_white_tower_foco");add(Glyph.STAR,"revamp_hermit_constelacao");add(Glyph.SEAL,"revamp_hermit_gaiola");add(Glyph.BEAM,"revamp_hermit_ponte");add(Glyph.EYE,"revamp_hermit_olho");add(Glyph.WIND,"revamp_fool_ar","revamp_fool_tubo");add(Glyph.FLAME,"revamp_fool_chamas");add(Glyph.HAND,"revamp_fool_malabarismo");
        add(Glyph.EYE,"revamp_visionary_emocao");add(Glyph.COMPASS,"revamp_visionary_aviso");add(Glyph.CLEANSE,"revamp_visionary_acalmar");add(Glyph.HEART,"revamp_visionary_emocional");add(Glyph.CROWN,"revamp_visionary_temor");add(Glyph.THREAD,"revamp_visionary_hipnose");add(Glyph.SHIELD,"revamp_visionary_escamas");add(Glyph.MASK,"revamp_visionary_invisibilidade");add(Glyph.SPROUT,"revamp_hermit_familiar");add(Glyph.SCROLL,"revamp_hermit_inscrever","revamp_hermit_pergaminho");add(Glyph.HAND,"revamp_error_destreza","revamp_error_furto");add(Glyph.GEAR,"revamp_error_ferramentas");add(Glyph.MASK,"revamp_error_engodo");add(Glyph.SWORD,"revamp_error_finta");add(Glyph.MAGNIFY,"revamp_error_decifrar","revamp_visionary_observar");add(Glyph.SCROLL,"revamp_error_cifra");add(Glyph.BOOK,"revamp_error_padrao","revamp_visionary_dossie","revamp_hermit_marcial");add(Glyph.COMPASS,"revamp_visionary_antecipar");add(Glyph.EYE,"revamp_visionary_presenca");add(Glyph.SHIELD,"revamp_hermit_resposta");add(Glyph.BOOK,"revamp_door_navegacao","revamp_hermit_catalogo");add(Glyph.STAR,"revamp_door_astrologia");add(Glyph.LIGHTNING,"revamp_door_truques");add(Glyph.MASK,"revamp_door_ilusao");add(Glyph.EYE,"revamp_hermit_visao");add(Glyph.SEAL,"revamp_hermit_ritual");add(Glyph.FLAME,"revamp_hermit_feiticos");add(Glyph.SHIELD,"revamp_hermit_protecao");add(Glyph.WIND,"revamp_hermit_vento");
        // These fool_ and sun_ ids lack the "revamp_" prefix, so glyph reads them only at its
        // later general table lookup. By then the revamp module, world ability and signature
        // sources have already had the chance to claim the id.
        add(Glyph.EYE,"fool_9_visao_espiritual","fool_9_intuicao_espiritual","fool_9_r2_conferencia_de_pressagios","fool_8_intuicao_de_perigo");add(Glyph.CRYSTAL,"fool_9_adivinhacao_ritual","fool_9_r2_pendulo_de_prospeccao");add(Glyph.DREAM,"fool_9_adivinhacao_onirica");add(Glyph.SKULL,"fool_9_r2_interrogatorio_de_vestigio");add(Glyph.SHIELD,"fool_9_r2_selo_contra_assombracao","fool_8_r2_malabarismo_defensivo","fool_7_transferencia_de_dano");add(Glyph.STEP,"fool_8_equilibrio_e_acrobacia","fool_8_r2_queda_encenada","fool_8_r2_rolamento_de_escape","fool_7_amolecimento_osseo");add(Glyph.MASK,"fool_8_controle_de_expressao","fool_7_criacao_de_ilusao");add(Glyph.NEEDLE,"fool_8_facas_de_papel");add(Glyph.HALO,"fool_8_r2_palco_improvisado");add(Glyph.FLAME,"fool_7_salto_flamejante","fool_7_controle_de_chamas");add(Glyph.WIND,"fool_7_bala_de_ar","fool_7_respiracao_por_tubo_de_ar");add(Glyph.PUPPET,"fool_7_substituto_de_papel");add(Glyph.SWORD,"fool_7_armas_de_papel");
        add(Glyph.NOTE,"sun_9_hino_de_coragem","sun_9_r2_cadencia_de_trabalho","sun_9_r2_verso_de_vigilia","sun_9_r2_voz_que_reune","sun_9_r2_ritmo_de_combate","sun_9_r2_cancao_de_repouso","sun_9_r2_memoria_em_balada","sun_9_r2_refrao_de_resistencia");add(Glyph.CLEANSE,"sun_8_purificacao_solar","sun_8_r2_toque_de_limpeza","sun_7_r2_agua_consagrada","sun_6_r2_anulacao_de_efeito");add(Glyph.HALO,"sun_8_ritual_de_luz","sun_8_r2_lamparina_consagrada","sun_8_r2_fronteira_de_claridade","sun_7_consagracao_de_grupo","sun_7_r2_forja_de_bencao","sun_7_r2_farol_de_expedicao","sun_7_r2_convocacao_do_amanhecer","sun_5_halo_de_purificacao","sun_5_r2_consagracao_do_abrigo");add(Glyph.FLAME,"sun_8_r2_chama_clara");add(Glyph.SHIELD,"sun_8_r2_resistir_ao_horror","sun_7_r2_juramento_de_protecao","sun_6_r2_garantia_mutua","sun_5_r2_refugio_da_procissao");add(Glyph.HEART,"sun_8_r2_vigor_da_manha","sun_5_r2_vinculo_de_recuperacao");add(Glyph.BEAM,"sun_7_coluna_solar");add(Glyph.SWORD,"sun_7_r2_corte_purificador");add(Glyph.SCROLL,"sun_6_autenticar_poder","sun_6_contrato_notarial","sun_6_r2_selo_de_testemunho","sun_6_r2_rescisao_justa");add(Glyph.REPAIR,"sun_6_r2_clausula_de_reparacao");add(Glyph.LIGHTNING,"sun_6_r2_veredito_de_falsidade","sun_5_r2_punicao_do_profanador");add(Glyph.WAVE,"sun_5_r2_circulo_de_expulsao");
        add(Glyph.MAGNIFY,"revamp_black_emperor_brecha");add(Glyph.SEAL,"revamp_black_emperor_persuasao");add(Glyph.SWORD,"revamp_black_emperor_brutalidade");add(Glyph.SEAL,"revamp_black_emperor_corpo");add(Glyph.SEAL,"revamp_black_emperor_demolicao");add(Glyph.SEAL,"revamp_black_emperor_suborno");add(Glyph.SEAL,"revamp_black_emperor_vantagem");add(Glyph.SEAL,"revamp_black_emperor_corrosao");add(Glyph.STEP,"revamp_black_emperor_atalho");add(Glyph.SEAL,"revamp_black_emperor_desordem");add(Glyph.SEAL,"revamp_black_emperor_explorar");add(Glyph.SWORD,"revamp_black_emperor_inversao");
        add(Glyph.SEAL,"revamp_justiciar_presenca");add(Glyph.MAGNIFY,"revamp_justiciar_procedimento");add(Glyph.SEAL,"revamp_justiciar_disciplina");add(Glyph.COMPASS,"revamp_justiciar_rastro");add(Glyph.SWORD,"revamp_justiciar_captura");add(Glyph.COMPASS,"revamp_justiciar_territorio");add(Glyph.MAGNIFY,"revamp_justiciar_interrogacao");add(Glyph.BOLT,"revamp_justiciar_perfuracao");add(Glyph.SEAL,"revamp_justiciar_firmeza");add(Glyph.SEAL,"revamp_justiciar_sentenca");add(Glyph.SWORD,"revamp_justiciar_punicao");add(Glyph.SEAL,"revamp_justiciar_custodia");add(Glyph.SEAL,"revamp_justiciar_tregua");
        add(Glyph.COMPASS,"revamp_wheel_pressagios");add(Glyph.MAGNIFY,"revamp_wheel_leitura");add(Glyph.BOLT,"revamp_wheel_calculo");add(Glyph.STEP,"revamp_wheel_resposta");add(Glyph.CRYSTAL,"revamp_wheel_divinacao");add(Glyph.SWORD,"revamp_wheel_aproveitar");add(Glyph.COMPASS,"revamp_wheel_alerta");add(Glyph.WIND,"revamp_wheel_tempestade");add(Glyph.SEAL,"revamp_wheel_reserva");
    }

    /**
     * Registers each id with the given glyph. Map.put returns the previous value, so a non-null
     * result means the id was already listed. The IllegalStateException then aborts class
     * initialization, so a duplicated id is caught the first time the class loads rather than
     * silently keeping the later glyph.
     */
    private static void add(Glyph g, String... ids) {
        for (String id : ids) if (EARLY.put(id, g) != null) throw new IllegalStateException("duplicate_skill_icon:" + id);
    }

    /**
     * Returns at the first source that knows the id, so the order settles conflicts. For example,
     * an id without the "revamp_" prefix that is in both the explicit table and WorldAbilities
     * gets the world-ability glyph. It never returns null and ends at SEAL. A null id passes the
     * six literal equality checks and then throws NullPointerException at startsWith.
     */
    static Glyph glyph(String id) {
        // These six ids are decided before any table lookup, so no registry entry can change their
        // glyph.
        if ("red_priest_4_galvanization".equals(id)) return Glyph.SHIELD;
        if ("red_priest_4_absolute_armament".equals(id)) return Glyph.SWORD;
        if ("red_priest_4_fragmented_flames".equals(id)) return Glyph.FLAME;
        if ("sun_4_holy_armor".equals(id)) return Glyph.HALO;
        if ("sun_4_holy_spear".equals(id)) return Glyph.NEEDLE;
        if ("sun_4_mini_sun".equals(id)) return Glyph.STAR;
        // Revamp ids listed in the explicit table win over the RevampModules switch below; for
        // example, "revamp_fool_papel" returns SCROLL here. The containsKey check keeps an id
        // missing from the table from producing null.
        if (id.startsWith("revamp_") && EARLY.containsKey(id)) return EARLY.get(id);
        // This is reached by any id that RevampModules knows and the explicit table did not cover.
        // Only the listed ids get a chosen glyph, and every other known module id falls to WOLF. A
        // new module therefore shows WOLF until it is added either here or to the table.
        if (RevampModules.get(id) != null) return switch (id) {
            case "revamp_fool_visao", "revamp_sol_olhos" -> Glyph.EYE;
            case "revamp_fool_intuicao" -> Glyph.COMPASS;
            case "revamp_fool_adivinhacao" -> Glyph.CRYSTAL;
            case "revamp_fool_corpo" -> Glyph.MASK;
            case "revamp_fool_acrobacia", "revamp_door_salto", "revamp_escuridao_passo", "revamp_tirano_arranco", "revamp_gigante_crepusculo_passos" -> Glyph.STEP;
            case "revamp_door_mao" -> Glyph.HAND;
            case "revamp_door_soleira","revamp_paragon_forja" -> Glyph.GEAR;
            // Each case label may appear in only one arm, which the compiler enforces. A glyph may
            // appear in several arms, as MASK does here and above.
            case "revamp_fool_persona","revamp_morte_corpo" -> Glyph.MASK;
            case "revamp_fool_fios" -> Glyph.THREAD;
            case "revamp_error_poder" -> Glyph.HAND;
            case "revamp_door_registrar","revamp_door_reproduzir" -> Glyph.BOOK;
            case "revamp_door_resgate","revamp_door_viagem","revamp_door_passagem","revamp_door_companhia" -> Glyph.PORTAL;
            case "revamp_fool_ritual","revamp_sol_autenticar" -> Glyph.SEAL;
            case "revamp_justiciar_proibicao" -> Glyph.CHAIN;
            case "revamp_sol_pacto" -> Glyph.SCROLL;
            case "revamp_sol_constituicao" -> Glyph.HEART;
            case "revamp_sol_fulgor" -> Glyph.BEAM;
            case "revamp_sol_hino","revamp_sol_balada" -> Glyph.NOTE;
            case "revamp_sol_consagrar" -> Glyph.BOTTLE;
            case "revamp_gigante_crepusculo_guerreiro" -> Glyph.CROWN;
            case "revamp_gigante_crepusculo_golpe" -> Glyph.BOLT;
            case "revamp_gigante_crepusculo_guarda","revamp_tirano_quebramar" -> Glyph.SHIELD;
            case "revamp_gigante_crepusculo_respiracao" -> Glyph.WIND;
            case "revamp_tirano_corpo" -> Glyph.WAVE;
            case "revamp_tirano_furia" -> Glyph.FLAME;
            case "revamp_gigante_crepusculo_punhos","revamp_gigante_crepusculo_agarrar" -> Glyph.HAND;
            case "revamp_sacerdote_vermelho_cacador","revamp_sacerdote_vermelho_rastreio","revamp_escuridao_vigia" -> Glyph.COMPASS;
            case "revamp_sacerdote_vermelho_armadilha" -> Glyph.GEAR;
            case "revamp_sacerdote_vermelho_tiro" -> Glyph.BOLT;
            case "revamp_sacerdote_vermelho_provocar","revamp_escuridao_poesia" -> Glyph.SEAL;
            case "revamp_sacerdote_vermelho_reacao" -> Glyph.HAND;
            case "revamp_escuridao_insone","revamp_escuridao_visao","revamp_morte_visao","revamp_hanged_man_ouvido" -> Glyph.EYE;
            default -> Glyph.WOLF;
        };
        // World abilities are matched by their action string rather than their id, and unknown
        // actions fall to GEAR. For example, "exit", "end_frenzy" and "end_werewolf" all share
        // RETURN.
        WorldAbilities.Entry world = WorldAbilities.get(id);
        if (world != null) return switch (world.action()) {
            case "sight", "nightvision" -> Glyph.EYE;
            case "immerse", "spirit_world" -> Glyph.PORTAL;
            case "inspect" -> Glyph.MAGNIFY;
            case "soul_attack" -> Glyph.SKULL;
            case "possess" -> Glyph.PUPPET;
            case "exit", "end_frenzy", "end_werewolf" -> Glyph.RETURN;
            case "rest" -> Glyph.DREAM;
            case "vigor" -> Glyph.STEP;
            case "wolf_defend", "wolf_attack" -> Glyph.WOLF;
            case "scribe_next", "scribe_discard" -> Glyph.BOOK;
            case "door_anchor_mark", "door_anchor_next" -> Glyph.COMPASS;
            default -> Glyph.GEAR;
        };
        SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
        // This switch on the signature art has no default, so the compiler requires a case for
        // every constant of that enum. Adding a constant to it without a case here stops
        // compilation.
        if (signature != null) return switch (signature.art()) {
            case VOLLEY -> Glyph.STAR;
            case REBOUND -> Glyph.SWAP;
            case GRAVITY -> Glyph.GRAVITY;
            case DISORDER -> Glyph.CROWN;
            case SEED, CATALYSIS -> Glyph.SPROUT;
            case SOUL -> Glyph.SKULL;
            case BATS -> Glyph.WOLF;
            case ARCHIVE -> Glyph.BOOK;
            case INTERPOSE -> Glyph.SHIELD;
            case TETHER -> Glyph.THREAD;
            case DELEGATE -> Glyph.PUPPET;
            case INTENTION -> Glyph.HAND;
            case FLANK -> Glyph.STEP;
            case TERROR -> Glyph.SKULL;
            case EYE -> Glyph.EYE;
            case SYNTHESIS -> Glyph.BOTTLE;
            case SUNBEAM -> Glyph.BEAM;
            case THUNDER -> Glyph.LIGHTNING;
            case LANCE -> Glyph.NEEDLE;
            case DREAM -> Glyph.DREAM;
            case CONTAGION -> Glyph.POISON;
        };
        // This second read of the explicit table serves ids without the "revamp_" prefix, such as
        // the fool_ and sun_ entries. Revamp ids in the table never get this far, because the
        // earlier prefix check already returned them.
        Glyph g = EARLY.get(id);
        if (g != null) return g;
        // Divination ids that no earlier source matched all show CRYSTAL.
        if (OccultPolicy.DIVINATION.contains(id)) return Glyph.CRYSTAL;
        // Projectile kinds map to glyphs one to one. Like the signature switch, it has no default,
        // so every kind needs a case.
        ProjectileStyles.Kind projectile = ProjectileStyles.all().get(id);
        if (projectile != null) return switch (projectile) {
            case STONE -> Glyph.BOLT; case WIND -> Glyph.WIND; case EMBER -> Glyph.FLAME; case FROST -> Glyph.FROST;
            case LIGHTNING -> Glyph.LIGHTNING; case NEEDLE -> Glyph.NEEDLE; case SPIRIT -> Glyph.SKULL;
            case TOXIN -> Glyph.POISON; case RUNE -> Glyph.SCROLL; case MOON -> Glyph.MOON; case STAR -> Glyph.STAR;
            case BOTTLE -> Glyph.BOTTLE;
        };
        AuraDefinitions.Aura aura = AuraDefinitions.get(id);
        // Healing takes precedence over cleansing. An aura with healing 2 and cleanse true shows
        // HEART, one with healing 0 and cleanse true shows CLEANSE, and one with neither shows
        // HALO.
        if (aura != null) return aura.healing() > 0 ? Glyph.HEART : aura.cleanse() ? Glyph.CLEANSE : Glyph.HALO;
        // Power definitions are consulted last, so an id that is also a projectile style or an
        // aura uses that glyph instead.
        PowerDefinitions.Definition d = PowerDefinitions.get(id);
        // This is the final fallback: an id unknown to every source gets SEAL.
        if (d == null) return Glyph.SEAL;
        // Mechanics map to glyphs by category, and several share one glyph. The switch has no
        // default, so every mechanic constant needs a case.
        return switch (d.mechanic()) {
            case OBSERVE -> Glyph.EYE;
            case OBSERVE_OR_BLOCK -> Glyph.EYE;
            case DIAGNOSE -> Glyph.MAGNIFY;
            case GROUP_HEAL -> Glyph.HEART;
            case CLEANSE -> Glyph.CLEANSE;
            case TREAT -> Glyph.HEART;
            case HEAL_OVER_TIME -> Glyph.HEART;
            case GUARD -> Glyph.SHIELD;
            case GROUP_EFFECT -> Glyph.HALO;
            case GROW -> Glyph.SPROUT;
            case HARVEST -> Glyph.SPROUT;
            case DECOY -> Glyph.MASK;
            case SUMMON -> Glyph.WOLF;
            case TRAP -> Glyph.TRAP;
            case MARK -> Glyph.COMPASS;
            case ZONE -> Glyph.HALO;
            case CHAIN -> Glyph.LIGHTNING;
            case BEAM -> Glyph.BEAM;
            case CONE -> Glyph.FLAME;
            case PROJECTILE -> Glyph.BOLT;
            case EXPLOSIVE_PROJECTILE -> Glyph.FLAME;
            case MELEE -> Glyph.SWORD;
            case BATTLE_STANCE -> Glyph.SWORD;
            case BLOCK_SCAN -> Glyph.COMPASS;
            case ITEM_SCAN -> Glyph.COMPASS;
            case REPEL_SHOTS -> Glyph.SHIELD;
            case COLLECT -> Glyph.HAND;
            case DASH -> Glyph.STEP;
            case PHASE -> Glyph.PORTAL;
            case MOVE_ANCHOR -> Glyph.COMPASS;
            case VIGOR -> Glyph.HEART;
            case DISARM -> Glyph.HAND;
            // The glyph depends on the definition's effects. An "invisibility" effect gives MASK
            // even when "night_vision" is also present, because invisibility is tested first.
            // Otherwise "night_vision" gives EYE, and any other set of effects, including an empty
            // one, gives SEAL.
            case SELF_EFFECT ->
                    d.effects().stream().anyMatch(e -> e.id().equals("invisibility")) ? Glyph.MASK :
                            d.effects().stream().anyMatch(e -> e.id().equals("night_vision")) ? Glyph.EYE : Glyph.SEAL;
            case CONTROL -> Glyph.PUPPET;
            case SURVEY -> Glyph.COMPASS;
            case MOB_COMMAND -> Glyph.PUPPET;
            case AREA_CONTROL -> Glyph.CHAIN;
            case COPY_EFFECT -> Glyph.BOOK;
            case REPLAY_EFFECT -> Glyph.BOOK;
            case STEAL_EFFECT -> Glyph.HAND;
            case REPAIR -> Glyph.REPAIR;
            case FOCUS_ITEM -> Glyph.SCROLL;
            case BLOCK_USE -> Glyph.GEAR;
            case DRAIN -> Glyph.BLOOD;
            case SUPPORT_SCAN -> Glyph.MAGNIFY;
            // SPECIAL powers branch again on the operation string, and operations not listed fall
            // to SEAL.
            case SPECIAL -> switch (d.operation()) {
                case "copy", "replay" -> Glyph.BOOK;
                case "fortune", "fortune_release" -> Glyph.STAR;
                case "disguise" -> Glyph.MASK;
                case "phase", "door" -> Glyph.PORTAL;
                case "corpse", "spirit" -> Glyph.SKULL;
                case "beast" -> Glyph.WOLF;
                case "machine" -> Glyph.GEAR;
                default -> Glyph.SEAL;
            };
        };
    }

    /**
     * Returns true when any of six sources knows the id: revamp modules, the explicit table, world
     * abilities, power definitions, signatures or divination. It does not consult projectile
     * styles, auras or the six ids pinned in glyph. An id known only through those gets false
     * here, even though glyph gives it a specific icon.
     */
    static boolean hasContract(String id) {
        return RevampModules.get(id) != null || EARLY.containsKey(id) || WorldAbilities.get(id) != null
                || PowerDefinitions.get(id) != null || SignatureDefinitions.get(id) != null
                || OccultPolicy.DIVINATION.contains(id);
    }

    /**
     * Forces full opacity by OR-ing 0xff into the alpha byte, whatever alpha the palette color
     * carries; a palette value of 0x3366cc becomes 0xff3366cc. The color is looked up by the
     * pathway id that AbilityLibrary derives from the skill id.
     */
    static int tint(String id) { return 0xff000000 | SkillPalette.color(AbilityLibrary.pathwayId(id)); }

    /**
     * Resolves both glyph and tint from the id and then draws, so it runs the full lookup chain in
     * glyph on every call.
     */
    static void paint(String id, int x, int y, Ink in) { paint(glyph(id), tint(id), x, y, in); }

    /**
     * Draws an icon whose frame fills the area from (x+1, y+1) to (x+15, y+15). Fills are issued
     * back to front, so later calls paint over earlier ones: interior, top band, corner accents,
     * glyph shadow, tinted glyph, then notch.
     */
    static void paint(Glyph glyph, int tint, int x, int y, Ink in) {
        in.fill(x + 1, y + 1, x + 15, y + 15, 0xd00b0e17);                     // dark translucent interior
        // The band keeps the tint's RGB but replaces its alpha with 0xc0. It therefore blends with
        // the interior, unlike the opaque tint accents.
        in.fill(x + 2, y + 1, x + 14, y + 2, 0xc0000000 | (tint & 0xffffff)); // translucent top band
        // Draws two short opaque tint bars, one on the left edge near the top and one on the right
        // edge near the bottom.
        in.fill(x + 1, y + 2, x + 2, y + 5, tint); in.fill(x + 14, y + 11, x + 15, y + 14, tint);
        // The glyph is drawn twice: first in an opaque dark color, offset one pixel right and
        // down, then in the tint at (x+3, y+3). This leaves a shadow along the lower-right side of
        // each run. The glyph spans x+3 to x+12 and its shadow reaches x+13, inside the interior.
        // Swapping the two calls would cover the glyph with its shadow.
        mask(glyph, x + 4, y + 4, 0xff020206, in); mask(glyph, x + 3, y + 3, tint, in);
        in.fill(x + 7, y + 14, x + 9, y + 15, tint);                            // small notch on the bottom edge
    }

    /**
     * Draws a glyph's set bits at (x, y) in one color. Each horizontal run of adjacent set bits in
     * a row becomes a single fill, so a fully set row costs one call instead of nine.
     */
    private static void mask(Glyph glyph, int x, int y, int color, Ink in) {
        // The inner for loop has no update clause. col is advanced inside the body, either past a
        // clear bit or to the end of a run.
        for (int row = 0; row < 9; row++) for (int col = 0, bits = glyph.rows[row]; col < 9;) {
            if ((bits & (1 << col)) == 0) { col++; continue; }
            // start marks the run's first set bit, and the while loop leaves col one past its last
            // set bit, which becomes the exclusive right edge of the fill. For "##.###.##" the
            // runs are [0,2), [3,6) and [7,9), giving three fills.
            int start = col++;
            while (col < 9 && (bits & (1 << col)) != 0) col++;
            // Each fill is one pixel tall, from row to row + 1, offset by the drawing origin.
            in.fill(x + start, y + row, x + col, y + row + 1, color);
        }
    }

    /**
     * The private constructor keeps the class from being instantiated, since all its members are
     * static.
     */
    private SkillIconArt() {}
}
