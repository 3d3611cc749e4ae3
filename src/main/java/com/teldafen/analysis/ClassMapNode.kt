package com.teldafen.analysis

/**
 * One dependency jar, or the app's own classes: its name, size, scopes and classes.
 */
class ClassMapNode {
    /**
     * The tests expect "Project" here for the app's own classes.
     */
    var modelName: String = ""
    var size: Long = 0L
    var scopes: String = ""
    var classNodeList: MutableList<ClassNode> = arrayListOf()
}
