/*
 * Singleton bus that passes provider location-change strings from notifyProviderChangeLocation to
 * subscribers of one shared RxJava subject.
 */
package com.norsaria.ma3aak

import io.reactivex.subjects.PublishSubject

object Events {
    /**
     * PublishSubject replays nothing, so subscribers receive only values emitted after they
     * subscribe.
     */
    private val event_provider_change_location = PublishSubject.create<String>()

    fun notifyProviderChangeLocation(value: String){
        event_provider_change_location.onNext(value)
    }

    fun eventProviderChangeLocation(): PublishSubject<String> {
        return event_provider_change_location
    }
}
