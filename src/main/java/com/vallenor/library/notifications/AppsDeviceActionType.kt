/*
 * The kinds of device action, sent as the type field of each devices POST.
 */
package com.vallenor.library.notifications

enum class AppsDeviceActionType {
    REGISTER,
    PING,
    ENDSESSION,
    CLEARBADGECOUNT,
    SETBADGECOUNT
}
