/*
 * Builds a fixed table of NPC spell kits when the class loads. Abilities listed in SPECIAL use
 * hand-tuned values; `adapt` converts every other ability from its `PowerDefinitions` entry and
 * clamps its numbers into NPC ranges. `path` gives each of the 22 pathways one kit for each of
 * sequences 9 down to 5. Each kit is the named primary spell plus at most one extra spell of a
 * different form from the same sequence. Kits are stored under "pathway_level" keys, every kit
 * spell is indexed by id, and `spells` merges a sequence's kit with the kits of all weaker
 * sequences.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.powers.PowerDefinitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** NPC spell kits for sequences 9 through 5 of every pathway (110 kits in total). */
public final class WildBeyonderSpellbook {
    /**
     * Decides how an NPC uses a spell: whether it targets itself (`self`), which hint players see
     * (`cue`), and the default reach in `special`.
     */
    public enum Form {
        SHOT,BEAM,STRIKE,CONE,BURST,CONTROL,GUARD,BUFF,HEAL,CLEANSE,DASH,STANCE,TRAP,MARK,DRAIN,STEAL,REPAIR
    }

    /**
     * Tick values (cooldown, windup, duration) are game ticks, since `summary` divides them by 20
     * to get seconds; cost is in spirituality points.
     */
    public record Spell(String id, Form form, double cost, int cooldown, int windup, double range,
                        double damage, double heal, int duration, double radius, List<PowerDefinitions.Effect> effects,
                        String condition) {
        /**
         * Copies effects into an immutable list, so later changes to the caller's list or array
         * never reach the spell.
         */
        public Spell { effects = List.copyOf(effects); }
        public String name() { return Catalog.INSTANCE.ability(id).name(); }
        /**
         * Gives the level of the sequence that owns the ability, looked up through the catalog on
         * every call.
         */
        public int sequence() { return Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId()).level(); }

        /**
         * These seven forms act on the caster; every other form is aimed at a target.
         */
        public boolean self() {
            return Set.of(Form.GUARD, Form.BUFF, Form.HEAL, Form.CLEANSE, Form.DASH, Form.STANCE, Form.REPAIR)
                    .contains(form);
        }

        /**
         * The switch covers all 17 forms with no default, so adding a Form without a case here
         * fails to compile.
         */
        public String cue() {
            return switch (form) {
                case SHOT, BEAM -> "trajetória marcada: esquive para o lado ou use cobertura";
                case STRIKE, STANCE -> "golpe preparado: recue ou bloqueie";
                case CONE -> "ataque frontal: saia pelos flancos";
                case BURST, TRAP -> "área marcada: saia do círculo";
                case CONTROL -> "controle breve: quebre a linha de visão";
                case GUARD, BUFF -> "proteção temporária: aguarde o efeito terminar";
                case HEAL, CLEANSE, REPAIR -> "recuperação: dano interrompe o preparo";
                case DASH -> "passo rápido: não atravessa paredes";
                case MARK, DRAIN, STEAL -> "vínculo visível: use cobertura";
            };
        }
    }

    /**
     * Filled before any `path` call, because `adapt` returns these entries before it reads a
     * definition.
     */
    private static final Map<String, Spell> SPECIAL = new LinkedHashMap<>();
    /**
     * Keys join pathway and level, for example "fool_9"; each value is an immutable list of one or
     * two spells.
     */
    private static final Map<String, List<Spell>> KITS = new LinkedHashMap<>();
    /**
     * When the same id appears in two kits, the later `put` stores the same `adapt` result again.
     */
    private static final Map<String, Spell> ALL = new LinkedHashMap<>();

    static {
        // Arguments after the form are damage, heal, duration in ticks and the condition string;
        // any further arguments are effects.
        special("fool_9_intuicao_espiritual", Form.GUARD, 0, 0, 100, "none");
        special("fool_8_facas_de_papel", Form.SHOT, 5, 0, 0, "none");
        special("fool_8_r2_rolamento_de_escape", Form.DASH, 0, 0, 0, "none");
        special("fool_7_bala_de_ar", Form.SHOT, 7, 0, 0, "none");
        special("fool_7_substituto_de_papel", Form.GUARD, 0, 0, 80, "none");
        special("sun_9_hino_de_coragem", Form.BUFF, 0, 0, 120, "none", effect("absorption", 120, 0));
        special("sun_9_r2_refrao_de_resistencia", Form.GUARD, 0, 0, 80, "none");
        special("sun_8_r2_chama_clara", Form.SHOT, 6, 0, 0, "none");
        special("sun_8_purificacao_solar", Form.BEAM, 5, 0, 0, "none");
        special("sun_7_coluna_solar", Form.BURST, 8, 0, 0, "open_sky");
        special("sun_7_r2_corte_purificador", Form.STRIKE, 6, 0, 0, "none");
        special("sun_6_r2_anulacao_de_efeito", Form.STEAL, 0, 0, 80, "none");
        special("darkness_9_vigor_da_meia_noite", Form.BUFF, 0, 0, 160, "night", effect("speed", 160, 0), effect("resistance", 100, 0));
        special("darkness_9_passo_do_vigia", Form.DASH, 0, 0, 0, "none");
        special("demoness_9_golpe_de_assassinato", Form.STRIKE, 5, 0, 0, "none");
        special("demoness_9_ocultar_na_sombra", Form.BUFF, 0, 0, 80, "shadow", effect("invisibility", 80, 0));
        special("chained_9_arma_improvisada", Form.STANCE, 3, 0, 100, "none");
        special("chained_9_fuga_contida", Form.DASH, 0, 0, 0, "none");
        special("chained_8_frenesi_voluntario", Form.BUFF, 0, 0, 100, "none", effect("strength", 100, 0));
        special("chained_8_golpe_erratico", Form.STRIKE, 5, 0, 0, "none");
        special("chained_7_garras_e_dentes_venenosos", Form.STRIKE, 6, 0, 0, "none", effect("poison", 40, 0));
        special("moon_9_frasco_irritante", Form.SHOT, 2, 0, 0, "none", effect("weakness", 60, 0));

        // The five anchors map to sequences 9, 8, 7, 6 and 5 in that order, so
        // "intuicao_espiritual" becomes id "fool_9_intuicao_espiritual".
        path("fool", "intuicao_espiritual", "facas_de_papel", "bala_de_ar", "r2_ruptura_de_reconhecimento", "controle_inicial");
        path("error", "r2_agulha_preparada", "r2_interrupcao_mental", "r2_ataque_ao_intervalo", "roubar_poder", "r2_furto_de_vigor");
        path("door", "r2_escape_por_abertura", "r2_fagulha_precisa", "r2_geada_do_astrologo", "r2_descarga_encadeada", "r2_salto_entre_passos");
        path("visionary", "r2_antecipar_gesto", "r2_interrupcao_da_escalada", "temor_draconico", "hipnose", "r2_pesadelo_dirigido");
        path("sun", "hino_de_coragem", "r2_chama_clara", "coluna_solar", "r2_anulacao_de_efeito", "luz_da_santidade");
        path("tyrant", "r2_arpao_de_bordo", "furia_da_tempestade", "r2_onda_azul", "r2_lamina_de_vento", "descarga_maritima");
        path("white_tower", "r2_margem_de_seguranca", "r2_debate_logico", "tatica_preparada", "r2_formula_de_projetil", "r2_pagina_de_gelo");
        path("hanged_man", "r2_agulha_espiritual", "r2_semente_de_corrupcao", "r2_lamina_escura", "r2_bomba_de_carne", "r2_presas_do_pastor");
        path("darkness", "vigor_da_meia_noite", "cancao_de_ninar", "tentaculos_oniricos", "grito_da_alma", "banshee_do_terror");
        path("death", "pulso_funebre", "mao_da_sepultura", "foice_de_geada", "guarda_da_ultima_porta", "portao_do_submundo");
        path("twilight_giant", "golpe_firme", "golpe_ascendente", "martelo_de_ruptura", "armadura_da_aurora", "contra_golpe_acumulado");
        path("red_priest", "armadilha_do_cacador", "ira_exposta", "bola_de_fogo_comprimida", "plano_de_emboscada", "ceifar");
        path("demoness", "golpe_de_assassinato", "sombra_aderente", "chama_negra", "chicote_de_seda", "vetor_da_aflicao");
        path("hermit", "selo_de_advertencia", "arco_do_estudioso", "dardo_de_cinzas", "pergaminho_de_congelamento", "mar_de_estrelas");
        path("paragon", "habilidade_pratica", "selo_arqueologico", "escudo_de_manejo", "modulo_de_equipamento", "estrela_de_fundicao");
        path("wheel_of_fortune", "pulso_de_inquietacao", "calculo_balistico", "disparo_de_ocasiao", "tempestade_psiquica", "transferir_azar");
        path("justiciar", "autoridade_convincente", "laco_de_prisao", "perfuracao_psiquica", "sentenca_fundamentada", "sentenca_de_morte");
        path("black_emperor", "golpe_oportunista", "forca_que_quebra_regras", "suborno_enfraquecer", "argumento_perfurante", "desordem");
        path("abyss", "intimidacao_predatoria", "centelha_profana", "conhecimento_ritual_demoniaco", "chama_e_corrupcao", "linguagem_profana_morra");
        path("chained", "arma_improvisada", "frenesi_voluntario", "garras_e_dentes_venenosos", "frio_e_decomposicao", "ferir_a_alma");
        path("moon", "cataplasma_lunar", "olhar_de_dominio", "garras_corrosivas", "nevoa_sedativa", "lamina_de_luar");
        path("mother", "raiz_de_contencao", "tratamento_direcionado", "comando_das_raizes", "sintese_de_toxina", "furia_do_habitat");
        // 22 pathways times 5 sequences gives 110; a different count stops class loading.
        if (KITS.size() != 110) throw new IllegalStateException("NPC repertoire requires all 110 current kits");
    }

    private WildBeyonderSpellbook() {}

    private static PowerDefinitions.Effect effect(String id, int ticks, int amplifier) {
        return new PowerDefinitions.Effect(id, ticks, amplifier);
    }

    /**
     * Cost 8, cooldown 160 and radius 2.0 are fixed, and windup is 30 for BUFF and 20 otherwise.
     * Range depends on form: 3 for STRIKE or STANCE, 0 for GUARD or BUFF, 4 for DASH and 14
     * otherwise. For example, fool_8_facas_de_papel becomes a SHOT with range 14 and damage 5.
     */
    private static void special(String id, Form form, double damage, double heal, int duration, String condition,
                                PowerDefinitions.Effect... effects) {
        double baseRange = form == Form.STRIKE || form == Form.STANCE ? 3.0
                : form == Form.GUARD || form == Form.BUFF ? 0.0 : form == Form.DASH ? 4.0 : 14.0;
        double range = baseRange;
        SPECIAL.put(id, new Spell(id, form, 8, 160, form == Form.BUFF ? 30 : 20, range, damage, heal, duration, 2.0, List.of(effects), condition));
    }

    /**
     * Needs at least five anchors; fewer throws an index error. A primary that does not adapt
     * aborts loading with an IllegalStateException.
     */
    private static void path(String pathway, String... anchors) {
        for (int n = 0; n < 5; n++) {
            String sequence = pathway + "_" + (9 - n), id = sequence + "_" + anchors[n];
            Spell primary = adapt(id);
            if (primary == null) throw new IllegalStateException("Missing explicit NPC skill " + id);
            ArrayList<Spell> kit = new ArrayList<>();
            kit.add(primary);
            // Takes the first catalog ability of the sequence that adapts and whose form differs
            // from the primary's and is not MARK, REPAIR or CLEANSE. The `break` keeps each kit to
            // at most two spells.
            for (String candidate : Catalog.INSTANCE.sequence(sequence).abilityIds()) {
                Spell extra = adapt(candidate);
                if (extra != null && !extra.id().equals(id) && extra.form() != primary.form()
                        && extra.form() != Form.MARK && extra.form() != Form.REPAIR && extra.form() != Form.CLEANSE) {
                    kit.add(extra); break;
                }
            }
            KITS.put(sequence, List.copyOf(kit));
            kit.forEach(s -> ALL.put(s.id(), s));
        }
    }

    /** Adapts any power into an NPC spell, or returns null when it has no NPC form. */
    public static Spell portable(String id) { return adapt(id); }

    private static Spell adapt(String id) {
        // Special entries skip the definition entirely, including every clamp below.
        if (SPECIAL.containsKey(id)) return SPECIAL.get(id);
        PowerDefinitions.Definition definition = PowerDefinitions.get(id);
        if (definition == null) return null;
        Form form = switch (definition.mechanic()) {
            case PROJECTILE, EXPLOSIVE_PROJECTILE -> Form.SHOT;
            case BEAM, CHAIN -> Form.BEAM;
            case MELEE -> Form.STRIKE;
            case CONE -> Form.CONE;
            case CONTROL,AREA_CONTROL -> Form.CONTROL;
            case GUARD, REPEL_SHOTS -> Form.GUARD;
            case SELF_EFFECT, GROUP_EFFECT, VIGOR -> Form.BUFF;
            case HEAL_OVER_TIME, TREAT, GROUP_HEAL -> Form.HEAL;
            case CLEANSE -> Form.CLEANSE;
            case DASH, PHASE -> Form.DASH;
            case BATTLE_STANCE -> Form.STANCE;
            case TRAP -> Form.TRAP;
            case MARK -> Form.MARK;
            case DRAIN -> Form.DRAIN;
            case STEAL_EFFECT -> Form.STEAL;
            case REPAIR -> Form.REPAIR;
            // Ally zones become HEAL when they heal and BUFF otherwise; all other zones become
            // TRAP.
            case ZONE -> definition.operation().equals("zone_ally") ? (definition.heal() > 0 ? Form.HEAL : Form.BUFF) : Form.TRAP;
            // Only the confuse and taunt mob commands are usable; other operations return null and
            // the ability is dropped.
            case MOB_COMMAND -> Set.of("confuse","taunt").contains(definition.operation()) ? Form.CONTROL : null;
            // A focus item that heals becomes HEAL. One that carries weakness, slowness or poison
            // becomes CONE, and any other item with effects becomes BUFF.
            case FOCUS_ITEM -> definition.heal() > 0 ? Form.HEAL
                    : definition.effects().stream().anyMatch(e -> Set.of("weakness", "slowness", "poison").contains(e.id())) ? Form.CONE
                    : !definition.effects().isEmpty() ? Form.BUFF : null;
            default -> null;
        };
        if (form == null) return null;
        // Drops BUFF spells with none of the listed beneficial effects. This also covers zone and
        // focus-item buffs.
        if (form == Form.BUFF && definition.effects().stream().noneMatch(e -> Set.of("speed", "strength", "resistance",
                "regeneration", "absorption", "haste", "invisibility").contains(e.id()))) return null;
        Catalog.Sequence source = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId());
        // The damage cap grows as the level falls: level 9 gives 5 and level 5 gives 9. For a
        // definition with damage 20 at level 7, 20 × 0.65 = 13 is capped to 7. Heal never exceeds
        // 6.
        double cap = 5 + (9 - source.level()), damage = Math.min(cap, definition.damage() * 0.65), heal = Math.min(6, definition.heal());
        // A non-positive duration falls back to 100, then the result is clamped to 40..160.
        int duration = Math.max(40, Math.min(160, definition.durationTicks() > 0 ? definition.durationTicks() : 100));
        List<PowerDefinitions.Effect> effects = definition.effects().stream()
                .map(e -> effect(e.id(), Math.min(120, e.ticks()), Math.min(1, e.amplifier()))).toList();
        // Cost is 60% of the definition's cost, clamped to 5..18, so a cost of 40 gives 24 and
        // then 18. Cooldown is clamped to 100..400, windup to 18..50 and radius to 1.5..3. Range
        // is clamped to 3..18 for STRIKE and to 4..18 for every other form.
        return new Spell(id, form, Math.max(5, Math.min(18, definition.cost() * 0.6)),
                Math.max(100, Math.min(400, (int) definition.cooldownTicks())),
                Math.max(18, Math.min(50, definition.channelTicks())),
                Math.max(form == Form.STRIKE ? 3.0 : 4.0, Math.min(18.0, definition.range())),
                damage, heal, duration, Math.max(1.5, Math.min(3.0, definition.radius())), effects, definition.condition());
    }

    public static List<Spell> ownKit(String pathway, int sequence) {
        // Unknown pathways or levels outside 5..9 give an empty list instead of null.
        return KITS.getOrDefault(pathway + "_" + sequence, List.of());
    }

    /** Combines the kits of the given sequence and of every sequence after it up to 9. */
    public static List<Spell> spells(String pathway, int sequence) {
        // Rejects sequences outside 5..9 and pathways the catalog does not know.
        if (sequence < 5 || sequence > 9 || Catalog.INSTANCE.pathway(pathway) == null) return List.of();
        ArrayList<Spell> result = new ArrayList<>();
        // The requested sequence's kit comes first, then the weaker ones, so sequence 7 yields
        // kits 7, 8 and 9 in that order.
        for (int s = sequence; s <= 9; s++) result.addAll(ownKit(pathway, s));
        return List.copyOf(result);
    }

    public static Map<String,Spell> all() { return Collections.unmodifiableMap(ALL); }
    public static Spell get(String id) { return ALL.get(id); }
    /**
     * Sequences outside 5..9 are clamped first, so 3 reads level 5's value and 12 reads level 9's.
     */
    public static double maxSpirituality(int sequence) { return SequenceVitals.spiritualityForLevel(Math.clamp(sequence, 5, 9)); }

    public static String summary(Spell s) {
        // Ticks become seconds at 20 per second, so a windup of 20 shows "1.0 s". The damage and
        // heal parts appear only when positive.
        return s.name() + ": " + s.cue() + "; preparo " + s.windup()/20.0 + " s, recarga " + s.cooldown()/20.0
                + " s, " + s.cost() + " SP" + (s.damage()>0 ? ", dano máximo " + s.damage() + " HP" : "")
                + (s.heal()>0 ? ", cura até " + s.heal() + " HP" : "") + ".";
    }
}
