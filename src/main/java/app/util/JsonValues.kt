package app.util

import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * A whole number from a JSON value: an Int as it is, a Long or a finite whole Double or Float
 * inside the Int range; null for JSON null, booleans, strings, fractions and anything else.
 */
fun Any?.toJsonIntOrNull(): Int? = when (this) {
    null, JSONObject.NULL -> null
    is Int -> this
    is Long -> if (this in Int.MIN_VALUE..Int.MAX_VALUE) toInt() else null
    is Double, is Float -> {
        val d = (this as Number).toDouble()
        if (d.isFinite() && d % 1.0 == 0.0 && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else null
    }
    else -> null
}

/** An ISO date (yyyy-MM-dd), or null for null, blank or unparsable text. */
fun String?.toLocalDateOrNull(): LocalDate? {
    if (isNullOrBlank()) return null
    return try {
        LocalDate.parse(this)
    } catch (e: DateTimeParseException) {
        null
    }
}
