/*
 * Gives each thematic channel segment an icon looked up by its exact name and a tint colour chosen
 * by its position.
 */
package app.normetor.ui.common

import app.normetor.R

/**
 * Ícones e cores dos segmentos temáticos de canais.
 */
object Segments {
    private val ICONS = mapOf(
        "Abertos" to R.drawable.ic_seg_tv,
        "Notícias" to R.drawable.ic_seg_news,
        "Esportes" to R.drawable.ic_seg_sport,
        "Filmes" to R.drawable.ic_seg_film,
        "Séries e Novelas" to R.drawable.ic_seg_series,
        "Desenhos e Infantil" to R.drawable.ic_seg_kids,
        "Documentários" to R.drawable.ic_seg_doc,
        "Variedades e Reality" to R.drawable.ic_seg_star,
        "Música" to R.drawable.ic_seg_music,
        "Culinária e Viagem" to R.drawable.ic_seg_food,
        "Agro e Campo" to R.drawable.ic_seg_agro,
        "Educação e Cultura" to R.drawable.ic_seg_edu,
        "Religiosos" to R.drawable.ic_seg_faith,
        "Governo e Política" to R.drawable.ic_seg_gov,
        "Outros" to R.drawable.ic_seg_more
    )

    /**
     * The match is exact, including case and accents. Any name not listed, including a misspelt
     * one, gets the TV icon.
     */
    fun icon(name: String): Int = ICONS[name] ?: R.drawable.ic_seg_tv

    private val TINTS = intArrayOf(
        R.color.brand_green, R.color.brand_cyan, R.color.brand_lime
    )

    /**
     * Tints repeat every three entries: index 4 gives 4 % 3 = 1, which is brand_cyan.
     */
    fun tint(index: Int): Int = TINTS[index % TINTS.size]
}
