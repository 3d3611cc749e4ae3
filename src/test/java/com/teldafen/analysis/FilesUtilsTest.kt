/*
 * Unit tests of FilesUtils, each working in its own temp directory because JUnit creates a new
 * instance, and so a new tmp, for every test method.
 */
package com.teldafen.analysis

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FilesUtilsTest {
    private val tmp: File = Files.createTempDirectory("files-utils").toFile()

    /**
     * Writes in.zip with the entries in the given order; a null text gives an entry with no data,
     * used for directory entries ending in a slash.
     */
    private fun zip(vararg entries: Pair<String, String?>): File {
        val file = File(tmp, "in.zip")
        ZipOutputStream(FileOutputStream(file)).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                text?.let { out.write(it.toByteArray()) }
                out.closeEntry()
            }
        }
        return file
    }

    @Test
    fun zipToClassExtractsFilesUnderDirectoryEntriesAndSkipsEscapingOnes() {
        // The ../ entry checks that extraction never writes outside out.
        val zip = zip("com/" to null, "com/a/" to null, "com/a/A.class" to "class A",
                "res/" to null, "res/r.txt" to "r", "../evil.txt" to "evil")
        val out = File(tmp, "out")
        // A file present before the call must be gone after it, so zipToClass empties the output
        // folder first.
        File(out, "stale.txt").apply { parentFile.mkdirs(); writeText("old") }

        // The result is the output path it was given.
        assertEquals(out.path, FilesUtils.zipToClass(zip.path, out.path))

        assertEquals("class A", File(out, "com/a/A.class").readText())
        assertEquals("r", File(out, "res/r.txt").readText())
        assertTrue(File(out, "com").isDirectory)
        assertFalse(File(out, "stale.txt").exists())
        assertFalse(File(tmp, "evil.txt").exists())
    }

    @Test
    fun fileToZipCopiesOntoTheTargetAndLeavesTheSource() {
        val source = File(tmp, "app.apk").apply { writeText("apk") }
        val target = File(tmp, "deep/dir/app.zip")
        target.parentFile.mkdirs()
        target.writeText("old")

        // Source is copied onto a target that already exists, replacing its content.
        val result = FilesUtils.fileToZip(source.path, target.path, "zip")

        assertEquals(target, result)
        assertEquals("apk", target.readText())
        assertEquals("apk", source.readText())
        // getAllFiles lists files only, so the deep and dir folders do not appear.
        assertEquals(listOf(target), FilesUtils.getAllFiles(File(tmp, "deep")))
    }

    @Test
    fun createDirKeepsAnExistingDirectoryUnlessCleared() {
        val dir = File(tmp, "keep")
        File(dir, "sub/a.txt").apply { parentFile.mkdirs(); writeText("a") }

        // With false an existing directory is kept untouched and false returned; the default
        // clears its content and returns true.
        assertFalse(FilesUtils.createDir(dir.path, false))
        assertEquals(listOf(File(dir, "sub/a.txt")), FilesUtils.getAllFiles(dir))
        assertTrue(FilesUtils.createDir(dir.path))
        assertEquals(emptyList<File>(), FilesUtils.getAllFiles(dir))
    }
}
