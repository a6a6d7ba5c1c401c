package com.cyvaro.kmm.pay

import com.vallenor.library.LibApplication
import com.vallenor.library.R

/**
 * Where TCMPay confirms card payments (Stripe's API). Its address is the setting
 * config_stripe_url: the stub server's stand-in of the billing service, which answers unpaid.
 */
object TCMPayStripe {
    @JvmStatic
    var apiUrl: String = LibApplication.getInstance().getString(R.string.config_stripe_url)
}
