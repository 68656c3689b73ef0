/*
 * Base web address and the main and login page addresses built on it.
 */
package com.alnono.parking

class Constants {
    companion object {
        val WEB_URL = "https://web.parking-service.example"
        val WEB_MAIN_URL = "$WEB_URL/main"
        val WEB_LOGIN_URL = "$WEB_URL/login"
    }
}
