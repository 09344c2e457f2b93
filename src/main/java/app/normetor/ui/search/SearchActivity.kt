package app.normetor.ui.search

import android.os.Bundle
import app.normetor.R
import app.normetor.ui.common.BaseActivity

/**
 * Busca. Por enquanto só abre a tela; a busca em si ainda não existe.
 */
class SearchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!requireCatalogOrRestart()) return
        setContentView(R.layout.activity_search)
    }
}
