/*
 * Handles an RxJava error by ignoring the throwable and disposing the subscription held in the
 * shared reference, if one is set.
 */
package com.norsaria.jo3aan_delivery.main

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class SendNotificationErrorConsumer(private val disposable: Ref.ObjectRef<Disposable?>): Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        disposable.element?.dispose()
    }
}
