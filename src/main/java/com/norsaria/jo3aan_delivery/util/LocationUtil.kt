/*
 * Map zoom bounds and default level, plus an integer code constant.
 */
package com.norsaria.jo3aan_delivery.util

object LocationUtil {


   const val LocationCode = 200
   const val MaxMapZoom = 20f
   const val MinMapZoom = 10f
   const val MapZoom = 17f
}
