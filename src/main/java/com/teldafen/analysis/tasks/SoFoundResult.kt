/*
 * Gson record of one dependency's coordinates and its .so directories.
 */
package com.teldafen.analysis.tasks

class SoFoundResult {
    var group: String = ""
    var name: String = ""
    var version: String = ""
    var libs: List<LibsNode> = arrayListOf()
}
