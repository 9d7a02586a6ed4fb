/*
 * Validates phone numbers and passwords with plain string checks, and each check has a second name
 * that forwards to it. The regex must match the whole string, so "12345678901" passes while
 * "+12345678901" or a ten-digit value fails.
 */
package app.io

/**
 * Input checks for the account forms.
 */
object PhoneUtils {

    /** A mainland mobile number: 11 digits starting with 1. */
    fun isPhoneNumber(phone: String?): Boolean = phone != null && phone.matches(Regex("1\\d{10}"))

    fun isPhoneValid(phone: String?): Boolean = isPhoneNumber(phone)

    /** 6 to 20 characters, none of them whitespace. */
    fun isPasswordValid(password: String?): Boolean =
        password != null && password.length in 6..20 && password.none { it.isWhitespace() }

    fun isValidPassword(password: String?): Boolean = isPasswordValid(password)
}
