// Stand-in for the payment server (a billing server that can't be had): a small HTTP server on 127.0.0.1 and a
// free port serving the endpoints of payment.Api from its own small data: products with prices in
// minor units, regions with tax rates, channels per region with solid-colour PNG icons. It keeps users' regions,
// last used channels and the created orders in memory and checks the MAC Authorization value with the registered
// login's key. Orders stay unpaid: only a test's own call (markPaid) marks one paid. Under braintree/ it also stands
// in for the PayPal gateway that the Braintree client library talks to: the client token of a PayPal order points the
// library's configuration at it, a billing agreement's approval page sends the browser back to the app's return
// address, and an approved agreement is tokenized into a nonce that braintree/confirm accepts.
package payment.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PaymentServer {
    private class Product(val name: String, val price: Long, val currency: String, val minorUnit: Int)
    private class Area(val name: String, val taxRate: BigDecimal)
    private class Channel(val type: String, val name: String, val fee: Long, val color: Int, val user: String? = null)
    private class Login(val macKey: String, val algorithm: String?)
    private class User(var region: String = "US", var lastUsed: String = "stripe_card") {
        val quantities = mutableMapOf<String, Int>() // the last checked-out quantity per product
    }
    private class Order(val id: String, val item: String, val quantity: Int, val currency: String) {
        val token = UUID.randomUUID().toString()
        var status = "CREATED"
    }
    private class Failure(
        val status: Int, val error: String, val msg: String = "INTERNAL_SERVER_ERROR", text: String = error, val code: Int = status
    ) : Exception(text) {
        fun json() = buildJsonObject { put("code", code); put("error", error); put("error_description", message); put("msg", msg) }
    }

    private val products = mapOf(
        "coins_100" to Product("100 Coins", 199, "USD", 2),
        "gems_500" to Product("500 Gems", 3000, "CNY", 2),
        "starter_pack" to Product("Starter Pack", 480, "JPY", 0)
    )
    // not sorted, as the server sends them
    private val regions = linkedMapOf(
        "US" to Area("United States", BigDecimal("0.0725")), "DE" to Area("Germany", BigDecimal("0.19")),
        "AX" to Area("Åland Islands", BigDecimal("0.24")), "JP" to Area("Japan", BigDecimal("0.10")),
        "BE" to Area("Belgium", BigDecimal("0.21")), "CN" to Area("China", BigDecimal("0.13")),
        "AT" to Area("Austria", BigDecimal("0.20"))
    )
    private val channels = listOf(
        Channel("stripe_card", "Card •••• 4242", 0, 0x1A1F71, "•••• 4242"),
        Channel("stripe", "Credit or debit card", 0, 0x635BFF),
        Channel("paypal", "PayPal", 30, 0x003087),
        Channel("alipay_cn", "Alipay", 0, 0x1677FF), // region CN only
        Channel("wechat_pay", "WeChat Pay", 0, 0x07C160) // a type the client doesn't know
    )
    private val logins = ConcurrentHashMap<String, Login>()
    private val users = ConcurrentHashMap<String, User>()
    private val orders = ConcurrentHashMap<String, Order>()
    private val failures = ConcurrentHashMap<String, Failure>()
    private val agreements = ConcurrentHashMap<String, String>() // billing agreement token -> the app's return address
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var braintreeDecline: Int? = null
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** Starts listening on 127.0.0.1 and a free port; returns the base address, e.g. "http://127.0.0.1:40123/". */
    fun start(): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        base = "http://127.0.0.1:${server.address.port}/"
        return base
    }

    fun stop() = server.stop(0)

    // test hooks
    fun addLogin(id: String, macKey: String, algorithm: String?) { logins[id] = Login(macKey, algorithm) }

    fun markPaid(orderId: String) { orders.getValue(orderId).status = "PAID" }

    /** The next request to [path] (e.g. "checkout", or "icons/paypal.png" with no body) gets this error reply. */
    fun failNext(path: String, status: Int, error: String, msg: String) { failures[path] = Failure(status, error, msg) }

    /** Braintree confirm declines with this detail code; null accepts the nonce again. */
    fun declineBraintree(code: Int?) { braintreeDecline = code }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        if (path.startsWith("icons/")) {
            return failures.remove(path)?.let { exchange.sendResponseHeaders(it.status, -1) } ?: icon(exchange, path.removePrefix("icons/").removeSuffix(".png"))
        }
        if (path.startsWith("braintree/")) return gateway(exchange, path.removePrefix("braintree/"))
        val fields = fields(exchange)
        // Unlike Alipay's pay page, where the payer signs in and pays, this request redirects at
        // once to the return address. The result it appends is "paid" only when a test has called
        // markPaid for the order, and "unpaid" otherwise.
        if (path == "alipay/pay") {
            val result = if (orders[fields["order_id"]]?.status == "PAID") "paid" else "unpaid"
            exchange.responseHeaders.add("Location", "${fields["return_url"]}?result=$result")
            return exchange.sendResponseHeaders(302, -1)
        }
        val (status, reply) = try {
            failures.remove(path)?.let { throw it }
            200 to buildJsonObject { put("success", "true"); put("data", route(path, users.getOrPut(authorize(exchange)) { User() }, fields)) }
        } catch (e: Exception) {
            val failure = e as? Failure ?: Failure(400, "invalid_request", text = e.toString())
            failure.status to buildJsonObject { put("success", "false"); put("data", failure.json()) }
        }
        exchange.sendJson(status, reply)
    }

    /** Checks the MAC Authorization value; returns the login's id. */
    private fun authorize(exchange: HttpExchange): String {
        val header = exchange.requestHeaders.getFirst("Authorization")
            ?: throw Failure(401, "access_denied", "NOT_LOGIN", "no Authorization")
        val f = Regex("(\\w+)=\"([^\"]*)\"").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        val login = logins[f["id"]] ?: throw Failure(401, "access_denied", "NOT_LOGIN", "unknown login")
        if (abs(System.currentTimeMillis() / 1000 - f.getValue("ts").toLong()) > 300) {
            throw Failure(401, "invalid_time", "TIME_NOT_SYNC", "timestamp too far from the server's clock")
        }
        val uri = exchange.requestURI
        val text = "${f["ts"]}\n${f["nonce"]}\n${exchange.requestMethod}\n${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}\n" +
            "${exchange.localAddress.hostString}\n${exchange.localAddress.port}\n\n"
        val algorithm = if (login.algorithm == "hmac-sha-256") "HmacSHA256" else "HmacSHA1"
        val mac = Mac.getInstance(algorithm).apply { init(SecretKeySpec(login.macKey.toByteArray(), algorithm)) }
        if (Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray())) != f["mac"]) {
            throw Failure(401, "access_denied", "NOT_LOGIN", "wrong mac")
        }
        return f.getValue("id")
    }

    private fun route(path: String, user: User, f: Map<String, String>): JsonElement = when (path) {
        "checkout" -> {
            val product = product(f.getValue("goods_open_id"))
            val quantity = f["quantity"]?.toInt() ?: user.quantities[f.getValue("goods_open_id")] ?: 1
            if (quantity < 1) throw Failure(400, "invalid_quantity")
            user.quantities[f.getValue("goods_open_id")] = quantity
            buildJsonObject {
                put("goods_name", product.name)
                put("amount", product.price * quantity)
                put("quantity", quantity)
                put("minor_unit", product.minorUnit)
                put("currency", product.currency)
                put("tax", tax(user, product.price * quantity))
                put("region", region(user.region))
                put("region_editable", true)
                putJsonArray("channels") { channelsOf(user).forEach { add(channelJson(it, user, product.currency)) } }
            }
        }
        "regions/list" -> buildJsonObject { putJsonArray("regions") { regions.keys.forEach { add(region(it)) } } }
        "regions/update" -> f.getValue("region_id").let {
            if (it !in regions) throw Failure(404, "region_not_found")
            user.region = it
            region(it)
        }
        "items/query" -> buildJsonObject {
            putJsonArray("list") {
                f.filterKeys { it.startsWith("ids_") }.values.forEach {
                    val p = product(it)
                    add(buildJsonObject {
                        put("id", it); put("name", p.name); put("amount", p.price); put("minor_unit", p.minorUnit); put("currency", p.currency)
                    })
                }
            }
        }
        "orders/query" -> orderJson(order(f))
        "orders/consume" -> order(f).let {
            if (it.status != "PAID" || it.token != f["order_token"]) throw Failure(400, "order_not_consumable")
            it.status = "CONSUMED"
            orderJson(it)
        }
        "items/create" -> {
            val product = product(f.getValue("item_id"))
            val quantity = f["quantity"]?.toInt() ?: 1
            val channel = channel(user, f.getValue("channel"))
            val amount = product.price * quantity
            if (f.getValue("price").toBigDecimal().compareTo(BigDecimal(amount)) != 0 ||
                f.getValue("tax").toBigDecimal().compareTo(BigDecimal(tax(user, amount))) != 0 ||
                f.getValue("fee").toBigDecimal().compareTo(BigDecimal(channel.fee)) != 0) throw Failure(400, "amount_mismatch")
            val order = Order("ord_" + UUID.randomUUID().toString().take(8), f.getValue("item_id"), quantity, product.currency)
            orders[order.id] = order
            pay(user, order, channel, f)
        }
        "orders/create" -> pay(user, order(f), channel(user, f.getValue("channel")), f)
        "orders/return" -> order(f).let {
            orderJson(it, buildJsonObject { put("message", if (it.status == "CREATED") "order_unpaid" else null) })
        }
        "orders/braintree/confirm" -> order(f).let { order ->
            if (f.getValue("params_nonce") !in nonces) throw Failure(400, "invalid_nonce")
            orderJson(order, braintreeDecline?.let { Failure(402, "processor_declined", "PAYMENT_FAILED", code = it).json() } ?: JsonNull)
        }
        else -> throw Failure(404, "not_found")
    }

    /** Makes [order] payable with [channel]: the channel's payload; remembers the channel as the user's last used. */
    private fun pay(user: User, order: Order, channel: Channel, f: Map<String, String>): JsonObject {
        user.lastUsed = channel.type
        return orderJson(order, when (channel.type) {
            "stripe", "stripe_card" -> buildJsonObject {
                // The publishable key is a fixed value. The client secret only copies the shape of
                // Stripe's (an id, "_secret_", then a random part). The id is this server's order
                // id, so no Stripe payment intent stands behind it.
                put("publishable_key", "pk_test_standin"); put("client_secret", "${order.id}_secret_${order.token.take(8)}")
            }
            "alipay_cn" -> buildJsonObject {
                if (order.currency == "CNY") {
                    put("url", "${base}alipay/pay?order_id=${order.id}&return_url=${URLEncoder.encode(f.getValue("data_return_url"), "UTF-8")}")
                    put("raw", JsonNull)
                } else {
                    put("url", JsonNull)
                    put("raw", "{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_msg\":\"currency ${order.currency} not supported\"}")
                }
            }
            "paypal" -> buildJsonObject {
                val clientToken = buildJsonObject { put("configUrl", "${base}braintree/configuration"); put("authorizationFingerprint", order.token) }
                put("token", Base64.getEncoder().encodeToString(clientToken.toString().toByteArray()))
            }
            else -> throw Failure(400, "channel_not_supported")
        })
    }

    /** The PayPal gateway: configuration, billing agreement setup and its approval page, tokenizing into a nonce. */
    private fun gateway(exchange: HttpExchange, path: String) {
        // Unlike PayPal's approval page, where the buyer logs in and approves the agreement, this
        // page redirects at once to the app's return address with the ba_token. So every agreement
        // that is set up counts as approved.
        if (path == "checkout") {
            val token = fields(exchange).getValue("ba_token")
            exchange.responseHeaders.add("Location", "${agreements.getValue(token)}?ba_token=$token")
            return exchange.sendResponseHeaders(302, -1)
        }
        val body = exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
        exchange.sendJson(200, when (path) {
            "configuration" -> buildJsonObject {
                put("clientApiUrl", "${base}braintree"); put("environment", "development"); put("merchantId", "standin")
                put("paypalEnabled", true)
                putJsonObject("paypal") { put("environment", "offline"); put("displayName", "Payment stand-in"); put("currencyIsoCode", "USD") }
            }
            "v1/paypal_hermes/setup_billing_agreement" -> buildJsonObject {
                val token = "BA-" + UUID.randomUUID().toString().take(8)
                agreements[token] = body.getValue("return_url").jsonPrimitive.content
                putJsonObject("agreementSetup") { put("approvalUrl", "${base}braintree/checkout?ba_token=$token") }
            }
            "v1/payment_methods/paypal_accounts" -> buildJsonObject {
                // Unlike the Braintree gateway, this step reads nothing of the request. It checks
                // no authorization fingerprint and no agreement token, and any call gets a fresh
                // nonce that braintree/confirm then accepts.
                val nonce = "nonce_" + UUID.randomUUID().toString().take(8)
                nonces += nonce
                putJsonArray("paypalAccounts") { addJsonObject { put("nonce", nonce); putJsonObject("details") { put("email", "payer@example.com") } } }
            }
            else -> return exchange.sendResponseHeaders(404, -1)
        })
    }

    private fun product(id: String) = products[id] ?: throw Failure(404, "product_not_found", text = "no product $id")
    private fun order(f: Map<String, String>) = orders[f.getValue("order_id")] ?: throw Failure(404, "order_not_found")
    private fun channelsOf(user: User) = channels.filter { it.type != "alipay_cn" || user.region == "CN" }
    private fun channel(user: User, type: String) = channelsOf(user).find { it.type == type } ?: throw Failure(400, "channel_not_found")
    private fun tax(user: User, amount: Long) =
        (BigDecimal(amount) * regions.getValue(user.region).taxRate).setScale(0, RoundingMode.HALF_UP).toLong()

    private fun region(id: String) = buildJsonObject { put("id", id); put("name", regions.getValue(id).name) }

    private fun channelJson(c: Channel, user: User, currency: String) = buildJsonObject {
        put("type", c.type); put("name", c.name); put("icon", "${base}icons/${c.type}.png"); put("fee", c.fee)
        put("currency", currency); put("last_used", c.type == user.lastUsed); put("user", c.user)
        if (c.type == "stripe_card") putJsonObject("params") { put("payment_method_id", "pm_card_4242") }
    }

    private fun orderJson(order: Order, content: JsonElement? = null) = buildJsonObject {
        put("order_id", order.id)
        put("status", order.status)
        put("order_info", buildJsonObject { put("item", order.item); put("quantity", order.quantity); put("token", order.token) }.toString())
        content?.let { put("content", it) }
    }

    private fun icon(exchange: HttpExchange, type: String) {
        val channel = channels.find { it.type == type } ?: return exchange.sendResponseHeaders(404, -1)
        val image = BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(channel.color); fillRect(0, 0, 24, 24); dispose() }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.write(png)
    }

    /** The form fields of the query string and the url-encoded body. */
    private fun fields(exchange: HttpExchange): Map<String, String> =
        (listOfNotNull(exchange.requestURI.rawQuery) + exchange.requestBody.readBytes().decodeToString())
            .flatMap { it.split('&') }.filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun HttpExchange.sendJson(status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
