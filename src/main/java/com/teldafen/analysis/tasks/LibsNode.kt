/*
 * Holds one directory's name as group and its .so file names.
 */
package com.teldafen.analysis.tasks

class LibsNode {
    var group: String = ""
    var soList: List<String> = arrayListOf()
}
