/*
 * Helpers for file and zip handling: recursive delete and listing, copying a file to a new path
 * under a temporary name, and extracting archive entries into a directory. For extraction,
 * zipToClass first empties the output folder with createDir. startZipCall then walks the entries
 * with a ZipInputStream and hands each one to a ZipRunable on a ten-thread pool, and each worker
 * reads the entry's bytes through the shared ZipFile. The pool shuts down only after every Future
 * is awaited. virtualZipToClass reports each entry's name and size and writes nothing.
 */
package com.teldafen.analysis

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object FilesUtils {

    /**
     * FileWriter opens without append, so existing content is replaced; any exception is printed
     * and swallowed, so callers get no signal of failure.
     */
    fun writeFile(file: File, data: String) {
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
            val bw = BufferedWriter(FileWriter(file))
            bw.write(data)
            bw.flush()
            bw.close()
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Depth-first: children are removed through the recursion before the emptied directory itself;
     * a missing path is a no-op and delete results are ignored.
     */
    fun deleteFile(file: File) {
        if (file.exists()) {
            if (file.isFile) {
                file.delete()
            } else {
                file.list()?.forEach {
                    deleteFile(File("${file.absoluteFile}" + File.separator + it))
                }
                file.delete()
            }
        }
    }

    /**
     * Returns only regular files, recursing into every subdirectory; directories are not listed,
     * and a root where listFiles gives null yields an empty list.
     */
    fun getAllFiles(file: File): List<File> {
        val result = mutableListOf<File>()
        file.listFiles()?.forEach {
            if (it.isDirectory) {
                result.addAll(getAllFiles(it))
            }
            if (it.isFile) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * 文件重命名
     */
    fun fileToZip(filePath: String, outFilePath: String,suffix:String): File {
        val orgFile = File(filePath)
        val toFile = File(outFilePath)
        // The old target is removed first so renameTo can succeed; outFilePath must have a parent
        // directory, since parentFile is dereferenced.
        deleteFile(toFile)
        if (!File(outFilePath).parentFile.exists()) {
            File(outFilePath).parentFile.mkdirs()
        }
        // The source is copied beside the target under a System.currentTimeMillis() name plus the
        // suffix, then renamed onto outFilePath, so the source is never moved; a copy error is
        // printed and rethrown, a failed rename throws RuntimeException.
        val copFile = File(toFile.parentFile.absolutePath+File.separator+System.currentTimeMillis()+".${suffix}")
        try {
            Files.copy(orgFile.toPath(),copFile.toPath())
        }catch (e:Exception){
            println(e)
            throw e
        }
        val b = copFile.renameTo(toFile)
        if (!b) {
            throw RuntimeException("重命名$filePath to $outFilePath 失败")
        }
        return toFile
    }

    /**
     * Errors are printed, not thrown, and outZipPath is returned either way, so a returned path
     * does not prove extraction succeeded.
     */
    fun zipToClass(zipPath: String, outZipPath: String):String {
        try {
            createDir(outZipPath)
            val fileZip = File(zipPath)
            val zipFile = ZipFile(fileZip)
            val zipInput = ZipInputStream(FileInputStream(fileZip))
            // use closes the stream and the ZipFile after startZipCall returns, which happens only
            // once every entry's Future has completed.
            zipFile.use { zipInput.use { startZipCall(zipInput, outZipPath, zipFile,".class") } }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return outZipPath
    }


    /**
     * Streams entries in archive order, passing func each name and size; size is -1 when the entry
     * does not record it.
     */
    fun virtualZipToClass(zipPath: String, func: (String, Long) -> Unit) {
        try {
            val fileZip = File(zipPath)
            val zipInput = ZipInputStream(FileInputStream(fileZip))
            zipInput.use {
                while (true) {
                    val entry = zipInput.nextEntry
                    if (entry != null) {
                        func(entry.name, entry.size)
                    } else {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With clear true (the default) an existing directory is deleted and recreated empty; with
     * clear false it is left as is and false is returned. Otherwise the result is mkdirs().
     */
    fun createDir(destDirName: String, clear: Boolean = true): Boolean {
        val dir = File(destDirName)
        if (dir.exists()) {
            if (!clear) {
                return false
            }
            deleteFile(dir)
        }
        return dir.mkdirs()
    }

    private fun startZipCall(
            zipInput: ZipInputStream,
            outZipPath: String,
            zipFile: ZipFile,
            suffix: String?=null
    ) {
        // zipInput is read sequentially only for entry metadata; the data comes from zipFile, so
        // workers can read different entries at the same time.
        val waitList = mutableListOf<Future<String>>()
        val executor = Executors.newFixedThreadPool(10)
        while (true) {
            val entry = zipInput.nextEntry
            if (entry != null) {
                val outFile = File(outZipPath + File.separator + entry.name)
                // An entry whose resolved path falls outside outZipPath, such as a name containing
                // ../, is skipped and never submitted.
                if (!isInsideDir(File(outZipPath), outFile)) {
                    continue
                }
                val future = executor.submit(
                        ZipRunable(
                                entry,
                                zipFile,
                                outFile,
                                suffix))
                waitList.add(future)
            } else {
                break
            }
        }
        // Blocking on each Future makes the method return only after all extractions end;
        // ZipRunable catches its own exceptions, so a failed entry yields "error" from get()
        // instead of throwing.
        waitList.forEach {
            it.get()
        }
        executor.shutdown()
    }

    /**
     * Both paths are canonicalized, resolving .. and symlinks, before the check; Path.startsWith
     * compares whole name components, so /out2 is not inside /out.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(basePath)
    }

    /**
     * Directory entries return "error" without creating anything, so their folders appear only as
     * parents of files; any exception also yields "error", otherwise the output file's name is
     * returned.
     */
    class ZipRunable(val zipEntry: ZipEntry, val zipFile: ZipFile, val outFile: File,val suffix:String?=null) : Callable<String> {
        override fun call(): String {
            try {
                if (zipEntry.isDirectory) {
                    return "error"
                } else {
                    if (!outFile.parentFile.exists()) {
                        outFile.parentFile.mkdirs()
                    }
                    if (!outFile.exists()) {
                        outFile.createNewFile()
                    }
                    // Copies one byte per read and write until read returns -1 at the end of the
                    // entry.
                    val input = zipFile.getInputStream(zipEntry)
                    val output = FileOutputStream(outFile)
                    var temp = 0
                    while (true) {
                        temp = input.read()
                        if (temp != -1) {
                            output.write(temp)
                        } else {
                            break
                        }
                    }
                    input.close()
                    output.close()
                }
                return outFile.name
            }catch (e:Exception){
                return "error"
            }
        }
    }
}
