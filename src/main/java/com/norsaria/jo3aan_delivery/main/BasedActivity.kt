package com.norsaria.jo3aan_delivery.main

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the main screen.
 */
open class BasedActivity : AppCompatActivity()
