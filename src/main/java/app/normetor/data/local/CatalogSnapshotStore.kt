package app.normetor.data.local

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest

/**
 * Snapshots do catálogo em disco, um arquivo por playlist em [dir], gravados com a
 * serialização padrão de Java. A escrita é atômica: grava em `.tmp` e renomeia.
 */
class CatalogSnapshotStore(private val dir: File) {

    /** Falta espaço em disco para gravar o snapshot. */
    class InsufficientSpaceException(message: String) : IOException(message)

    private fun file(id: Long) = File(dir, "snapshot_$id.bin")

    fun exists(id: Long): Boolean = file(id).isFile

    /** O snapshot salvo, ou null se não existe, não pôde ser lido ou é de outra versão de formato. */
    fun readOrNull(id: Long): CatalogSnapshot? = runCatching {
        val f = file(id)
        if (!f.isFile) return null
        ObjectInputStream(BufferedInputStream(f.inputStream())).use { it.readObject() as? CatalogSnapshot }
            ?.takeIf { it.formatVersion == CatalogSnapshot.FORMAT_VERSION }
    }.getOrNull()

    /**
     * Grava [snap] no lugar do anterior. Lança [InsufficientSpaceException] quando o disco
     * não tem espaço; o snapshot anterior continua intacto.
     */
    @Synchronized
    fun write(id: Long, snap: CatalogSnapshot) {
        dir.mkdirs()
        val target = file(id)
        val tmp = File(dir, target.name + ".tmp")
        try {
            ObjectOutputStream(BufferedOutputStream(tmp.outputStream())).use { it.writeObject(snap) }
        } catch (e: IOException) {
            tmp.delete()
            val msg = e.message.orEmpty()
            if ("ENOSPC" in msg || "No space" in msg) {
                throw InsufficientSpaceException("sem espaço para o snapshot: $msg")
            }
            throw e
        }
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("não foi possível substituir ${target.name}")
        }
    }

    fun delete(id: Long) {
        file(id).delete()
    }

    /** Tamanho do snapshot em disco (0 se não existe). */
    fun sizeBytes(id: Long): Long = file(id).length()

    /** Apaga restos `.tmp` de escritas interrompidas (nunca durante uma escrita). */
    @Synchronized
    fun cleanTemporaries() {
        dir.listFiles()?.filter { it.isFile && it.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    companion object {
        /** SHA-256 em hexadecimal minúsculo do texto em UTF-8. */
        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
