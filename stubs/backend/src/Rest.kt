/*
 * Stand-in replacement backend for local runs and tests: the PostgREST part (/rest/v1). It holds
 * the few tables the app reads (mobile_builds, images, brand_kit_view, consim_personas) and the
 * two functions it calls (record_app_activity, get_brand_presentation), and applies the query
 * parameters the app sends: select, eq./neq./is./not.is./cs.{} filters, order and limit. The
 * release, image and brand tables start empty, so the app keeps its built-in defaults.
 */
package stubs.backend

internal class RestApi(private val b: BackendServer) {
    private val tables = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
    private val usage = HashMap<String, MutableMap<String, Any?>>()
    private val brandPresentations = LinkedHashMap<String, Map<String, Any?>>()

    fun register() {
        tables["mobile_builds"] = mutableListOf()
        tables["images"] = mutableListOf()
        tables["brand_kit_view"] = mutableListOf()
        tables["consim_personas"] = Catalog.personas.mapIndexed { i, p ->
            mapOf<String, Any?>(
                "id" to p.id, "slug" to p.slug, "display_name" to p.name, "primary_language" to p.language,
                "voice_supported" to true, "is_active" to true, "display_order" to i,
            )
        }.toMutableList()
        for (name in tables.keys) b.table(name) { req -> read(req, name) }
        b.rpc("record_app_activity", ::recordAppActivity)
        b.rpc("get_brand_presentation", ::brandPresentation)
    }

    /** Today's rotating Fern avatar from the images table, or null while it has none. */
    fun fernAvatar(): String? = tables["images"].orEmpty()
        .filter { (it["tags"] as? List<*>)?.contains("fern-rotating-avatar") == true }
        .mapNotNull { it["public_url"] as? String }.sorted().firstOrNull()

    private fun read(req: Req, name: String): Resp {
        if (req.method != "GET") throw HttpError(405, mapOf("code" to "PGRST105", "message" to "Only reads are open on $name"))
        // consim_personas is row-level secured to signed-in members; the others are public.
        if (name == "consim_personas") b.user(req)
        var rows: List<Map<String, Any?>> = tables[name].orEmpty()
        for ((col, cond) in req.query) {
            if (col in setOf("select", "order", "limit", "offset")) continue
            rows = rows.filter { matches(it[col], cond) }
        }
        req.query["order"]?.let { order ->
            val col = order.substringBefore('.')
            val desc = order.contains(".desc")
            val cmp = Comparator<Map<String, Any?>> { x, y ->
                val a = x[col]?.toString()
                val c = y[col]?.toString()
                val na = a?.toDoubleOrNull()
                val nc = c?.toDoubleOrNull()
                if (na != null && nc != null) na.compareTo(nc) else compareValues(a, c)
            }
            rows = rows.sortedWith(if (desc) cmp.reversed() else cmp)
        }
        req.query["offset"]?.toIntOrNull()?.let { rows = rows.drop(it) }
        req.query["limit"]?.toIntOrNull()?.let { rows = rows.take(it) }
        val select = req.query["select"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() && it != "*" }
        val out = if (select.isNullOrEmpty()) rows else rows.map { r -> select.associateWith { r[it] } }
        return ok(out)
    }

    private fun matches(value: Any?, cond: String): Boolean {
        val negate = cond.startsWith("not.")
        val c = cond.removePrefix("not.")
        val op = c.substringBefore('.')
        val arg = c.substringAfter('.', "")
        val result = when (op) {
            "eq" -> value?.toString() == arg
            "neq" -> value?.toString() != arg
            "is" -> when (arg) { "null" -> value == null; "true" -> value == true; "false" -> value == false; else -> false }
            "cs" -> {
                val wanted = arg.trim('{', '}').split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }
                (value as? List<*>)?.map { it.toString() }?.containsAll(wanted) == true
            }
            "in" -> arg.trim('(', ')').split(',').map { it.trim().trim('"') }.contains(value?.toString())
            "gt" -> (value?.toString()?.toDoubleOrNull() ?: return false) > (arg.toDoubleOrNull() ?: return false)
            "lt" -> (value?.toString()?.toDoubleOrNull() ?: return false) < (arg.toDoubleOrNull() ?: return false)
            else -> true
        }
        return if (negate) !result else result
    }

    /** rpc/record_app_activity: counts this member's app opens and visits. */
    private fun recordAppActivity(req: Req): Resp {
        val user = b.user(req)
        val body = req.json
        val row = usage.getOrPut(user.id) { mutableMapOf("web_opens" to 0, "ios_opens" to 0, "android_opens" to 0, "visits" to 0, "open_ids" to mutableSetOf<String>()) }
        @Suppress("UNCHECKED_CAST")
        val openIds = row["open_ids"] as MutableSet<String>
        val platform = body.text("p_platform") ?: "android"
        val openId = body.text("p_open_id")
        val fresh = openId == null || openIds.add(openId)
        if (fresh) {
            if (body.text("p_kind") == "open") {
                val col = "${platform}_opens"
                if (col in row) row[col] = (row[col] as Int) + 1
            }
            row["visits"] = (row["visits"] as Int) + 1
        }
        return ok(listOf(row.filterKeys { it != "open_ids" }))
    }

    /** rpc/get_brand_presentation: the brand's row, or null while none is stored. */
    private fun brandPresentation(req: Req): Resp = ok(brandPresentations[req.json.text("p_brand")])
}
