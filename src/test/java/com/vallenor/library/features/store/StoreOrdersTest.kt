/*
 * Runs the store's cart and checkout for organization 501 against the stub server, with a
 * different shopper signed in for each test. setUp points the pay data manager at the production
 * environment for "501". tearDown empties the local cart and restores the card payment URL from
 * config, which the paid-order test redirects to a route of its own. fillCart signs in and adds
 * three items of two products. The card is declined by default, so the order stays pending and the
 * cart is kept; with the test's own route, the order completes and the cart is cleared.
 */
package com.vallenor.library.features.store

import com.cyvaro.kmm.pay.TCMPay
import com.cyvaro.kmm.pay.TCMPayDataManager
import com.cyvaro.kmm.pay.TCMPayStripe
import com.vallenor.library.R
import com.vallenor.library.ShadowGoogleApiAvailability
import com.vallenor.library.TestServer
import com.vallenor.library.features.thub.THubTestSignIn
import com.vallenor.stubs.StubServer
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The store of church 9001's organization (501) through TCMPayDataManager, signed in, on the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class StoreOrdersTest {

    @Before
    fun setUp() {
        TestServer.get()
        // The environment and the organization id "501" are set before each test, ahead of any
        // sign-in or item fetch.
        TCMPayDataManager.setupEnvironment(TCMPay.ENV.PRODUCTION, "501")
    }

    @After
    fun tearDown() {
        // The cart is cleared between tests, so each one counts only the items it added itself.
        TCMPayDataManager.clearLocalCart()
        // The paid-order test replaces apiUrl. Restoring it from config keeps that route from
        // reaching later tests in the same run.
        TCMPayStripe.apiUrl = RuntimeEnvironment.getApplication().getString(R.string.config_stripe_url)
    }

    /** Signs the shopper in and puts two study Bibles (25.00) and a mug (8.00) in the cart. */
    private fun fillCart(shopper: String) = runBlocking {
        THubTestSignIn.signIn(shopper, null)
        // Fetches the organization's items with no category filter or search query; first() throws
        // if a product name is missing.
        val items = TCMPayDataManager.fetchItems(null, searchQuery = null)
        val bible = items.first { it.name == "Study Bible" }
        TCMPayDataManager.addToCart(bible)
        TCMPayDataManager.addToCart(items.first { it.name == "Church Mug" })
        // The Bible goes in twice, around the mug, so the cart has two lines with quantities 2 and
        // 1.
        TCMPayDataManager.addToCart(bible)
    }

    @Test
    fun theCartCountsAndTotalsAndAnUnpaidOrderIsRefusedAndKeepsTheCart() {
        fillCart("ann.shopper@example.org")
        assertEquals(2, TCMPayDataManager.fetchLocalCart().size)
        assertEquals(3, TCMPayDataManager.getCartItemCount())
        // Totals are in cents: 2 × 2500 + 800 = 5800.
        assertEquals(2 * 2500 + 800, TCMPayDataManager.getCartTotalCost())

        // the billing stand-in declines every card
        val refused = assertThrows(ClientRequestException::class.java) {
            runBlocking { TCMPayDataManager.placeOrder("pm_card") }
        }
        // A declined payment surfaces as a ClientRequestException with status 402, and the three
        // items stay in the cart.
        assertEquals(402, refused.response.status.value)
        assertEquals(3, TCMPayDataManager.getCartItemCount())
        val history = runBlocking { TCMPayDataManager.fetchOrderHistory() }
        // The order is still recorded, one pending entry per cart line, in the order the products
        // were first added.
        assertEquals(listOf("Study Bible" to "pending", "Church Mug" to "pending"), history.map { it.product.name to it.status })
    }

    @Test
    fun aPaidOrderIsCapturedAndTheCartCleared() {
        // paid: a card payment service of this test alone, which confirms every payment
        val server: StubServer = TestServer.get()
        // The route echoes the {intent} path parameter back as the id, with status "succeeded",
        // for any intent confirmed under this prefix.
        server.route("POST", "/test-paid/v1/payment_intents/{intent}/confirm") { req ->
            StubServer.Response.json(200, "{\"id\":\"" + req.params["intent"] + "\",\"status\":\"succeeded\"}")
        }
        // Points card payments at the route above; tearDown puts the configured URL back.
        TCMPayStripe.apiUrl = server.baseUrl + "test-paid/v1"
        fillCart("bob.shopper@example.org")

        // With the payment confirmed, placeOrder returns a non-null result and the cart empties.
        assertNotNull(runBlocking { TCMPayDataManager.placeOrder("pm_card") })
        assertEquals(0, TCMPayDataManager.getCartItemCount())
        val history = runBlocking { TCMPayDataManager.fetchOrderHistory() }
        // The quantities 2 and 1 from fillCart come back, both "completed".
        assertEquals(listOf(2 to "completed", 1 to "completed"), history.map { it.quantity to it.status })
    }
}
