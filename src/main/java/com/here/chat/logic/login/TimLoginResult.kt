/*
 * Code and description of a login outcome; the one-argument constructor sets code 0.
 */
package com.here.chat.logic.login

data class TimLoginResult(var code: Int, var description: String) {
    constructor(description: String) : this(0, description)
}
