/*
 * StripeApi: a plain stand-in of the card payment service (Stripe's API) that TCMPay confirms
 * payments with (the setting config_stripe_url, TCMPayStripe.apiUrl). It is a billing service and
 * not rebuilt: every confirmation is answered unpaid, as a declined card (402):
 *
 *   POST /stripe/v1/payment_intents/{intent}/confirm   402 {"error": {"type": "card_error", "code": "card_declined", ...}}
 */
package com.vallenor.stubs;

final class StripeApi {

    private StripeApi() {
    }

    static void register(StubServer s) {
        s.route("POST", "/stripe/v1/payment_intents/{intent}/confirm", req -> StubServer.Response.json(402,
                "{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\","
                        + "\"payment_intent\":{\"id\":\"" + req.params.get("intent").replace("\"", "") + "\",\"status\":\"requires_payment_method\"}}}"));
    }
}
