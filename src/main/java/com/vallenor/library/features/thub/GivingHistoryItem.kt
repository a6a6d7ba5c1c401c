package com.vallenor.library.features.thub

import android.os.Bundle
import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry
import java.util.Date

/**
 * One gift of the signed-in user (GivingHistoryRepository): amount in the currency (ISO code),
 * how it was paid (paymentType "card", "bank" or another, with the card brand and last 4 digits)
 * and the fund it went to.
 */
class GivingHistoryItem(
    override val church: Church,
    override val id: String,
    val currency: String?,
    val amount: Number,
    override val date: Date?,
    val brand: String?,
    val paymentType: String?,
    val card4: String?,
    val fund: String?
) : Entry {

    override val statLogParamters: MutableMap<String, String> = HashMap()

    override var areaId: String? = null

    override val title: String?
        get() = fund

    override val summary: String?
        get() = null

    override val imageURL: String?
        get() = null

    override val videoURL: String?
        get() = null

    override fun getArguments(): Bundle = Bundle().apply { putString("com.vallenor.XTRA_ENTRY_ID", id) }

    override fun hasImageURL(): Boolean = false

    override fun hasVideoURL(): Boolean = false
}
