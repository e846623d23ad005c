/*
 * Holds fixed host lists: DNS-over-HTTPS resolver and VPN provider domains in one list, and iCloud
 * Private Relay hosts in another.
 */
package com.jalletia.android.filter

object FilterVPNBlocklist {
  /**
   * One flat list with the resolver hosts first, then the VPN provider sites; no category is kept
   * per entry.
   */
  val domains: List<String> = listOf(
    "cloudflare-dns.com", "mozilla.cloudflare-dns.com", "one.one.one.one", "dns.google", "dns64.dns.google",
    "dns.quad9.net", "doh.opendns.com", "dns.nextdns.io", "doh.cleanbrowsing.org", "dns.adguard.com",
    "dns.adguard-dns.com", "doh.dns.sb", "dns.controld.com", "freedns.controld.com", "doh.libredns.gr",
    "dns.mullvad.net", "doh.dnswarden.com",
    "nordvpn.com", "expressvpn.com", "surfshark.com", "protonvpn.com", "mullvad.net", "privateinternetaccess.com",
    "cyberghostvpn.com", "tunnelbear.com", "windscribe.com", "hide.me", "ipvanish.com", "purevpn.com",
    "vyprvpn.com", "hotspotshield.com", "atlasvpn.com",
  )

  val privateRelayHosts: List<String> = listOf(
    "mask.icloud.com",
    "mask-h2.icloud.com",
  )
}
