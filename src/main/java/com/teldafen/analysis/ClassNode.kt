package com.teldafen.analysis

/**
 * One class entry: its path and size.
 */
class ClassNode {
    var size: Long = 0L
    /**
     * A path inside the jar, such as com/example/plain/Greeter.class.
     */
    var className: String = ""
}
