// Stands in for the delivery REST backend (every path under /api/ that ApiService and the screens call):
// driver login, push token, orders per driver, trip start, delivery, branch transactions,
// notifications, content pages, contact form and account update (with an uploaded image, served
// back under /files/). Its state starts from seed.json and lives in memory.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID

class BackendServer(seed: File = File("stubs/server/seed.json")) {

    class Branch(var id: String = "", var title: String? = null, var description: String? = null, var address: String? = null,
                 var city: String? = null, var country: String? = null, var phone_number: String? = null,
                 var latitude: String = "0", var longitude: String = "0", var logo: String? = null, var currency: String? = null,
                 var delivery_fee: String? = null, var delivery_time: String? = null, var minimun_order: String? = null,
                 var accept_bankcard: String? = null, var open: String? = null, var rating: String? = null)

    class User(var id: String = "", var name: String? = null, var email: String? = null, var phone_number: String = "",
               var password: String = "", var city: String? = null, var country: String? = null, var image: String? = null,
               var online: String? = null, var rating: String? = null, var registration_type: String? = null,
               var status: String = ACTIVE, var type: String = "CUSTOMER", var branch_id: String? = null, var token: String? = null)

    class Address(var address: String? = null, var address_description: String? = null, var building: String? = null,
                  var floor: String? = null, var apartment: String? = null, var latitude: String = "0", var longitude: String = "0")

    class Order(var id: String = "", var driver_id: String? = null, var branch_id: String = "", var customer_id: String = "",
                var status: String = ASSIGNED, var cost: String? = null, var payment_method: String? = null,
                var notes: String? = null, var address: Address = Address(), var dishes: List<String> = listOf())

    class Transaction(var id: String = "", var branch_id: String = "", var payment_method: String = "", var amount: String = "0",
                      var transaction_type: String? = null, var entity_type: String? = null, var entity_id: String? = null,
                      var created_at: String = "")

    class Notification(var id: String = "", var to_user_id: String = "", var title: String? = null, var body: String? = null,
                       var type: String? = null, var sub_type: String? = null, var entity_type: String? = null,
                       var entity_id: String? = null, var created_at: String = "")

    class Content(var id: Int = 0, var title: String? = null, var description: String? = null, var body: String? = null,
                  var image: String? = null, var created_at: String? = null)

    class Seed(var branches: MutableList<Branch> = mutableListOf(), var users: MutableList<User> = mutableListOf(),
               var orders: MutableList<Order> = mutableListOf(), var transactions: MutableList<Transaction> = mutableListOf(),
               var notifications: MutableList<Notification> = mutableListOf(), var contents: MutableList<Content> = mutableListOf())

    class ContactMessage(val name: String, val email: String, val phone_number: String, val subject: String, val message: String)

    class PushToken(val user_id: String, val token: String?, val device_type: String?, val device_id: String?, val locale: String?)

    class Part(val name: String, val filename: String?, val bytes: ByteArray)

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val data = gson.fromJson(seed.readText(), Seed::class.java)
    val branches = data.branches
    val users = data.users
    val orders = data.orders
    val transactions = data.transactions
    val notifications = data.notifications
    val contents = data.contents
    val contacts = mutableListOf<ContactMessage>()
    val pushTokens = mutableListOf<PushToken>()
    val uploadDir: File = Files.createTempDirectory("backend-uploads").toFile()
    val uploads = mutableListOf<File>()
    var port = 0
        private set
    private var server: HttpServer? = null

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        server = null
        uploadDir.deleteRecursively()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val reply = try {
                synchronized(this) { route(ex, body) }
            } catch (e: Exception) {
                json(error("global", "server_error"), 500)
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, body: ByteArray): Reply {
        val m = ex.requestMethod
        val p = ex.requestURI.path
        val q = parseForm(ex.requestURI.rawQuery)
        if (m == "GET" && p.startsWith("/files/")) {
            val file = uploads.firstOrNull { it.name == p.removePrefix("/files/") && it.exists() }
                ?: return json(error("global", "not_found"), 404)
            return Reply(200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
        }
        val reply = when {
            m == "POST" && p == "/api/auth/login_via_driver_app" -> login(jsonBody(body))
            m == "POST" && p == "/api/contact/guest" -> contact(parseForm(String(body, Charsets.UTF_8)))
            m == "POST" && p == "/api/tokens/set_token" -> authed(ex) { setToken(it, jsonBody(body)) }
            m == "GET" && p == "/api/orders" -> authed(ex) { orders(q) }
            m == "POST" && p == "/api/orders/begin_trip" -> authed(ex) { beginTrip(parseForm(String(body, Charsets.UTF_8))) }
            m == "POST" && p == "/api/orders/mark_order_delivered" -> authed(ex) { markDelivered(it, parseForm(String(body, Charsets.UTF_8))) }
            m == "GET" && p == "/api/transactions" -> authed(ex) { transactions(q) }
            m == "GET" && p == "/api/notifications" -> authed(ex) { notifications(q) }
            m == "GET" && p.startsWith("/api/contents/show/") -> authed(ex) { content(p.removePrefix("/api/contents/show/")) }
            m == "POST" && p == "/api/auth/update_account" -> authed(ex) { updateAccount(it, ex.requestHeaders.getFirst("Content-Type") ?: "", body) }
            else -> return json(error("global", "not_found"), 404)
        }
        return json(reply)
    }

    /** Runs [call] for the user whose token is in the Authorization header ("bearer <token>", any case). */
    private fun authed(ex: HttpExchange, call: (User) -> Map<String, Any?>): Map<String, Any?> {
        val header = (ex.requestHeaders.getFirst("Authorization") ?: "").trim()
        val token = if (header.startsWith("bearer", ignoreCase = true)) header.substring(6).trim() else header
        if (token.isEmpty()) return error("global", "token_not_provided")
        val user = users.firstOrNull { it.token == token } ?: return error("global", "token_invalid")
        return call(user)
    }

    private fun login(body: Map<String, String?>): Map<String, Any?> {
        val phone = digits(body["phone_number"])
        val user = users.firstOrNull { phone.isNotEmpty() && digits(it.phone_number) == phone }
            ?: return error("phone_number", "account_does_not_exist")
        return when {
            user.password != body["password"] -> error("phone_number", "password_is_not_correct")
            user.status == PENDING_VERIFICATION -> error("phone_number", "account_pending_verification")
            user.status == PENDING_APPROVAL -> error("phone_number", "account_pending_approval")
            user.type != DRIVER -> error("phone_number", "account_is_not_valid_for_this_app")
            else -> {
                if (user.token == null) user.token = UUID.randomUUID().toString().replace("-", "")
                success("user" to userJson(user), "branch" to branches.firstOrNull { it.id == user.branch_id })
            }
        }
    }

    private fun setToken(user: User, body: Map<String, String?>): Map<String, Any?> {
        pushTokens.removeAll { it.user_id == user.id && it.device_id == body["device_id"] }
        pushTokens.add(PushToken(user.id, body["token"], body["device_type"], body["device_id"], body["locale"]))
        return success()
    }

    private fun orders(q: Map<String, String>): Map<String, Any?> {
        val mine = orders.filter { it.driver_id == q["driver_id"] }
        val list = when (q["filter"]) {
            "CURRENT_ORDERS" -> mine.filter { it.status == ASSIGNED }
            "CURRENT_TRIP" -> mine.filter { it.status == ON_TRIP }
            else -> return error("global", "validation_error")
        }
        return success("orders" to list.map { orderJson(it) })
    }

    private fun beginTrip(form: Map<String, String>): Map<String, Any?> {
        val assigned = orders.filter { it.driver_id == form["driver_id"] && it.status == ASSIGNED }
        if (assigned.isEmpty()) return error("global", "no_orders_assigned_to_this_driver")
        assigned.forEach { it.status = ON_TRIP }
        return success()
    }

    private fun markDelivered(user: User, form: Map<String, String>): Map<String, Any?> {
        val order = orders.firstOrNull { it.id == form["order_id"] } ?: return error("global", "order_not_found")
        if (order.driver_id != user.id || order.status != ON_TRIP || form["status"] != DELIVERED) return error("global", "invalid_status")
        order.status = DELIVERED
        form["payment_method"]?.takeIf { it.isNotBlank() }?.let { order.payment_method = it }
        order.notes = form["notes"]
        return success("orders" to listOf(orderJson(order)))
    }

    private fun transactions(q: Map<String, String>): Map<String, Any?> {
        val branch = branches.firstOrNull { q["accountable_type"] == "BRANCH" && it.id == q["accountable_id"] }
        val all = transactions.filter { it.branch_id == branch?.id }
        val account = mapOf("id" to branch?.id, "title" to branch?.title,
            "balance" to all.fold(BigDecimal.ZERO) { sum, t -> sum + BigDecimal(t.amount) }.toPlainString(),
            "accountable" to mapOf("name" to branch?.title, "image" to branch?.logo))
        val list = all.filter { it.payment_method == q["payment_method"] }.sortedByDescending { it.created_at }.map {
            mapOf("id" to it.id, "amount" to it.amount, "created_at" to it.created_at, "entity_id" to it.entity_id,
                "entity_type" to it.entity_type, "transaction_type" to it.transaction_type, "account" to account)
        }
        return success("more_available" to "false", "transactions" to list)
    }

    private fun notifications(q: Map<String, String>): Map<String, Any?> =
        success("more_available" to "false",
            "notifications" to notifications.filter { it.to_user_id == q["to_user_id"] }.sortedByDescending { it.created_at })

    private fun content(id: String): Map<String, Any?> {
        val content = contents.firstOrNull { it.id.toString() == id } ?: return error("global", "content_not_found")
        return success("content" to content)
    }

    private fun contact(form: Map<String, String>): Map<String, Any?> {
        val f = listOf("name", "email", "phone_number", "subject", "message").map { form[it]?.trim() ?: "" }
        if (f.any { it.isEmpty() } || !validEmail(f[1])) return error("global", "validation_error")
        contacts.add(ContactMessage(f[0], f[1], f[2], f[3], f[4]))
        return success()
    }

    private fun updateAccount(user: User, contentType: String, body: ByteArray): Map<String, Any?> {
        val parts = if (contentType.startsWith("multipart/form-data", ignoreCase = true)) parseMultipart(contentType, body)
        else parseForm(String(body, Charsets.UTF_8)).map { Part(it.key, null, it.value.toByteArray()) }
        val fields = parts.filter { it.name != "image" }.associate { it.name to String(it.bytes, Charsets.UTF_8).trim() }
        val email = fields["email"] ?: ""
        if (!validEmail(email)) return error("email", "email_is_not_valid")
        if (users.any { it !== user && it.email.equals(email, ignoreCase = true) }) return error("email", "email_exists")
        fields["name"]?.takeIf { it.isNotEmpty() }?.let { user.name = it }
        user.email = email
        parts.firstOrNull { it.name == "image" && it.bytes.isNotEmpty() }?.let { image ->
            val ext = image.filename?.substringAfterLast('.', "")?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,5}")) } ?: "bin"
            uploadDir.mkdirs()
            val file = File(uploadDir, "user${user.id}-${uploads.size + 1}.$ext")
            file.writeBytes(image.bytes)
            uploads.add(file)
            user.image = "http://127.0.0.1:$port/files/${file.name}"
        }
        return success("user" to userJson(user))
    }

    private fun orderJson(o: Order): Map<String, Any?> {
        val customer = users.firstOrNull { it.id == o.customer_id }
        val branch = branches.firstOrNull { it.id == o.branch_id }
        return mapOf("id" to o.id, "status" to o.status, "cost" to o.cost, "payment_method" to o.payment_method, "notes" to o.notes,
            "customer" to mapOf("name" to customer?.name, "image" to customer?.image, "phone_number" to customer?.phone_number),
            "address" to o.address,
            "branch" to mapOf("latitude" to branch?.latitude, "longitude" to branch?.longitude),
            "dishes" to o.dishes.map { mapOf("dish" to mapOf("title" to it)) })
    }

    private fun userJson(u: User): Map<String, Any?> = mapOf("id" to u.id, "name" to u.name, "email" to u.email,
        "phone_number" to u.phone_number, "city" to u.city, "country" to u.country, "image" to u.image, "online" to u.online,
        "rating" to u.rating, "registration_type" to u.registration_type, "status" to u.status, "type" to u.type, "token" to u.token)

    private fun success(vararg data: Pair<String, Any?>): Map<String, Any?> =
        mapOf("message" to "success", "data" to mapOf("result" to "success", *data))

    private fun error(field: String, code: String): Map<String, Any?> = mapOf("message" to "error", "errors" to mapOf(field to code))

    private fun json(reply: Map<String, Any?>, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", gson.toJson(reply).toByteArray(Charsets.UTF_8))

    private fun jsonBody(body: ByteArray): Map<String, String?> = try {
        JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject.entrySet()
            .associate { it.key to if (it.value.isJsonPrimitive) it.value.asString else null }
    } catch (e: Exception) {
        mapOf()
    }

    private fun parseForm(text: String?): Map<String, String> = (text ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Splits a multipart/form-data body on the boundary named in [contentType]. */
    private fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return listOf()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size
            if (start + 2 > body.size || (body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte())) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val end = indexOf(body, next, headerEnd + 4)
            if (end < 0) break
            val disposition = String(body, start, headerEnd - start, Charsets.UTF_8).lines()
                .firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
            val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts.add(Part(name, filename, body.copyOfRange(headerEnd + 4, end)))
            pos = end + 2
        }
        return parts
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }

    private fun digits(s: String?) = (s ?: "").filter { it.isDigit() }

    private fun validEmail(s: String) = s.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))

    companion object {
        const val ACTIVE = "ACTIVE"
        const val PENDING_VERIFICATION = "PENDING_VERIFICATION"
        const val PENDING_APPROVAL = "PENDING_APPROVAL"
        const val DRIVER = "DRIVER"
        const val ASSIGNED = "ASSIGNED"
        const val ON_TRIP = "ON_THE_WAY"
        const val DELIVERED = "DELIVERED"
    }
}
