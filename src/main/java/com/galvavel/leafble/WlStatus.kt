/*
 * Maps integer status codes to named states: fromCode turns 0 to 3 into their entries and any
 * other code, including 255, into UNKNOWN.
 */
package com.galvavel.leafble

enum class WlStatus(val intvalue : Int){
    OK(0),
    FAILED(1),
    AUTHENTICATED(2),
    COMPLETE(3),
    UNKNOWN(255);
    companion object
    {
        fun fromCode(code: Int): WlStatus
        {
            return when(code){
                OK.intvalue -> OK
                FAILED.intvalue -> FAILED
                AUTHENTICATED.intvalue -> AUTHENTICATED
                COMPLETE.intvalue -> COMPLETE
                else -> UNKNOWN
            }

        }
    }

}
