/*
 * Reads the JSON snapshot from QuavaTiaJNI.collectNetworkInfos, picks out the INSTANCE entry under
 * "map", and turns it into plain maps for callers: running state, peer counts, this node's virtual
 * IPv4, the routed device list and the ranges peers advertise. The TUN outcome is pushed in from
 * outside through setTunResult and setTunErrorDetail, and tunMsg turns it into text inside each
 * status snapshot. statusSnapshot also scores the phone's non-VPN networks to label the outbound
 * link. deviceId and hostname derive a stable name from the Android ID or from a UUID stored in
 * KeepAlive preferences. Most queries catch failures and return defaults instead of throwing.
 */
package com.lordavik.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.provider.Settings
import com.quavatia.jni.QuavaTiaJNI
import com.quavatia.jni.QuavaTiaVpnService
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * No network state is cached: each query calls collectNetworkInfos again, and only the two
 * volatile TUN fields persist between calls.
 */
internal object LordaVikCore {

    // QuavaTia 实例名
    const val INSTANCE = "lordavik"

    /**
     * 直接查 FFI 里该实例的运行状态，只取 running 字段。
     */
    @JvmStatic
    fun isInstanceRunning(name: String): Boolean = try {
        // A null or empty reply, a missing map or instance entry, or any parse error all give
        // false, so "stopped" and "unreadable" look the same to callers.
        val raw = QuavaTiaJNI.collectNetworkInfos(10)
        if (raw.isNullOrEmpty()) false
        else JSONObject(raw).optJSONObject("map")
            ?.optJSONObject(name)?.optBoolean("running") ?: false
    } catch (_: Throwable) { false }

    /**
     * 实时在线设备数（通过 **FFI 层**查询），不依赖 VPN 通道是否可用。
     * 查询失败或实例不存在时返回 -1。
     */
    @JvmStatic
    fun livePeerCount(): Int = try {
        val raw = QuavaTiaJNI.collectNetworkInfos(10)
        // Returns -1 when the reply or the instance entry is missing, and 0 when the instance
        // exists but has no routes array.
        if (raw.isNullOrEmpty()) -1
        else {
            val net = JSONObject(raw).optJSONObject("map")
                ?.optJSONObject(INSTANCE) ?: return -1
            // If my_node_info is absent, myPeer stays -1; entries with -1 are already skipped, so
            // no route is then excluded as self.
            val myPeer = net.optJSONObject("my_node_info")?.optInt("peer_id", -1) ?: -1
            val arr = net.optJSONArray("routes") ?: return 0
            var n = 0
            for (i in 0 until arr.length()) {
                val peer = arr.optJSONObject(i)?.optInt("peer_id", -1) ?: -1
                // Duplicate peer_ids are counted once per route entry. Example: routes with
                // peer_id 5 (self), 7, 7 and one without an id give 2.
                if (peer != -1 && peer != myPeer) n++
            }
            n
        }
    } catch (_: Throwable) { -1 }

    // TUN 设置结果缓存，状态轮询可立即读到
    // 0 = 已挂接；负值 = 状态/失败原因码
    @JvmField @Volatile var tunResult: Int = -2
    /**
     * Only used by tunMsg for code -4; it keeps its last value until a caller sets it again.
     */
    @JvmField @Volatile var tunErrorDetail: String = ""

    /**
     * JvmStatic exposes these as static methods to Java callers; the volatile fields let status
     * polling see the latest value without locking.
     */
    @JvmStatic fun setTunResult(v: Int) { tunResult = v }
    @JvmStatic fun getTunResult(): Int = tunResult
    @JvmStatic fun setTunErrorDetail(v: String) { tunErrorDetail = v }

    /** 把 tunResult 负码翻译成用户可读的中文。 */
    fun tunMsg(): String {
        // The detail text is wrapped in full-width parentheses and appended only to the -4
        // message.
        val d = if (tunErrorDetail.isNotEmpty()) "（$tunErrorDetail）" else ""
        return when (tunResult) {
            -1 -> "TUN 设置失败：核心实例名不匹配或未就绪"
            -3 -> "VPN 接口创建失败：系统授权未通过，或已有其他 VPN 占用"
            -4 -> "VPN 内部异常$d"
            -5 -> "正在建立 VPN 隧道…"
            // Code -2 and any unmapped code share the same "not set up" text, so a new negative
            // code shows that text until it gets its own branch.
            0  -> "隧道已挂接（TUN OK）"
            -2 -> "隧道尚未设置（服务未启动）"
            else -> "隧道尚未设置（服务未启动）"
        }
    }

    // ── 工具 ──────────────────────────────────────────

    internal fun intToIpv4(addr: Int): String = "%d.%d.%d.%d".format(
        (addr ushr 24) and 0xFF, (addr ushr 16) and 0xFF,
        (addr ushr 8) and 0xFF, addr and 0xFF
    )

    /**
     * Turns the several shapes an address can take into dotted text, or into "" when none fits. A
     * number is read as a packed big-endian IPv4. A JSON object is searched under address.addr,
     * then addr, then ip. Example: addr 3232235777 exceeds Int range, becomes a negative Int
     * through toInt, and intToIpv4's unsigned shifts still yield 192.168.1.1.
     */
    private fun ipv4Text(v: Any?): String = when (v) {
        null -> ""
        is Number -> intToIpv4(v.toInt())
        is String -> {
            val s = v.substringBefore('/').substringBefore(':').trim()
            if (s.count { it == '.' } == 3) s else ""
        }
        is JSONObject -> {
            (v.opt("address") as? JSONObject)?.optLong("addr", -1)
                ?.takeIf { it >= 0 }?.let { intToIpv4(it.toInt()) }
                ?: v.optLong("addr", -1).takeIf { it >= 0 }?.let { intToIpv4(it.toInt()) }
                ?: (v.opt("ip") as? String)?.let { ipv4Text(it) }
                ?: ""
        }
        else -> ""
    }

    /**
     * Fallback scan that tries each key whose name contains "ip" or "addr" (case-insensitive) and
     * returns the first value ipv4Text can convert. With several candidates, the pick follows the
     * object's key iteration order.
     */
    private fun firstIpv4In(o: JSONObject): String {
        for (k in o.keys()) {
            if (!k.contains("ip", true) && !k.contains("addr", true)) continue
            val ip = ipv4Text(o.opt(k))
            if (ip.isNotEmpty()) return ip
        }
        return ""
    }

    // ── 设备清单 ──────────────────────────────────────

    /**
     * 解析 collectNetworkInfos 取组网内所有已加入的虚拟 IP 设备。
     * - ip 用模糊键兜底；自身用 peer_id 比对 + vip 兜底。
     * - 不吞异常：失败写回 error。
     * 不返回 Network Name/Secret（此处本就不含）。
     */
    fun devicesSnapshot(): Map<String, Any> {
        // Parsing happens in two guarded phases, so a failure while walking routes still returns
        // the node fields read earlier, with the exception text placed in error.
        var running = false; var vip = ""; var error = ""
        var selfName = ""; var selfPeerId = -1
        var routes: JSONArray? = null
        try {
            val raw = QuavaTiaJNI.collectNetworkInfos(10)
            if (!raw.isNullOrEmpty()) {
                val net = JSONObject(raw).optJSONObject("map")
                    ?.optJSONObject(INSTANCE)
                if (net != null) {
                    running = net.optBoolean("running", false)
                    error = net.optString("error_msg", "")
                    net.optJSONObject("my_node_info")?.let { mi ->
                        selfPeerId = mi.optInt("peer_id", -1)
                        selfName = mi.optString("hostname", "")
                        vip = ipv4Text(mi.opt("virtual_ipv4"))
                        // When virtual_ipv4 has no usable form, any ip/addr-like key in
                        // my_node_info is tried instead.
                        if (vip.isEmpty()) vip = firstIpv4In(mi)
                    }
                    routes = net.optJSONArray("routes")
                }
            }
        } catch (t: Throwable) { error = t.message ?: t.javaClass.simpleName }

        // 收集路由表中所有带虚拟 IP 的设备，并标记自身
        val devices = ArrayList<Map<String, Any>>()
        try {
            routes?.let { arr ->
                for (i in 0 until arr.length()) {
                    val r = arr.optJSONObject(i) ?: continue
                    var ip = ipv4Text(r.opt("ipv4_addr"))
                    if (ip.isEmpty()) ip = firstIpv4In(r)
                    // Routes with no resolvable IPv4 are left out of the device list entirely.
                    if (ip.isEmpty()) continue
                    val peer = r.optInt("peer_id", -1)
                    // A route is treated as self when its peer_id matches ours, or when its IP
                    // equals our vip. The vip check still marks the node when my_node_info lacks a
                    // peer_id.
                    val isSelf = (peer != -1 && peer == selfPeerId) || (vip.isNotEmpty() && ip == vip)
                    var name = r.optString("hostname", "")
                    if (name.isEmpty()) name = r.optString("name", "")
                    // 直连判断：自身 || 路由下一跳==自身 peer_id
                    val nextHop = r.optInt("next_hop_peer_id", -1)
                    // A device counts as direct when it is this node or when its route's next hop
                    // is this node's peer id.
                    val direct = isSelf || nextHop == selfPeerId
                    devices += mapOf(
                        "ip" to ip, "name" to (if (isSelf && selfName.isNotEmpty()) selfName else name),
                        "peer_id" to peer, "self" to isSelf, "direct" to direct, "next_hop" to nextHop
                    )
                }
            }
        } catch (t: Throwable) { error = t.message ?: t.javaClass.simpleName }
        // If a vip is known but no route was marked self, a synthetic self row is inserted first,
        // with next_hop set to its own peer id.
        if (vip.isNotEmpty() && devices.none { it["self"] == true }) {
            devices.add(
                0, mapOf("ip" to vip, "name" to selfName, "peer_id" to selfPeerId,
                         "self" to true, "direct" to true, "next_hop" to selfPeerId)
            )
        }
        devices.sortWith(compareBy(
            { if (it["self"] == true) 0 else 1 },
            { (it["ip"] as? String)?.split('.')?.lastOrNull()?.toIntOrNull() ?: 999 }
        ))

        val alive = QuavaTiaVpnService.alive
        val at = QuavaTiaVpnService.purgeAt
        val result = QuavaTiaVpnService.purgeResult
        return mapOf(
            "running" to running, "self_ip" to vip, "self_name" to selfName,
            "self_peer_id" to selfPeerId, "count" to devices.size, "list" to devices, "error" to error,
            "service_alive" to alive, "purge_at" to at, "purge_result" to result
        )
    }

    // ── 出口网络（连接的是什么网络）───────────────────
    private class Carrier(val type: String, val iface: String, val v4: Boolean, val v6: Boolean) {
        val fam: String
            get() = when {
                v4 && v6 -> "IPv4+IPv6"
                v6 -> "仅 IPv6"
                v4 -> "仅 IPv4"
                else -> "无地址"
            }
        /**
         * An empty type means detectCarrier found no usable network.
         */
        fun label(): String = if (type.isEmpty()) "无网络" else "$type · $fam"
    }

    /**
     * Picks the highest-scoring non-VPN network that has internet capability. Scores are WiFi 30,
     * cellular 20, ethernet 10 and other 5, plus 5 when validated; on a tie the earlier network is
     * kept. Example: validated cellular (25) loses to unvalidated WiFi (30).
     */
    private fun detectCarrier(ctx: Context): Carrier {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Carrier("", "", false, false)
        var bestCaps: NetworkCapabilities? = null; var bestProps: LinkProperties? = null; var bestScore = -1
        try {
            for (n in cm.allNetworks) {   // allNetworks 跨所有传输类型，不漏蓝牙/以太网
                val caps = cm.getNetworkCapabilities(n) ?: continue
                // VPN networks are skipped so the tunnel itself is never reported as the carrier.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                val lp = cm.getLinkProperties(n) ?: continue
                var s = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 10
                    else -> 5
                }
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) s += 5
                if (s > bestScore) { bestScore = s; bestCaps = caps; bestProps = lp }
            }
        } catch (_: Throwable) {}
        // If enumeration throws, the best network found before the failure is still used; if none
        // was found, an empty Carrier is returned.
        val caps = bestCaps ?: return Carrier("", "", false, false)
        // A network with several transports is named by the first match in this order.
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "蓝牙共享"
            else -> "其他"
        }
        var v4 = false; var v6 = false
        bestProps?.linkAddresses?.forEach { la ->
            val a = la.address
            // Only routable addresses count. Example: a WiFi link whose only IPv6 is an fe80::
            // address reports v6 = false.
            if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isAnyLocalAddress || a.isMulticastAddress) return@forEach
            if (a is Inet4Address) v4 = true
            if (a is Inet6Address) v6 = true
        }
        return Carrier(type, bestProps?.interfaceName ?: "", v4, v6)
    }

    /** 隧道是否规划了 IPv6 内网（来自保存的 vpn_config，只读，不影响连接）。 */
    private fun tunnelHasV6(ctx: Context): Boolean = try {
        (KeepAlive.prefs(ctx).getString("vpn_config", "") ?: "").contains("[::]")
    } catch (_: Throwable) { false }

    // ── 1. 状态查询（读 FFI 内存）──────────────────────
    fun statusSnapshot(ctx: Context): Map<String, Any> = try {
        val raw = QuavaTiaJNI.collectNetworkInfos(10)
        // 在线设备数：排除本机 + 无效条目
        // 同时收集每个对端通告的网段（proxy_cidrs）
        var peers = 0
        val peerCidrs = ArrayList<String>()
        var running = false
        var error = ""
        var vip: String? = null
        // 没连接 / 隧道未就绪 / 解析失败时按未运行处理
        val info = if (raw.isNullOrEmpty()) null else try {
            // A parse error yields null, which is handled the same as "not running".
            JSONObject(raw).optJSONObject("map")?.optJSONObject(INSTANCE)
        } catch (_: Exception) { null }
        if (info != null) {
            running = info.optBoolean("running", false)
            try {
                error = info.optString("error_msg", "")
                val myNodeInfo = info.optJSONObject("my_node_info")
                val myPeerId = myNodeInfo?.optInt("peer_id", -1) ?: -1
                val vipObj = myNodeInfo?.optJSONObject("virtual_ipv4")
                // Unlike devicesSnapshot, vip here is read only from virtual_ipv4.address.addr, so
                // other address shapes leave it empty in this map.
                val addr = vipObj?.optJSONObject("address")?.optLong("addr", -1) ?: -1
                if (addr >= 0)
                    vip = intToIpv4(addr.toInt())

                val routes = info.optJSONArray("routes")
                if (routes != null) {
                    // If the loop throws partway, the peer and range counts gathered so far are
                    // kept.
                    try {
                        for (i in 0 until routes.length()) {
                            val r = routes.optJSONObject(i) ?: continue
                            val peerId = r.optInt("peer_id", -1)
                            // Peers are counted the same way as in livePeerCount: entries without
                            // an id, and this node's own entry, are skipped.
                            if (peerId == -1 || peerId == myPeerId) continue
                            peers++
                            // 此对端通告的网段，逐条记录
                            val pc = r.optJSONArray("proxy_cidrs")
                            if (pc != null) for (j in 0 until pc.length()) {
                                val c = pc.optString(j)
                                if (c.isNotEmpty()) peerCidrs.add(c)
                            }
                        }
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }

        val connMode = when {
            !running || peers == 0 -> "none"   // 未运行或无对端
            peerCidrs.isNotEmpty() -> "relay"  // 对端通告了网段
            else -> "direct"
        }
        val carrier = detectCarrier(ctx)
        mapOf(
            "running" to running, "vip" to (vip ?: ""), "error_msg" to error, "peers" to peers,
            "peer_cidrs" to peerCidrs, "conn_mode" to connMode,
            "tun_ok" to (tunResult == 0),
            "tun_result" to tunResult, "tun_msg" to tunMsg(), "tun_error" to tunErrorDetail,
            "carrier" to carrier.type, "carrier_iface" to carrier.iface,
            "carrier_v4" to carrier.v4, "carrier_v6" to carrier.v6, "carrier_text" to carrier.label(),
            "tunnel_v6" to tunnelHasV6(ctx),
            "service_alive" to QuavaTiaVpnService.alive
        )
    } catch (e: Exception) {
        // The fallback map has the same keys as the success map, so callers can read any key
        // without checking whether it exists.
        mapOf("running" to false, "vip" to "", "error_msg" to (e.message ?: ""),
              "peers" to 0, "peer_cidrs" to emptyList<String>(), "conn_mode" to "none",
              "tun_ok" to (tunResult == 0), "tun_result" to tunResult,
              "tun_msg" to tunMsg(), "tun_error" to tunErrorDetail,
              "carrier" to "", "carrier_iface" to "", "carrier_v4" to false, "carrier_v6" to false,
              "carrier_text" to "未知", "tunnel_v6" to false, "service_alive" to QuavaTiaVpnService.alive)
    }

    // ── 2. 设备 ID（Android ID 或自生成 UUID）──────────
    fun deviceId(ctx: Context): String {
        val sid = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) { null }
        // 部分 ROM 会返回占位值，兜底持久化 UUID
        if (!sid.isNullOrEmpty() && sid != "9774d56d682e549c") return sid
        // When the Android ID throws, is null or empty, or equals the one rejected literal, a UUID
        // is generated once and saved under device_id, so later calls return the same value.
        val sp = KeepAlive.prefs(ctx)
        val saved = sp.getString("device_id", null)
        if (!saved.isNullOrEmpty()) return saved
        return UUID.randomUUID().toString().also { sp.edit().putString("device_id", it).apply() }
    }

    // ── 3. 主机名（android-<deviceId 去符号后前 8 位>）──────
    fun hostname(ctx: Context): String =
        "android-" + deviceId(ctx).replace(Regex("[^a-zA-Z0-9]"), "").take(8)
}
