/*
 * Handles the reply to a notification request. A SUCCESS message, compared ignoring case, clears
 * the stored FCMTOKEN in Hawk, and any reply disposes the subscription held in the shared
 * reference.
 */
package com.norsaria.jo3aan_delivery.main

import com.norsaria.jo3aan_delivery.api.base.MainReplay
import com.orhanobut.hawk.Hawk

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

internal class SendNotificationConsumer(
        private val disposable: Ref.ObjectRef<Disposable?>
) : Consumer<MainReplay> {

    override fun accept(reply: MainReplay) {
        if (reply.message.equals("SUCCESS", ignoreCase = true)) {
            Hawk.put("FCMTOKEN", "")
        } else {
            disposable.element?.dispose()
        }
        disposable.element?.dispose()
    }
}
