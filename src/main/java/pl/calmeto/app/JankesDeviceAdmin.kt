/*
 * Declares a device admin receiver that keeps DeviceAdminReceiver's default callbacks.
 */
package pl.calmeto.app

import android.app.admin.DeviceAdminReceiver

class JankesDeviceAdmin : DeviceAdminReceiver()
