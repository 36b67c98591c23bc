/*
 * Maps semantic names to Phosphor Regular drawable resource ids so screens never reference icon
 * files directly. It also fixes three shared icon sizes of 20, 24 and 32 dp.
 */
package com.pelnefen.mitten

import androidx.compose.ui.unit.dp

/** Phosphor Regular 图标的语义别名 */
object Ph {
    val gear = R.drawable.ph_gear
    val back = R.drawable.ph_caret_left
    val chevron = R.drawable.ph_caret_right
    val bell = R.drawable.ph_bell_ringing
    val phone = R.drawable.ph_phone_call
    val otp = R.drawable.ph_password
    val globe = R.drawable.ph_globe
    val laptop = R.drawable.ph_laptop
    val swap = R.drawable.ph_arrows_left_right
    val send = R.drawable.ph_paper_plane_tilt
    val clipboard = R.drawable.ph_clipboard_text
    val image = R.drawable.ph_image
    /**
     * check is the circled variant, while checkmark below is the bare tick.
     */
    val check = R.drawable.ph_check_circle
    val checkmark = R.drawable.ph_check
    val search = R.drawable.ph_magnifying_glass
    /**
     * clear uses the circled X, and silent uses the crossed-out bell.
     */
    val clear = R.drawable.ph_x_circle
    val warning = R.drawable.ph_warning_circle
    val chat = R.drawable.ph_chat_circle_text
    val devices = R.drawable.ph_devices
    val battery = R.drawable.ph_battery_charging
    val wifi = R.drawable.ph_wifi_high
    val bluetooth = R.drawable.ph_bluetooth
    val lock = R.drawable.ph_lock_key
    val mobile = R.drawable.ph_device_mobile
    val copy = R.drawable.ph_copy
    val tap = R.drawable.ph_hand_tap
    val more = R.drawable.ph_dots_three_vertical
    val silent = R.drawable.ph_bell_slash
    val recent = R.drawable.ph_clock_counter_clockwise
    val share = R.drawable.ph_share_network
    val info = R.drawable.ph_info
    val music = R.drawable.ph_music_notes

    // 统一尺码
    val SMALL = 20.dp
    /**
     * MEDIUM is 24 dp, between SMALL at 20 dp and LARGE at 32 dp.
     */
    val MEDIUM = 24.dp
    val LARGE = 32.dp
}
