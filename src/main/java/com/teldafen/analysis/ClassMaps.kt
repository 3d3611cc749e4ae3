package com.teldafen.analysis

/**
 * Root of classMaps.json: one node per dependency jar, then the Project node.
 */
class ClassMaps {
    /**
     * ExampleBuildIT expects the dependency jars in declaration order, with Project last.
     */
    var classMapNodes: MutableList<ClassMapNode> = arrayListOf()
}
