/*
 * Answers the app's HTTP calls from memory. handle serves /files/ from a temp folder of uploads
 * and /pictures/ from dir. Any other path has its part after api_v2/ looked up in failing, then
 * its body parsed by params and passed to a handler. Each handler changes users, bases, likes or
 * reports and returns a map, which Gson writes as a 200 JSON answer. register and login hand out
 * random uuids: session needs user_id plus a matching uuid, while user needs only user_id.
 */
package com.evlelor.layouts.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Stand-in for the app's own HTTP backend, which can't be had here: a small working server on
 * 127.0.0.1 that answers the sixteen calls of ApiInterface. It keeps users, their sessions,
 * uploaded bases and their files, likes and reports in memory, and reads its reference data
 * (types, levels, town hall images) from stubs/backend/data.json.
 */
class Backend(private val dir: File = File("stubs/backend")) {

    class User(val id: Int, val email: String, var password: String) {
        var userName = ""
        var profileImage = ""
        val sessions = mutableSetOf<String>()
    }

    class Base(val id: Int, val userId: Int, val date: String) {
        var name = ""
        var discription = ""
        var levelId = ""
        var typeId = ""
        var urlPath = ""
        var shared = true
        var image = ""
    }

    private class Part(val value: String, val fileName: String?, val bytes: ByteArray)

    private val gson = Gson()
    private val data = gson.fromJson(File(dir, "data.json").readText(), JsonObject::class.java)
    private val files = Files.createTempDirectory("backend-files").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val users = mutableListOf<User>()
    val bases = mutableListOf<Base>()
    val likes = mutableSetOf<Pair<Int, Int>>()
    val reports = mutableListOf<Pair<Int, Int>>()
    /** Calls that a test makes fail, by name: answered with this HTTP status and no body, or left unanswered for 0. */
    val failing = mutableMapOf<String, Int>()
    private var nextId = 1

    val baseUrl get() = url("api_v2/")

    fun start(): Backend {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
        server.start()
        return this
    }

    @Synchronized
    fun reset() {
        users.clear(); bases.clear(); likes.clear(); reports.clear(); failing.clear()
    }

    /**
     * handle and reset both lock the Backend itself, so a test inside synchronized(Server.backend)
     * stalls every request until it lets go, and requests are answered one at a time.
     */
    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/files/") || path.startsWith("/pictures/")) {
            val file = if (path.startsWith("/files/")) File(files, path.removePrefix("/files/"))
            else File(dir, path.removePrefix("/"))
            if (!file.isFile) return reply(exchange, 404, "text/plain", ByteArray(0))
            return reply(exchange, 200, if (file.name.endsWith(".png")) "image/png" else "image/jpeg", file.readBytes())
        }
        // A 0 closes the exchange before any headers are sent, so the call ends with no HTTP
        // answer at all.
        failing[path.removePrefix("/api_v2/")]?.let { return if (it == 0) exchange.close() else reply(exchange, it, "text/plain", ByteArray(0)) }
        val p = params(exchange)
        val answer: Any = when (path.removePrefix("/api_v2/")) {
            "login.php" -> login(p)
            "register.php" -> register(p)
            "forgot_password_v2.php" -> forgot(p)
            "change_password.php" -> changePassword(p)
            "edit_profile.php" -> editProfile(p)
            "user_image_list.php" -> mapOf("User_image" to (session(p)?.let { u -> bases.filter { it.userId == u.id }.reversed().map { userImage(it, u) } } ?: emptyList()))
            "townhall_images.php" -> mapOf("Townhall" to (data.getAsJsonObject("townhalls").getAsJsonArray(p.text("category_id"))?.map {
                val image = picture(it.asJsonObject["image"].asString)
                mapOf("id" to it.asJsonObject["id"].asString, "main_image" to image, "thumb_image" to image)
            } ?: emptyList()))
            "favourite_image.php" -> mapOf("Favourite" to (session(p)?.let { u -> bases.filter { likes.contains(it.id to u.id) }.map { favourite(it, u) } } ?: emptyList()))
            "coc_types.php" -> mapOf("Type" to data.getAsJsonArray("types"))
            "coc_level_v2.php" -> mapOf("Level" to levels(p.text("flag")).map {
                mapOf("id" to it["id"], "level_name" to it["level_name"], "level_image" to picture(it["level_image"]!!))
            })
            "community_list.php" -> mapOf("Community" to community(p))
            "community_add.php" -> saveBase(p, null)
            "edit_image.php" -> saveBase(p, p.text("image_id"))
            "image_detail.php" -> mapOf("Image_detail" to listOfNotNull(base(p.text("image_id"))?.let { detail(it, session(p)) }))
            "delete_image.php" -> deleteBase(p)
            "report_image.php" -> report(p)
            "add_like.php" -> like(p)
            else -> return reply(exchange, 404, "text/plain", ByteArray(0))
        }
        reply(exchange, 200, "application/json", gson.toJson(answer).toByteArray())
    }

    private fun status(status: Int, message: String, vararg more: Pair<String, Any>) =
        mapOf("status" to status, "message" to message) + more

    private fun login(p: Map<String, Part>): Any {
        val user = users.find { it.email == p.text("email") && it.password == p.text("password") }
            ?: return status(0, "Invalid email or password")
        return status(1, "Login Successful", "id" to user.id.toString(), "uuid" to newSession(user))
    }

    private fun register(p: Map<String, Part>): Any {
        val email = p.text("email")
        if (email.isEmpty() || p.text("password").isEmpty()) return status(0, "Email and password are required")
        if (users.any { it.email.equals(email, true) }) return status(0, "This email is already registered")
        val user = User(nextId++, email, p.text("password"))
        user.userName = email.substringBefore('@')
        users.add(user)
        return status(1, "Register Successful", "id" to user.id.toString(), "uuid" to newSession(user))
    }

    private fun forgot(p: Map<String, Part>): Any {
        val user = users.find { it.email.equals(p.text("email"), true) } ?: return status(0, "No account with this email")
        return status(1, "A new password has been sent to ${user.email}", "id" to user.id.toString())
    }

    private fun changePassword(p: Map<String, Part>): Any {
        val user = session(p) ?: return status(0, "Please login again")
        if (user.password != p.text("old_password")) return status(0, "Old password is wrong")
        user.password = p.text("new_password")
        return status(1, "Password changed")
    }

    private fun editProfile(p: Map<String, Part>): Any {
        val user = session(p) ?: return status(0, "Please login again")
        if (p.text("user_name").isEmpty()) return status(0, "User name is required")
        user.userName = p.text("user_name")
        p["image"]?.let { user.profileImage = store(it) }
        return status(1, "Profile updated")
    }

    private fun saveBase(p: Map<String, Part>, imageId: String?): Any {
        val user = session(p) ?: return status(0, "Please login again")
        val base = if (imageId == null) Base(nextId++, user.id, SimpleDateFormat("dd-MM-yyyy").format(Date()))
        else base(imageId)?.takeIf { it.userId == user.id } ?: return status(0, "You can edit only your own base")
        if (levels(null).none { it["id"] == p.text("level_id") }) return status(0, "Unknown level")
        if (data.getAsJsonArray("types").none { it.asJsonObject["id"].asString == p.text("type_id") }) return status(0, "Unknown type")
        val image = p["image"]?.takeIf { it.fileName != null } ?: return status(0, "Image is required")
        base.name = p.text("i_name")
        base.discription = p.text("discription")
        base.levelId = p.text("level_id")
        base.typeId = p.text("type_id")
        base.urlPath = p.text("url_path")
        if (imageId == null) base.shared = p.text("is_shared") == "1"
        base.image = store(image)
        if (imageId == null) bases.add(base)
        return status(1, if (imageId == null) "Base added" else "Base updated", "COC_detail_id" to base.id.toString())
    }

    private fun deleteBase(p: Map<String, Part>): Any {
        val user = session(p) ?: return status(0, "Please login again")
        val base = base(p.text("image_id"))?.takeIf { it.userId == user.id } ?: return status(0, "You can delete only your own base")
        bases.remove(base)
        likes.removeAll { it.first == base.id }
        return status(1, "Base deleted")
    }

    private fun report(p: Map<String, Part>): Any {
        val base = base(p.text("image_id")) ?: return status(0, "Base not found")
        val user = user(p) ?: return status(0, "Please login again")
        if (reports.contains(base.id to user.id)) return status(1, "You have already reported this base")
        reports.add(base.id to user.id)
        return status(1, "Thank you, the base has been reported")
    }

    private fun like(p: Map<String, Part>): Any {
        val base = base(p.text("image_id")) ?: return status(0, "Base not found")
        val user = user(p) ?: return status(0, "Please login again")
        return if (p.text("like") == "1") {
            likes.add(base.id to user.id)
            status(1, "Liked")
        } else {
            likes.remove(base.id to user.id)
            status(1, "Like removed")
        }
    }

    private fun community(p: Map<String, Part>): List<Map<String, String>> {
        val flagLevels = levels(p.text("flag")).map { it["id"] }
        val keyword = p.text("keyword")
        val found = bases.filter {
            it.shared && it.levelId in flagLevels && it.levelId == p.text("level_id") &&
                (p.text("type_id").isEmpty() || it.typeId == p.text("type_id")) &&
                (keyword.isEmpty() || it.name.contains(keyword, true) || it.discription.contains(keyword, true))
        }
        val ordered = if (p.text("order") == "top_all") found.sortedWith(compareByDescending<Base> { likeCount(it) }.thenByDescending { it.id })
        else found.sortedByDescending { it.id }
        val viewer = session(p)
        val page = p.text("page_number").toIntOrNull() ?: 0
        return ordered.drop(page * PAGE_SIZE).take(PAGE_SIZE).map {
            val owner = owner(it)
            mapOf(
                "comment_count" to "0", "like_count" to likeCount(it).toString(), "c_id" to it.id.toString(),
                "name" to it.name, "discription" to it.discription, "is_liked" to isLiked(it, viewer),
                "user_name" to owner.userName, "url_path" to it.urlPath, "profile_image" to owner.profileImage,
                "user_id" to owner.id.toString(), "thumb_image" to it.image
            )
        }
    }

    private fun userImage(base: Base, user: User) = mapOf(
        "image_id" to base.id.toString(), "thumb_image" to base.image, "comment_count" to 0,
        "like_count" to likeCount(base), "name" to base.name, "is_liked" to isLiked(base, user),
        "url_path" to base.urlPath, "user_name" to user.userName, "profile_image" to user.profileImage, "approve" to "1"
    )

    private fun favourite(base: Base, user: User) = mapOf(
        "comment_count" to 0, "id" to base.id.toString(), "is_liked" to isLiked(base, user), "like_count" to likeCount(base),
        "name" to base.name, "profile_image" to owner(base).profileImage, "thumb_image" to base.image,
        "user_name" to owner(base).userName
    )

    private fun detail(base: Base, viewer: User?) = mapOf(
        "comment_count" to 0, "like_count" to likeCount(base), "name" to base.name, "discription" to base.discription,
        "level_id" to base.levelId, "type_id" to base.typeId, "is_liked" to isLiked(base, viewer), "url_path" to base.urlPath,
        "image_date" to base.date, "user_id" to base.userId.toString(), "i_image" to base.image
    )

    private fun levels(flag: String?): List<Map<String, String>> {
        val all = data.getAsJsonObject("levels")
        return all.keySet().filter { flag == null || it == flag }.flatMap { key ->
            all.getAsJsonArray(key).map { level -> level.asJsonObject.entrySet().associate { it.key to it.value.asString } }
        }
    }

    private fun newSession(user: User) = UUID.randomUUID().toString().also { user.sessions.add(it) }

    /** The user whose user_id and uuid were sent together, when that session is one handed out. */
    private fun session(p: Map<String, Part>) = user(p)?.takeIf { p.text("uuid") in it.sessions }

    /** The user named by user_id; like and report send no uuid. */
    private fun user(p: Map<String, Part>) = users.find { it.id.toString() == p.text("user_id") }

    private fun base(id: String) = bases.find { it.id.toString() == id }

    private fun owner(base: Base) = users.first { it.id == base.userId }

    private fun likeCount(base: Base) = likes.count { it.first == base.id }

    private fun isLiked(base: Base, user: User?) = if (user != null && likes.contains(base.id to user.id)) "1" else "0"

    private fun store(part: Part): String {
        val name = "${UUID.randomUUID()}.${if (part.fileName.orEmpty().endsWith(".png")) "png" else "jpg"}"
        File(files, name).writeBytes(part.bytes)
        return url("files/$name")
    }

    private fun picture(name: String) = url("pictures/$name")

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun Map<String, Part>.text(name: String) = this[name]?.value.orEmpty()

    /** The form fields or multipart parts of a request, by name. */
    private fun params(exchange: HttpExchange): Map<String, Part> {
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("multipart/")) return multipart(body, type.substringAfter("boundary=").trim('"'))
        return String(body).split('&').filter { it.contains('=') }.associate {
            val value = URLDecoder.decode(it.substringAfter('='), "UTF-8")
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to Part(value, null, value.toByteArray())
        }
    }

    private fun multipart(body: ByteArray, boundary: String): Map<String, Part> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { section ->
            val head = section.substringBefore("\r\n\r\n")
            val content = section.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to Part(String(content, Charsets.UTF_8), fileName, content)
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
