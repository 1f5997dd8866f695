// Stand-in for a public DNS-over-HTTPS resolver (not a real resolver): answers SecureDns's
// RFC 8484 queries over HTTPS on 127.0.0.1 from a host-to-address table, so that no lookup
// leaves this machine. dnsjava does the DNS message format.
// Run: bash start.sh dns [port,port...] [host=address...]
package com.mm.notifyhook.stubs

import com.sun.net.httpserver.HttpsServer
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Base64
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/** Serves `/dns-query` (GET ?dns= or POST) from [table]: host name → addresses; others NXDOMAIN. */
class DohStub(port: Int, private val table: Map<String, List<InetAddress>>) {
    val server: HttpsServer = stubServer(port) { ex ->
        val wire = if (ex.requestMethod == "POST") ex.requestBody.readBytes()
        else Base64.getUrlDecoder().decode(ex.requestURI.rawQuery.substringAfter("dns=").substringBefore('&'))
        val query = Message(wire)
        val question = query.question
        val answer = Message(query.header.id).apply {
            header.setFlag(Flags.QR.toInt())
            header.setFlag(Flags.RD.toInt())
            header.setFlag(Flags.RA.toInt())
            addRecord(question, Section.QUESTION)
        }
        val addresses = table[question.name.toString(true).lowercase()]
        if (addresses == null) answer.header.rcode = Rcode.NXDOMAIN
        for (a in addresses.orEmpty()) {
            if (question.type == Type.A && a is Inet4Address) answer.addRecord(ARecord(question.name, question.dClass, 60, a), Section.ANSWER)
            if (question.type == Type.AAAA && a !is Inet4Address) answer.addRecord(AAAARecord(question.name, question.dClass, 60, a), Section.ANSWER)
        }
        ex.reply(200, answer.toWire(), "application/dns-message")
    }
}

fun main(args: Array<String>) {
    val ports = args.firstOrNull()?.split(',')?.map { it.toInt() } ?: listOf(18853, 18854)
    val entries = args.drop(1).ifEmpty { listOf("endpoint.example.com=127.0.0.1") }
    val table = entries.groupBy({ it.substringBefore('=').lowercase() }, { InetAddress.getByName(it.substringAfter('=')) })
    for (port in ports) DohStub(port, table)
    println("DoH stand-in on 127.0.0.1 ports $ports: $table")
}
