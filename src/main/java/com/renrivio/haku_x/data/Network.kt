package com.renrivio.haku_x.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address

/**
 * System Link helpers: the local IPv4 broadcast address and a multicast lock.
 */
object Network {
  /**
   * Broadcast address of the first usable wifi/ethernet IPv4 link, as
   * "a.b.c.d/prefix"; null when no such link is found.
   */
  fun broadcastAddress(context: Context): String? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val link = localIpv4(cm) ?: return null
    val ip = link.address.address
    // Clamping keeps the shift in range, since a 32-bit shift by 32 or more would wrap around.
    val bits = link.prefixLength.coerceIn(0, 32)
    // A /32 link has no host bits, so its broadcast address equals its own address.
    val host = if (bits == 32) 0 else -1 ushr bits // host bits: 24 → 0x000000ff
    // Masking with 0xff undoes the sign extension of Java bytes, so 192 stays 192 and not -64.
    val addr =
      ((ip[0].toInt() and 0xff) shl 24) or
        ((ip[1].toInt() and 0xff) shl 16) or
        ((ip[2].toInt() and 0xff) shl 8) or (ip[3].toInt() and 0xff)
    val b = addr or host
    return "${(b ushr 24) and 0xff}.${(b ushr 16) and 0xff}.${(b ushr 8) and 0xff}." +
      "${b and 0xff}/$bits"
  }

  /** First usable wifi/ethernet IPv4 link address, active network preferred. */
  fun localIpv4(cm: ConnectivityManager): LinkAddress? =
    buildList {
        // The active network is tried first; it may appear again from allNetworks, which is
        // harmless because only the first match is used.
        cm.activeNetwork?.let(::add)
        addAll(cm.allNetworks)
      }
      .asSequence()
      .filter { n ->
        val caps = cm.getNetworkCapabilities(n) ?: return@filter false
        // never the VPN itself, only wifi/ethernet
        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
          (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
      }
      .mapNotNull { n ->
        cm.getLinkProperties(n)?.linkAddresses?.firstOrNull { it.address is Inet4Address }
      }
      .firstOrNull()

  /**
   * Acquires a non-reference-counted multicast lock so Android delivers the
   * incoming multicasts System Link needs. Null when the Wi-Fi service or the
   * lock is unavailable.
   */
  fun multicastLock(context: Context): WifiManager.MulticastLock? {
    val wifi =
      context.applicationContext.getSystemService(WifiManager::class.java)
        ?: return null
    // Not reference-counted, so a single release frees the lock however many times it was
    // acquired.
    val lock = wifi.createMulticastLock("hakuX system link")?.apply { setReferenceCounted(false) }
    if (lock != null) lock.acquire()
    return lock
  }
}
