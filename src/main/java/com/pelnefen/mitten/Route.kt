/*
 * These are the screens the app can navigate between.
 */
package com.pelnefen.mitten

enum class Route { HOME, SETTINGS, FILTER, MAC }
