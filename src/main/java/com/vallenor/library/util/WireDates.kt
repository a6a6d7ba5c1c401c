package com.vallenor.library.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Calendar dates as the People profile API sends them: ISO "yyyy-MM-dd" text.

/** The date as the People profile API writes it ("1990-04-23"). */
fun LocalDate.toWDate(): String = format(DateTimeFormatter.ISO_LOCAL_DATE)

/** Reads a People profile API date ("1990-04-23"). */
fun String.toLocalDate(): LocalDate = LocalDate.parse(this, DateTimeFormatter.ISO_LOCAL_DATE)
