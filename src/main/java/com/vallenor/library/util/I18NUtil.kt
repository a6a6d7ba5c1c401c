package com.vallenor.library.util

import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import java.util.Locale

/**
 * Country and US state names for addresses (the user's profile): countries by their ISO 3166 code,
 * US states by their postal code.
 */
object I18NUtil {

    /**
     * Every ISO 3166 country, its name in the device's language → its two-letter code.
     */
    fun getIsoCountriesByNamesMap(): BiMap<String, String> {
        val countries = HashBiMap.create<String, String>()
        for (code in Locale.getISOCountries()) {
            val name = Locale("", code).displayCountry
            if (name.isNotBlank() && !countries.containsKey(name)) {
                countries[name] = code
            }
        }
        return countries
    }

    /**
     * The states of the USA (and its capital district), postal code → name.
     */
    val usaStatesNamesByCode: Map<String, String> = linkedMapOf(
        "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas", "CA" to "California",
        "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware", "DC" to "District of Columbia",
        "FL" to "Florida", "GA" to "Georgia", "HI" to "Hawaii", "ID" to "Idaho", "IL" to "Illinois",
        "IN" to "Indiana", "IA" to "Iowa", "KS" to "Kansas", "KY" to "Kentucky", "LA" to "Louisiana",
        "ME" to "Maine", "MD" to "Maryland", "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota",
        "MS" to "Mississippi", "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska", "NV" to "Nevada",
        "NH" to "New Hampshire", "NJ" to "New Jersey", "NM" to "New Mexico", "NY" to "New York",
        "NC" to "North Carolina", "ND" to "North Dakota", "OH" to "Ohio", "OK" to "Oklahoma", "OR" to "Oregon",
        "PA" to "Pennsylvania", "RI" to "Rhode Island", "SC" to "South Carolina", "SD" to "South Dakota",
        "TN" to "Tennessee", "TX" to "Texas", "UT" to "Utah", "VT" to "Vermont", "VA" to "Virginia",
        "WA" to "Washington", "WV" to "West Virginia", "WI" to "Wisconsin", "WY" to "Wyoming"
    )
}
