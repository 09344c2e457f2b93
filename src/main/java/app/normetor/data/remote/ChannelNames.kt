package app.normetor.data.remote

import java.text.Normalizer
import java.util.Locale

/**
 * Categorização de canais em segmentos temáticos.
 *
 * A "categoria" bruta do canal é agrupada em segmentos amigáveis para navegação,
 * conforme a lista curada de [SEGMENTS].
 *
 * O refinamento por NOME corrige o segmento vindo do grupo quando alguma regra de nome
 * casa. Chaves de match são sempre dobradas via [fold].
 */
object ChannelNames {

    /** Segmentos exibidos na navegação da aba Canais, na ordem de exibição. */
    val SEGMENTS: List<String> = listOf(
        "Abertos",
        "Notícias",
        "Esportes",
        "Filmes",
        "Séries e Novelas",
        "Desenhos e Infantil",
        "Documentários",
        "Variedades e Reality",
        "Música",
        "Culinária e Viagem",
        "Agro e Campo",
        "Educação e Cultura",
        "Religiosos",
        "Governo e Política",
        "Outros",
    )

    /** Categoria (minúscula) → segmento. */
    private val CATEGORY_TO_SEGMENT: Map<String, String> = mapOf(
        "general" to "Abertos",
        "news" to "Notícias",
        "business" to "Notícias",
        "weather" to "Notícias",
        "sports" to "Esportes",
        "movies" to "Filmes",
        "series" to "Séries e Novelas",
        "classic" to "Séries e Novelas",
        "comedy" to "Séries e Novelas",
        "kids" to "Desenhos e Infantil",
        "animation" to "Desenhos e Infantil",
        "family" to "Desenhos e Infantil",
        "entertainment" to "Variedades e Reality",
        "shop" to "Variedades e Reality",
        "documentary" to "Documentários",
        "science" to "Documentários",
        "auto" to "Documentários",
        "music" to "Música",
        "education" to "Educação e Cultura",
        "culture" to "Educação e Cultura",
        "public" to "Educação e Cultura",
        "lifestyle" to "Culinária e Viagem",
        "cooking" to "Culinária e Viagem",
        "travel" to "Culinária e Viagem",
        "outdoor" to "Agro e Campo",
        "religious" to "Religiosos",
        "legislative" to "Governo e Política",
        "undefined" to "Outros",
        "" to "Outros",
    )

    /** Prioridade: quem ganha quando o grupo é multi-categoria. */
    private val PRIORITY: List<String> = listOf(
        "Desenhos e Infantil",
        "Esportes",
        "Notícias",
        "Filmes",
        "Religiosos",
        "Música",
        "Documentários",
        "Governo e Política",
        "Séries e Novelas",
        "Agro e Campo",
        "Culinária e Viagem",
        "Educação e Cultura",
        "Variedades e Reality",
        "Abertos",
        "Outros",
    )

    /**
     * Regras de nome (ordenadas por prioridade; a primeira que casa ganha). Tokens: sem `*` =
     * palavra inteira (`redefine` ≠ `rede`); com `*` = prefixo (`record*` → Record/Records;
     * `noticia*` cobre noticia/noticiario/noticiário). Strings são dobradas, então acentos não
     * importam. Abertos só pega canais-âncora explícitos; os `tv ...` sem categoria definida
     * caem em "Abertos" pelo fallback.
     */
    private val NAME_RULES: List<Pair<String, List<String>>> = listOf(
        "Desenhos e Infantil" to listOf(
            "desenho*", "cartoon*", "toons", "anime*", "kids", "kid", "nick*", "gloob*",
            "baby*", "bob esponja", "oggy", "avatar", "naruto", "one piece", "ra tim bum",
            "turma da monica", "pokemon", "south park", "adult swim", "geekdot", "tokusato",
            "kenan", "icarly", "junior", "infantil",
        ),
        "Religiosos" to listOf(
            "gospel", "evangel*", "catolic*", "cancao nova", "aparecida", "rede vida", "igreja",
            "padre", "novo tempo", "boas novas", "rede familia", "angel tv", "plenitude",
            "fonte tv", "adorar", "gideoes", "biblia", "fe",
        ),
        "Notícias" to listOf(
            "news", "noticia*", "jornal*", "cnn", "globonews", "bandnews", "times brasil", "agromais",
        ),
        "Música" to listOf(
            "music*", "musica*", "karaoke", "radio", "rock*", "pop", "kpop*", "trace", "clip*",
            "mtv classic", "mtv rocks",
        ),
        "Séries e Novelas" to listOf(
            "novela*", "series", "serie", "sitcom", "csi", "ncis", "star trek", "jornada nas estrelas",
            "macgyver", "numbers", "sony channel", "axn", "comedy central", "warner", "strokes",
        ),
        "Filmes" to listOf("filme*", "cine", "cinema", "movie*", "telecine", "studio universal", "tnt", "netmovies", "terror", "suspense"),
        "Esportes" to listOf("sport*", "esporte*", "futebol", "combate", "luta*", "fight*", "espn", "sportv", "premiere", "canal off", "ufc"),
        "Documentários" to listOf(
            "history", "historia", "discovery", "smithsonian", "natureza", "animais", "investigacao",
            "policial", "crime*", "misterios", "aliens", "documentario*", "nat geo", "paisagens",
            "encantador", "emergencia",
        ),
        "Agro e Campo" to listOf("agro*", "rural", "boi", "criador", "terra viva", "fish", "pesca"),
        "Culinária e Viagem" to listOf(
            "cozinha", "chef", "food", "kfood", "tastemade", "viage*", "travel", "turismo",
            "pet", "pets", "petlovers", "tlc", "receita*",
        ),
        "Governo e Política" to listOf("camara", "senado", "assembleia", "justica", "gov", "legislativ*", "alesp"),
        "Educação e Cultura" to listOf(
            "educa*", "futura", "universitari*", "unitv", "ufop", "ufg", "mackenzie", "sesc",
            "arte", "artes", "tve", "rede minas", "cultura",
        ),
        "Variedades e Reality" to listOf("mtv", "reality", "show", "lifetime", "a&e", "e!", "bet", "failarmy", "funny", "tiktok", "facebook"),
        "Abertos" to listOf("globo", "sbt", "record*", "band", "redetv", "rede tv", "tv brasil", "cnt", "tv gazeta"),
    )

    /** Cada regra compilada num único regex (boundary esquerda; prefixo ou boundary direita). */
    private val NAME_REGEX: List<Pair<String, Regex>> = NAME_RULES.map { (segment, tokens) ->
        segment to Regex(
            "(?<![\\p{L}\\p{N}])(?:" +
                tokens.joinToString("|") { t ->
                    if (t.endsWith('*')) Regex.escape(t.dropLast(1)) + "[\\p{L}\\p{N}]*"
                    else Regex.escape(t) + "(?![\\p{L}\\p{N}])"
                } +
                ")",
        )
    }

    // ── Limpeza de nome de exibição ──────────────────────────────────────────
    private val TECH_TAGS =
        Regex("""\s*(\(\s*\d{3,4}[pi]\s*\)|\[[^\]]*\]|\((United States|Brazil|Brasil|Portugal|USA|US)\))""", RegexOption.IGNORE_CASE)
    /**
     * Unlike TECH_TAGS, this regex is case-sensitive, so "br" or "brazil" in lowercase is kept.
     */
    private val COUNTRY_SUFFIX = Regex("""\s+(Latin America( Brazil)?|BR|Brazil)$""")
    /**
     * This matches only runs of two or more whitespace characters, so a lone tab is not turned
     * into a space.
     */
    private val SPACES = Regex("""\s{2,}""")
    /**
     * This matches letter runs only, so each accent lookup gets a whole word and no digits.
     */
    private val WORD = Regex("\\p{L}+")

    /** Palavras do Brasil ASCII → forma com acento. Chaves em minúsculas (acentos já tirados). */
    private val ACCENTS: Map<String, String> = listOf(
        "Acao" to "Ação", "Aguas" to "Águas", "Alianca" to "Aliança", "Amapa" to "Amapá",
        "Animacao" to "Animação", "Belem" to "Belém", "Brasilia" to "Brasília", "Calca" to "Calça",
        "Camara" to "Câmara", "Cancao" to "Canção", "Catolica" to "Católica", "Catolico" to "Católico",
        "Ceara" to "Ceará", "Ciencia" to "Ciência", "Cinturao" to "Cinturão", "Classico" to "Clássico",
        "Classicos" to "Clássicos", "Classica" to "Clássica", "Classicas" to "Clássicas", "Colecao" to "Coleção",
        "Comedia" to "Comédia", "Comedias" to "Comédias", "Comunicacao" to "Comunicação", "Conexao" to "Conexão",
        "Coracao" to "Coração", "Cuiaba" to "Cuiabá", "Difusao" to "Difusão", "Documentario" to "Documentário",
        "Documentarios" to "Documentários", "Educacao" to "Educação", "Evangelizacao" to "Evangelização",
        "Familia" to "Família", "Goias" to "Goiás", "Goiania" to "Goiânia", "Historia" to "História",
        "Historias" to "Histórias", "Informacao" to "Informação", "Inspiracao" to "Inspiração",
        "Investigacao" to "Investigação", "Joao" to "João", "Juridico" to "Jurídico", "Lider" to "Líder",
        "Mae" to "Mãe", "Maes" to "Mães", "Maceio" to "Maceió", "Marica" to "Maricá",
        "Medico" to "Médico", "Medicos" to "Médicos", "Metropole" to "Metrópole", "Milhao" to "Milhão",
        "Missao" to "Missão", "Musica" to "Música", "Musicas" to "Músicas", "Nacao" to "Nação",
        "Noticia" to "Notícia", "Noticias" to "Notícias", "Obsessao" to "Obsessão", "Paixao" to "Paixão",
        "Parana" to "Paraná", "Piaui" to "Piauí", "Policia" to "Polícia", "Radio" to "Rádio",
        "Ribeirao" to "Ribeirão", "Sao" to "São", "Saude" to "Saúde", "Sertao" to "Sertão",
        "Televisao" to "Televisão", "Tedio" to "Tédio", "Uniao" to "União", "Vitoria" to "Vitória",
        "Estadio" to "Estádio", "Opcao" to "Opção", "Programacao" to "Programação", "Caes" to "Cães",
        "Cecilia" to "Cecília", "Cicero" to "Cícero", "Cientifica" to "Científica", "Comunitaria" to "Comunitária",
        "Critica" to "Crítica", "Diario" to "Diário", "Emergencia" to "Emergência", "Ficcao" to "Ficção",
        "Geracao" to "Geração", "Gideoes" to "Gideões", "Grao" to "Grão", "Jundiai" to "Jundiaí",
        "Justica" to "Justiça", "Macapa" to "Macapá", "Misterios" to "Mistérios", "Monica" to "Mônica",
        "Negocio" to "Negócio", "Negocios" to "Negócios", "Petropolis" to "Petrópolis", "Profissao" to "Profissão",
        "Romantica" to "Romântica", "Romantico" to "Romântico", "Rondonopolis" to "Rondonópolis",
        "Seculo" to "Século", "Vicosa" to "Viçosa",
    ).associate { it.first.lowercase(Locale.ROOT) to it.second }

    /**
     * After NFD, accents become separate nonspacing marks. Removing them turns "Notícias" into
     * "noticias" and "ç" into "c".
     */
    private val MARKS = Regex("\\p{Mn}+")

    /**
     * Segmento do grupo: entre as categorias separadas por `;`, a de MAIOR prioridade
     * (menor índice em [PRIORITY]). null se alguma categoria for desconhecida.
     */
    fun segmentOf(group: String): String? {
        // The `return null` inside `map` exits segmentOf itself, so one unknown category makes the
        // whole group null. An empty group splits to [""], which maps to "Outros".
        val segs = group.split(';').map { it.trim().lowercase(Locale.ROOT) }
            .map { CATEGORY_TO_SEGMENT[it] ?: return null }
        // Never null here, since split always yields at least one element and PRIORITY lists every
        // mapped segment. For example, "news;kids" gives Notícias (index 2) and Desenhos e
        // Infantil (index 0), so Desenhos e Infantil wins.
        return segs.minByOrNull { PRIORITY.indexOf(it) }
    }

    /**
     * Segmento do canal para a vista do usuário: dá prioridade ao sinal do NOME (corrige
     * o grupo) quando há uma regra que case; senão o grupo; fallback `tv`/`rede`/`canal`
     * em "Outros" → Abertos. null se o grupo não tem segmento.
     */
    fun segmentFor(name: String, group: String): String? {
        // The group is checked before the name, so a null group stays null even when a name rule
        // would match.
        val byGroup = segmentOf(group) ?: return null
        // Tags like "(1080p)" or "[...]" are removed before matching, and folding drops accents
        // and case so the unaccented lowercase tokens can match.
        val f = fold(cleanName(name))
        // Rules are tried in NAME_RULES order and the first match wins. "ESPN News" matches
        // Notícias ("news") before Esportes ("espn") is ever checked.
        NAME_REGEX.firstOrNull { it.second.containsMatchIn(f) }?.let { return it.first }
        // This applies only when no name rule matched and the group resolved to "Outros". The
        // trailing space in each prefix keeps "tvn..." from counting.
        if (byGroup == "Outros" && (f.startsWith("tv ") || f.startsWith("rede ") || f.startsWith("canal "))) {
            return "Abertos"
        }
        return byGroup
    }

    /** Ordem do segmento na navegação (desconhecidos vão ao fim). */
    fun segmentOrder(name: String): Int = SEGMENTS.indexOf(name).takeIf { it >= 0 } ?: SEGMENTS.size

    /**
     * Nome limpo com acentos para exibição. `stripTags=true` remove tags técnicas e
     * sufixos de país; `false` só repõe acentos. O sufixo de país só é removido se o
     * resto tiver espaço ou ao menos 3 caracteres; se nada restar, cai no nome bruto.
     */
    fun cleanName(raw: String, stripTags: Boolean = true): String {
        // Tags are replaced by a space rather than removed, so the words around them do not fuse.
        // SPACES then collapses the resulting runs.
        val base = SPACES.replace(
            (if (stripTags) TECH_TAGS.replace(raw, " ") else raw),
            " ",
        ).trim().let { b ->
            if (!stripTags) return@let b
            // COUNTRY_SUFFIX is case-sensitive and anchored at the end, so only one trailing
            // suffix is removed. "Globo BR" becomes "Globo", but "TV BR" would leave "TV" (no
            // space, 2 characters), so the original is kept.
            val stripped = COUNTRY_SUFFIX.replace(b, "").trim()
            if (" " in stripped || stripped.length >= 3) stripped else b
        }
        // This happens when everything was a tag, for example raw "[HD]". The trimmed raw name is
        // returned without accent restoration.
        if (base.isEmpty()) return raw.trim()
        // WORD matches letters only, so digits and punctuation split words. In "Sao2", "Sao" still
        // becomes "São".
        return WORD.replace(base) { accent(it.value) }
    }

    private fun accent(word: String): String {
        val key = word.lowercase(Locale.ROOT)
        // ACCENTS keys are lowercased with the same locale, so lookup is case-insensitive. Unknown
        // words come back unchanged.
        val mapped = ACCENTS[key] ?: return word
        // Preserva a caixa da palavra na origem: ALL CAPS → mapeado em maiúsculas
        // ("NOTICIA" → "NOTÍCIA"); primeira maiúscula → forma mapeada ("Acao" → "Ação");
        // primeira minúscula → minúsculas ("acao" → "ação").
        return when {
            // A single uppercase letter skips this branch and is treated as a capitalized word.
            word.length > 1 && word.all { it.isUpperCase() } -> mapped.uppercase(Locale.ROOT)
            // Mixed case such as "NoTicia" lands here and takes the mapped form "Notícia" as is.
            word.first().isUpperCase() -> mapped                 // Acao → Ação
            else -> mapped.lowercase(Locale.ROOT)                // acao → ação
        }
    }

    /**
     * Chave de busca insensível a acentos/caixa: NFD → remove marcas combinantes →
     * minúsculas. ("ação"/"acao"/"Ação" → "acao".)
     */
    fun fold(s: String): String =
        MARKS.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)
}
