package app.normetor.update

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Dá ao instalador de pacotes uma URI `content://` para o APK mantido em
 * [AppUpdater.updatesDir], só para leitura.
 *
 * CONTA COM: o download do APK precisa gravar em [AppUpdater.updatesDir].
 * Arquivos fora desse diretório não são servidos.
 */
class UpdateFileProvider : ContentProvider() {

    /**
     * uriFor keeps only file.name and drops the parent directory, so fileFor looks the name up in
     * updatesDir; a file kept anywhere else is not served.
     */
    companion object {
        /**
         * Must equal the authority this provider is registered under, or URIs from uriFor resolve
         * to nothing.
         */
        const val AUTHORITY = "app.normetor.updates"

        /**
         * URI de conteúdo pública para [file]. Mora aqui para as duas pontas ficarem
         * juntas: o host que a monta e o handler que a resolve.
         */
        fun uriFor(file: File): Uri =
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(file.name)
                .build()
    }

    /**
     * Nothing to set up; context is read on each call in fileFor.
     */
    override fun onCreate(): Boolean = true

    /** Só entrega arquivos dentro do nosso diretório de updates; nome sanitizado. */
    @Throws(FileNotFoundException::class)
    private fun fileFor(uri: Uri): File {
        // Context is null until the provider is attached; reporting it as FileNotFoundException
        // keeps one error path for callers.
        val ctx = context ?: throw FileNotFoundException("sem contexto")
        // lastPathSegment is decoded, so an encoded %2F arrives as '/' and is refused; with no '/'
        // or '..', File(dir, name) stays inside updatesDir.
        val name = uri.lastPathSegment
            ?.takeIf { it.isNotBlank() && !it.contains('/') && !it.contains("..") }
            ?: throw FileNotFoundException(uri.toString())
        val dir = AppUpdater.updatesDir(ctx)
        val f = File(dir, name)
        // Refuses both missing names and directories.
        if (!f.isFile) throw FileNotFoundException(uri.toString())
        return f
    }

    /**
     * The mode is ignored; even a write request gets a read-only descriptor.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    @Throws(FileNotFoundException::class)
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val f = fileFor(uri)
        // Offset 0 and the length at open time: the whole file as one asset.
        return AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0L, f.length())
    }

    /**
     * Same type for every URI, including ones fileFor would reject.
     */
    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? {
        // An unresolvable URI gives a null cursor instead of throwing.
        val f = runCatching { fileFor(uri) }.getOrNull() ?: return null
        // Only DISPLAY_NAME and SIZE are kept, e.g. [_id, _size] becomes [_size]; a null or fully
        // unknown projection gets both.
        val cols = projection
            ?.filter { it == OpenableColumns.SIZE || it == OpenableColumns.DISPLAY_NAME }
            ?.toTypedArray()
            ?.takeIf { it.isNotEmpty() }
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols, 1)
        // Any column that is not SIZE is DISPLAY_NAME, since cols holds only those two.
        cursor.addRow(cols.map { c -> if (c == OpenableColumns.SIZE) f.length() else f.name })
        return cursor
    }

    /**
     * Writes are no-ops: insert gives null, delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
