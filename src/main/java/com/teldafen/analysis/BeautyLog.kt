/*
 * Prints banner lines that mark where a named step starts and ends, and a framed block of free
 * text, either through a Gradle Logger at error level or to standard output with println.
 */
package com.teldafen.analysis

import org.gradle.api.logging.Logger

object BeautyLog {

    /**
     * isStart picks the arrow direction: an opening banner ends in >>>> and a closing one begins
     * with <<<<, so a start/end pair brackets the output between them.
     */
    fun log(tag: String, isStart: Boolean,logger: Logger) {
        if (isStart) {
            logger.error("\n=========================================== $tag ======================================== >>>>\n")
        } else {
            logger.error("\n<<<< ======================================= $tag ===========================================\n")
        }
    }

    fun log(tag: String, isStart: Boolean) {
        if (isStart) {
            println("\n=========================================== $tag ======================================== >>>>\n")
        } else {
            println("\n<<<< ======================================= $tag ===========================================\n")
        }
    }

    /**
     * Frames info between two identical separator lines; the println overload below prints it with
     * no frame.
     */
    fun dog(info: String,logger: Logger) {
        logger.error("\n=================================================================================== >>>>\n")
        logger.error(info)
        logger.error("\n=================================================================================== >>>>\n")
    }

    fun dog(info: String) {
        println(info)
    }

}
