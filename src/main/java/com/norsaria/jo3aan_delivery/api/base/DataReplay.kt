package com.norsaria.jo3aan_delivery.api.base

class DataReplay(
    val result: String
)
