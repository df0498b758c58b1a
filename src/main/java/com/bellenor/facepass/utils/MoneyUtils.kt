/*
 * Validates amount strings, parses valid ones to Double, and formats a Double as a whole number or
 * with two decimals.
 */
package com.bellenor.facepass.utils

object MoneyUtils {
    /**
     * Accepts 12, 12.5 and 12.50 but rejects .5, 12., 12.345, signs and thousands separators.
     */
    private const val AMOUNT_REGEX = "^(\\d+)(\\.\\d{1,2})?$"
    private val amountPattern = AMOUNT_REGEX.toRegex()

    fun isValid(amount: String): Boolean {
        if (amount.isBlank()) return false
        return amountPattern.matches(amount.trim())
    }
    fun parseAmount(amount: String): Double? {
        return if (isValid(amount)) amount.toDouble() else null
    }

    fun formatCurrency(amount: Double): String {
        // Example: 100.0 gives 100 and 12.5 gives 12.50; String.format uses the default locale, so
        // some locales print a decimal comma.
        return if (amount % 1 == 0.0) {
            // 整数格式（例如，"100"）
            amount.toInt().toString()
        } else {
            // 保留两位小数的格式
            String.format("%.2f", amount)
        }
    }
}
