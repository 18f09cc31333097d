/*
 * Holds a fixed list of sun-pathway power ids with a fallback description for each, and answers
 * cost, cooldown and description queries for them. The static map is the one record of which ids
 * count as implemented. Cost and cooldown lookups in the shared Catalog succeed only for ids that
 * are both in the catalog and in this map; otherwise they return -1. Descriptions go through a
 * fixed chain of other registries and fall back to this map's text. All state is built once in the
 * static initializer and never changed afterwards, so every method is a read-only query.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.SignatureDefinitions;
import br.com.dalnoren.powers.SkillRevisions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class SunPowerDefinitions {
    /**
     * Forty ids in five groups of eight, by numeric prefix from sun_9 down to sun_5. In sun_9 only
     * the first id lacks the r2 segment; in every other group the first two lack it. These exact
     * strings are the keys used for the Catalog, SignatureDefinitions, AuraDefinitions and
     * SkillRevisions lookups, so changing one changes what those lookups find.
     */
    public static final String COURAGE = "sun_9_hino_de_coragem",
            WORK = "sun_9_r2_cadencia_de_trabalho", VIGIL = "sun_9_r2_verso_de_vigilia",
            GATHER = "sun_9_r2_voz_que_reune", RHYTHM = "sun_9_r2_ritmo_de_combate",
            REST = "sun_9_r2_cancao_de_repouso", BALLAD = "sun_9_r2_memoria_em_balada",
            REFRAIN = "sun_9_r2_refrao_de_resistencia", PURIFY = "sun_8_purificacao_solar",
            LIGHT = "sun_8_ritual_de_luz", FLAME = "sun_8_r2_chama_clara",
            HORROR = "sun_8_r2_resistir_ao_horror", VIGOR = "sun_8_r2_vigor_da_manha",
            LANTERN = "sun_8_r2_lamparina_consagrada", CLEAN = "sun_8_r2_toque_de_limpeza",
            BORDER = "sun_8_r2_fronteira_de_claridade",
            COLUMN = "sun_7_coluna_solar", WEAPONS = "sun_7_consagracao_de_grupo",
            CUT = "sun_7_r2_corte_purificador", OATH = "sun_7_r2_juramento_de_protecao",
            WATER = "sun_7_r2_agua_consagrada", FORGE = "sun_7_r2_forja_de_bencao",
            BEACON = "sun_7_r2_farol_de_expedicao", DAWN = "sun_7_r2_convocacao_do_amanhecer",
            SUN6_AUTH = "sun_6_autenticar_poder", SUN6_CONTRACT = "sun_6_contrato_notarial",
            SUN6_ANNUL = "sun_6_r2_anulacao_de_efeito", SUN6_REPAIR = "sun_6_r2_clausula_de_reparacao",
            SUN6_SEAL = "sun_6_r2_selo_de_testemunho", SUN6_VERDICT = "sun_6_r2_veredito_de_falsidade",
            SUN6_GUARANTEE = "sun_6_r2_garantia_mutua", SUN6_RESCIND = "sun_6_r2_rescisao_justa",
            SUN5_HALO = "sun_5_halo_de_purificacao", SUN5_BEAM = "sun_5_luz_da_santidade",
            SUN5_HEAL = "sun_5_r2_liturgia_de_cura", SUN5_CIRCLE = "sun_5_r2_circulo_de_expulsao",
            SUN5_PROCESSION = "sun_5_r2_refugio_da_procissao", SUN5_SHELTER = "sun_5_r2_consagracao_do_abrigo",
            SUN5_PUNISH = "sun_5_r2_punicao_do_profanador", SUN5_RECOVERY = "sun_5_r2_vinculo_de_recuperacao";
    /**
     * Insertion-ordered, so implemented() iterates ids in the order of the puts below. It is
     * filled only in the static block. Each of the forty constants has exactly one entry, so the
     * key set holds forty ids.
     */
    private static final Map<String, String> DESCRIPTIONS = new LinkedHashMap<>();
    static {
        // These texts are player-facing fallback strings. The numbers inside them (HP, seconds,
        // blocks) are prose only: nothing in this class reads them, and cost and cooldown come
        // from Catalog, so editing a text changes no behavior here.
        DESCRIPTIONS.put(COURAGE, "Cante parado por 3 s: até quatro jogadores do mesmo time (incluindo você), visíveis a 8 blocos, recebem 4 HP de absorção por 12 s e duração de cegueira/náusea 20% menor. Dano, movimento e interação interrompem o canto. Absorção solar não acumula.");
        DESCRIPTIONS.put(WORK, "Mire um bloco sólido a até 5 blocos. Por 20 s, até quatro integrantes visíveis do seu time mineram esse tipo de bloco 15% mais rápido enquanto próximos. Não altera drops, colocações nem produção.");
        DESCRIPTIONS.put(VIGIL, "Por 30 s, até três integrantes do time recebem alerta compartilhado de hostis que um participante realmente vê a 16 blocos. Reduz em um nível a lentidão atual de cada um; não remove novos efeitos nem fornece visão através de paredes.");
        DESCRIPTIONS.put(GATHER, "Mire chão livre a até 12 blocos: até seis aldeões comuns visíveis seguem até o ponto com navegação real. Exige rota livre; inimigos a 6 blocos impedem reunir pessoas. Não move jogadores, lojas, tutores nem atores pertencentes a outros jogadores.");
        DESCRIPTIONS.put(RHYTHM, "Após ativar, acerte três golpes corpo a corpo reais em hostis comuns com 0,5–1,5 s entre golpes. O próximo golpe em até 4 s causa +6 HP. Golpes fora do ritmo ou 4 s sem acertar reiniciam a sequência; 20 s máximos.");
        DESCRIPTIONS.put(REST, "Cante parado e fora de combate por 8 s. Cura até 6 HP no total entre três integrantes feridos do time a 8 blocos, com alimentação >=12. Qualquer dano em um participante cancela; nenhuma cura é dada antes do fim.");
        DESCRIPTIONS.put(BALLAD, "Registre automaticamente biomas visitados e espécies naturais vistas enquanto possui este poder. Perto de um aldeão ou arquivista, recite três fatos inéditos para elevar a confiança daquela comunidade e receber uma dica concreta de ingrediente do caminho solar. Repetir fatos não concede confiança. Reler exibe os fatos pendentes.");
        DESCRIPTIONS.put(REFRAIN, "Exige um projétil hostil visível vindo em sua direção ou um inimigo mirando você. Durante 1,5 s, reduz o próximo empurrão em 40% e impede uma aplicação de cegueira/náusea. A defesa exige reação: não é imunidade contínua.");
        DESCRIPTIONS.put(PURIFY, "Dispare luz a até 16 blocos: 12 HP em mortos-vivos, 6 HP em outro hostil comum. Alternativamente remova uma contaminação superficial real: sculk vein visível a 4 blocos, sem drops e sem remover sculk, sensores ou características.");
        DESCRIPTIONS.put(LIGHT, "Mire uma lanterna, tocha ou fogueira acesa a até 5 blocos e prepare por 5 s. Enquanto o foco existir e você permanecer a 16 blocos, uma sala visível de raio 8 fica consagrada por 30 s: impede novos mortos-vivos comuns naturais dentro dela. Não remove criaturas existentes nem interfere em spawners.");
        DESCRIPTIONS.put(FLAME, "Chama espiritual a até 16 blocos: 10 HP em hostil comum, sem incendiar o terreno. Você elimina veneno atual e novas aplicações por 3 s. Não remove wither nem outras maldições.");
        DESCRIPTIONS.put(HORROR, "Durante 10 s, cegueira e náusea novas duram 60% menos. Não altera dano, wither ou corrupção de outra origem.");
        DESCRIPTIONS.put(VIGOR, "Exige céu aberto, dia e ausência de chuva no conjurador. Você ou aliado do time visível a até 8 blocos recebe 10 HP de absorção por 15 s e recupera o ar. Absorção solar anterior deve terminar.");
        DESCRIPTIONS.put(LANTERN, "Segure exatamente uma lanterna. Uma glowstone dust consagra três cargas físicas; ative novamente para gastar uma carga e revelar por 5 s mortos-vivos e aparições realmente visíveis a 16 blocos. Cópias da mesma lanterna compartilham o saldo do servidor. O item não é consumido.");
        DESCRIPTIONS.put(CLEAN, "Mire um aliado do time (ou em si) envenenado. Uma honey bottle e 3 s de canalização retiram veneno comum; devolve o frasco vazio ao consumir o mel. Movimento ou dano interrompem e o reagente já gasto não é duplicado.");
        DESCRIPTIONS.put(BORDER, "Mire uma tocha, lanterna ou fogueira acesa a até 5 blocos. Por 8 s uma fronteira luminosa de 6 blocos bloqueia avanços de mortos-vivos comuns em direção a você. Quebrar/apagar o foco ou afastar-se 12 blocos desfaz a barreira. Chefes e criaturas superiores não são afetados.");
        DESCRIPTIONS.put(COLUMN, "Marque chão a céu aberto a até 16 blocos. Após 1 s, uma coluna de luz causa 24 HP a até três hostis comuns em raio 2 e revela uma sombra fraca. Cobertura sólida, mudança da área ou proteção impedem o impacto; não quebra terreno.");
        DESCRIPTIONS.put(WEAPONS, "Até quatro integrantes visíveis do mesmo time a 8 blocos têm a arma real da mão consagrada por 20 s: +4 HP por golpe corpo a corpo contra mortos-vivos, no máximo uma vez por segundo. Trocar o item encerra o bônus desse alvo; a mesma bênção não acumula.");
        DESCRIPTIONS.put(CUT, "Prepare o próximo golpe corpo a corpo em até 4 s: um arco causa 16 HP a até três hostis comuns visíveis em alcance 3 e dissipa a invisibilidade de uma aparição fraca. Não atravessa paredes nem acerta aliados.");
        DESCRIPTIONS.put(OATH, "Mire outro integrante do time a até 8 blocos. Por 15 s, enquanto vocês permanecem próximos e com linha de visão, ambos recebem 20% menos dano mágico ou de aparição. Separar, morrer, mudar time ou dimensão encerra o juramento.");
        DESCRIPTIONS.put(WATER, "Consuma três water bottles reais e uma glowstone dust para obter três águas consagradas. Cada dose remove uma sculk vein sem drops, causa 8 HP a um morto-vivo ou aplica Fraqueza por 60 s a um aldeão zumbi para auxiliar a cura vanilla. Cada uso devolve um frasco; não substitui a maçã dourada.");
        DESCRIPTIONS.put(FORGE, "Consagre a ferramenta real da mão com uma glowstone dust para 32 quebras/colheitas confirmadas perto de sculk. Enquanto a segura nessa área, impede nova Fadiga de Mineração e remove a atual. Só quebras reais gastam carga; cópias compartilham o saldo e não multiplicam drops.");
        DESCRIPTIONS.put(BEACON, "Crie um farol físico temporário em chão livre a até 5 blocos: 30 HP, 20 s. Em raio 6 visível, reduz cegueira/náusea pela metade e revela aparições fracas. Hostis podem destruí-lo; não é loot nem equipamento recuperável.");
        DESCRIPTIONS.put(DAWN, "Até quatro aparições fracas, visíveis a 12 blocos, perdem invisibilidade por 5 s e ficam destacadas, permitindo combate físico normal. A invisibilidade anterior ainda válida retorna ao terminar. Não afeta jogadores nem chefes.");
        // Removing a put drops that id from implemented(). effectiveCost and effectiveCooldown
        // then return -1 for it even while Catalog still lists an ability under that id.
        DESCRIPTIONS.put(SUN6_AUTH, "Observe um aliado causar dano solar real e autentique o próximo uso compatível: +25% uma vez em até 10 s. Exige linha de visão e não modifica drops ou ataques em cadeia.");
        DESCRIPTIONS.put(SUN6_CONTRACT, "Deposite esmeraldas reais e convide de um a três aliados. Cada pessoa precisa aceitar; serviços reais contam uma vez. Pagamentos e recibos ficam no arquivo do servidor.");
        DESCRIPTIONS.put(SUN6_ANNUL, "Canalize parado por 2 s para remover um efeito vanilla fraco e finito de aliado ou hostil comum visível. Dano, movimento ou abrir menu interrompem.");
        DESCRIPTIONS.put(SUN6_REPAIR, "Abra cláusula opcional em contrato ativo. Participantes depositam materiais reais para reparar ferramenta após serviço confirmado; o recibo não se repete.");
        DESCRIPTIONS.put(SUN6_SEAL, "Consuma papel e tinta para selar evento realmente observado nos últimos 60 s. O item aponta para registro persistente; não revela fatos ou inventários não observados.");
        DESCRIPTIONS.put(SUN6_VERDICT, "Aplique 22 HP de luz a aparição fraca cuja ocultação foi provada pelo servidor. Ela recebe 15% mais dano por 4 s.");
        DESCRIPTIONS.put(SUN6_GUARANTEE, "Com consentimento explícito, transfira até 6 HP de absorção já existente por aliado para proteção de 15 s. O total não aumenta; saldo expirado não retorna.");
        DESCRIPTIONS.put(SUN6_RESCIND, "Encerre contrato após quebra registrada ou prazo excedido. Devolve somente prêmio reservado e materiais não usados.");
        DESCRIPTIONS.put(SUN5_HALO, "Canalize por 10 s: distribui até 30 HP de dano solar em pulsos limitados contra mortos-vivos visíveis e reduz veneno de aliados. Dano ou movimento interrompem.");
        DESCRIPTIONS.put(SUN5_BEAM, "Dispare feixe de 32 HP contra hostil comum visível a 24 blocos. Aparições fracas atingidas perdem a ocultação; paredes bloqueiam.");
        DESCRIPTIONS.put(SUN5_HEAL, "Canalize imóvel por 4 s. Até quatro aliados alimentados dividem limite total de 24 HP de cura; dano ou movimento interrompem.");
        DESCRIPTIONS.put(SUN5_CIRCLE, "Gaste quatro glowstone dust para criar quatro marcas físicas que repelem mortos-vivos fracos por 10 s. Destruir duas marcas encerra o círculo.");
        DESCRIPTIONS.put(SUN5_PROCESSION, "Até seis aldeões comuns caminham com você por 15 s e compartilham proteção limitada. Não desloca jogadores, lojas ou NPCs de serviço.");
        DESCRIPTIONS.put(SUN5_SHELTER, "Canalize por 4 s em abrigo coberto diante de luz acesa e limpe três veias de sculk reais. O abrigo bloqueia novos mortos-vivos fracos naturais até o amanhecer.");
        DESCRIPTIONS.put(SUN5_PUNISH, "Autentique hostil que feriu aliado protegido nos últimos 10 s. Próximo poder solar compatível causa +12 HP uma vez; imunidade de 60 s por agressor.");
        DESCRIPTIONS.put(SUN5_RECOVERY, "Com consentimento de dois aliados, divida cinco pulsos de cura de até 4 HP/s; cada participante paga espiritualidade real. Ataque, dano ou revogação encerram.");
    }
    /**
     * Blocks instantiation; every member is static.
     */
    private SunPowerDefinitions() {}
    /**
     * Returns a fresh unmodifiable wrapper over the map's live key set on each call. Callers
     * cannot add or remove ids through it, and it keeps the insertion order of the puts.
     */
    public static Set<String> implemented() { return Collections.unmodifiableSet(DESCRIPTIONS.keySet()); }
    /**
     * Returns the same set as implemented(). There is no separate completeness check, so every id
     * that has a description counts as complete.
     */
    public static Set<String> completeIds() { return implemented(); }
    /**
     * Returns the catalog cost for an implemented id, or -1 as a sentinel. Example:
     * effectiveCost(COURAGE) returns ability.cost() if Catalog has an ability for that id. An id
     * not among the forty here returns -1.0 even if Catalog knows it, and COURAGE returns -1.0 if
     * Catalog has no ability for it.
     */
    public static double effectiveCost(String id) {
        Catalog.Ability ability = Catalog.INSTANCE.ability(id);
        // Both conditions matter: an id known to Catalog but absent from DESCRIPTIONS yields -1,
        // and so does an id with a description but no catalog ability. The contains check is a
        // hash lookup on the key set, so it costs the same for any id.
        return ability == null || !implemented().contains(id) ? -1 : ability.cost();
    }
    /**
     * Same gating as effectiveCost, but returns the catalog cooldown in ticks as a long. A
     * negative result means the id is unknown or not implemented, so a caller must check for it
     * before using the value as a duration.
     */
    public static long effectiveCooldown(String id) {
        Catalog.Ability ability = Catalog.INSTANCE.ability(id);
        return ability == null || !implemented().contains(id) ? -1 : ability.cooldownTicks();
    }
    // Lookup order: signature key, then aura key, then revised text, then the built-in description.
    public static String description(String id) {
        // FLAME is answered first with a fixed string. For it, none of the signature, aura or
        // revision registries is consulted, and its DESCRIPTIONS entry is never returned. A null
        // id throws NullPointerException here, because equals is called on it.
        if (id.equals(FLAME)) return "lotm.aim.solar";
        // Returned even when an aura or revision also exists for the same id, so adding a
        // signature spec for an id hides its aura and revised text.
        SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
        if (signature != null) return signature.key();
        AuraDefinitions.Aura aura = AuraDefinitions.get(id);
        // Computed eagerly even when an aura was found; in that case its result is discarded by
        // the ternary below.
        String revised = SkillRevisions.description(id);
        // Example: an id with both an aura and a revised text returns the aura's descriptionKey().
        // An id with only a revision returns that text. An id with neither returns the map text,
        // or null if it is not one of the forty ids here.
        return aura != null ? aura.descriptionKey() : revised != null ? revised : DESCRIPTIONS.get(id);
    }
}
