package duplicate.photos.cleaner.app.core.util

import java.io.File

object FileDeleter {

    /** Deletes the file; true when it is gone. */
    fun delete(file: File): Boolean = file.delete() || !file.exists()
}
