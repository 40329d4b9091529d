/*
 * Exposes the spot currency code property, defaulting to USD.
 */
package app.feed

abstract class Settings2 {
    companion object {
        val currencyCode: String
            get() = AppProperties.getProperty_defaultValue("spot.currency", "USD")
    }
}
