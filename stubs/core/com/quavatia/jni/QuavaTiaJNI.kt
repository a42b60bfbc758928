/*
 * Stand-in for the QuavaTia native mesh-VPN core binding, which can't be had here.
 * It runs instances from the TOML the SDK writes, takes TUN fds, and reports instances in the
 * collectNetworkInfos JSON shape LordaVikCore reads. It moves no packets: nodes of one network
 * (same network_name and network_secret) on this machine find each other through small entry
 * files in a folder under java.io.tmpdir, refreshed every 2 s and dropped after 10 s.
 * Run one node from a shell: java -cp <classes>:<kotlin-stdlib> com.quavatia.jni.QuavaTiaJNI node.toml
 */
package com.quavatia.jni

import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread

object QuavaTiaJNI {

    private const val STALE_MS = 10_000L

    private class Instance(
        val name: String, val peerId: Int, val hostname: String, val ipv4: String, val dir: File,
    ) {
        @Volatile var tunFd = -1
        val entry: File get() = File(dir, "$peerId.node")
    }

    private val instances = LinkedHashMap<String, Instance>()
    @Volatile private var lastError: String? = null
    private var refresher: Thread? = null

    /** Parses the SDK's TOML (flat keys, [network_identity], [[peer]]) and starts the instance. */
    @JvmStatic
    fun runNetworkInstance(toml: String): Int {
        val keys = HashMap<String, String>()
        var section = ""
        for (raw in toml.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line.startsWith("[")) { section = line.trim('[', ']'); continue }
            val eq = line.indexOf('=')
            if (eq < 0) continue
            val k = line.substring(0, eq).trim()
            val v = line.substring(eq + 1).trim().removeSurrounding("\"")
            if (section != "peer") keys[k] = v
        }
        val name = keys["instance_name"]
        val ipv4 = keys["ipv4"]?.substringBefore('/')
        val net = keys["network_name"]
        val missing = listOf("instance_name" to name, "ipv4" to ipv4, "network_name" to net)
            .firstOrNull { it.second.isNullOrEmpty() }?.first
        if (missing != null) { lastError = "配置缺少 $missing"; return -1 }
        if (ipv4!!.split('.').let { p -> p.size != 4 || p.any { (it.toIntOrNull() ?: -1) !in 0..255 } }) {
            lastError = "ipv4 无效: $ipv4"; return -2
        }
        val secret = keys["network_secret"] ?: ""
        val id = keys["instance_id"] ?: name!!
        val host = keys["hostname"]
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
        val dir = File(System.getProperty("java.io.tmpdir"),
            "quavatia-$net-" + Integer.toHexString((net + "\u0000" + secret).hashCode()))
        dir.mkdirs()
        val inst = Instance(name!!, (id.hashCode() and 0x7fffffff).coerceAtLeast(1), host, ipv4, dir)
        synchronized(instances) {
            instances.remove(name)?.entry?.delete()
            instances[name] = inst
            writeEntry(inst)
            if (refresher?.isAlive != true) refresher = thread(isDaemon = true, name = "quavatia-refresh") { refreshLoop() }
        }
        lastError = null
        return 0
    }

    @JvmStatic
    fun stopAllInstances() {
        synchronized(instances) {
            for (i in instances.values) i.entry.delete()
            instances.clear()
        }
    }

    @JvmStatic
    fun getLastError(): String? = lastError

    @JvmStatic
    fun setTunFd(name: String, fd: Int): Int = synchronized(instances) {
        val i = instances[name]
        if (i == null || fd < 0) { lastError = "实例未运行: $name"; -1 } else { i.tunFd = fd; 0 }
    }

    @JvmStatic
    fun collectNetworkInfos(maxLength: Int): String? {
        val map = StringBuilder()
        synchronized(instances) {
            for (i in instances.values) {
                if (map.isNotEmpty()) map.append(',')
                val routes = (i.dir.listFiles() ?: emptyArray())
                    .filter { it.name != i.entry.name && System.currentTimeMillis() - it.lastModified() <= STALE_MS }
                    .mapNotNull { f -> runCatching { f.readText().split('\n') }.getOrNull()?.takeIf { it.size >= 3 } }
                    .joinToString(",") { (peer, host, ip) ->
                        "{\"peer_id\":$peer,\"hostname\":${q(host)},\"ipv4_addr\":\"$ip/24\"," +
                            "\"next_hop_peer_id\":$peer,\"proxy_cidrs\":[]}"
                    }
                map.append(q(i.name)).append(":{\"running\":true,\"error_msg\":\"\",\"my_node_info\":{")
                    .append("\"peer_id\":").append(i.peerId).append(",\"hostname\":").append(q(i.hostname))
                    .append(",\"virtual_ipv4\":{\"address\":{\"addr\":").append(ipToInt(i.ipv4).toLong() and 0xFFFFFFFFL)
                    .append("},\"network_length\":24}},\"routes\":[").append(routes).append("]}")
            }
        }
        return "{\"map\":{$map}}"
    }

    private fun writeEntry(i: Instance) {
        runCatching { i.entry.writeText("${i.peerId}\n${i.hostname}\n${i.ipv4}") }
    }

    private fun refreshLoop() {
        while (true) {
            try { Thread.sleep(2000) } catch (_: InterruptedException) { return }
            synchronized(instances) { instances.values.forEach { writeEntry(it) } }
        }
    }

    private fun ipToInt(ip: String): Int =
        ip.split('.').fold(0) { acc, p -> (acc shl 8) or (p.toInt() and 0xFF) }

    private fun q(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Runs one node from a TOML file until killed, printing what it sees every 5 s. */
    @JvmStatic
    fun main(args: Array<String>) {
        val rc = runNetworkInstance(File(args[0]).readText())
        if (rc != 0) { System.err.println("runNetworkInstance=$rc ${getLastError()}"); System.exit(1) }
        Runtime.getRuntime().addShutdownHook(Thread { stopAllInstances() })
        while (true) { println(collectNetworkInfos(10)); Thread.sleep(5000) }
    }
}
