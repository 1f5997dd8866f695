package com.mm.notifyhook

import android.app.Application
import androidx.room.Room
import com.mm.notifyhook.data.NotificationDao
import com.mm.notifyhook.data.NotifyHookDatabase
import com.mm.notifyhook.endpoint.EndpointClient
import com.mm.notifyhook.endpoint.EndpointConfig
import com.mm.notifyhook.endpoint.EndpointSession
import com.mm.notifyhook.endpoint.SecureDns

/** Holds the one notification store and the one endpoint session of the process. */
class NotifyHookApp : Application() {
    val store: NotificationDao by lazy {
        Room.databaseBuilder(this, NotifyHookDatabase::class.java, "notifyhook.db").build().notifications()
    }

    val session: EndpointSession by lazy {
        val config = EndpointConfig.fromBuild()
        EndpointSession(this, config, EndpointClient(config, EndpointClient.buildHttp(config, SecureDns)), store)
    }
}
