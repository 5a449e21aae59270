/*
 * Tracks battery state in static fields that every instance shares and that the static getters
 * expose to the rest of the program. The low-battery flag changes only on battery-low and
 * battery-okay broadcasts. Any other broadcast reads the last sticky battery-changed intent and
 * passes it to refreshBatteryInfo, which records level, charge status and plug type. The getters
 * return whatever the last broadcast or direct refreshBatteryInfo call stored.
 */
package com.talrania.miscfeature.hardware.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.util.Locale;

public class PowerConnBatteryLevelReceiver extends BroadcastReceiver {

    /**
     * Fallbacks used when the intent lacks level or scale; with both missing the level becomes 0 /
     * -1.0f, which is -0.0.
     */
    protected static final int BATTERY_LEVEL_DEFAULT = 0x0;
    protected static final int BATTERY_SCALE_DEFAULT = -1;

    protected static final int BATTERY_STATUS_DEFAULT = -1;
    /**
     * These status and plug codes have the same numeric values as the BatteryManager constants
     * they are mapped from.
     */
    protected static final int BATTERY_STATUS_UNKNOWN = 0x1;
    protected static final int BATTERY_STATUS_CHARGING = 0x2;
    protected static final int BATTERY_STATUS_DISCHARGING = 0x3;
    protected static final int BATTERY_STATUS_NOT_CHARGING = 0x4;
    protected static final int BATTERY_STATUS_FULL = 0x5;

    protected static final int BATTERY_PLUGGED_DEFAULT = -1;
    protected static final int BATTERY_PLUGGED_AC = 0x1;
    protected static final int BATTERY_PLUGGED_USB = 0x2;
    protected static final int BATTERY_PLUGGED_WIRELESS = 0x4;

    private static String TAG = "PowerConnectionReceiver";
    /**
     * Static state is written on the broadcast thread and read through the getters with no
     * synchronization.
     */
    private static boolean s_BatteryLow = false;
    private static float s_BatteryPercent = 0;
    private static int s_ChargeStatus = BATTERY_STATUS_DEFAULT;
    private static int s_ChargeType = BATTERY_PLUGGED_DEFAULT;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Low and okay broadcasts change only this flag and leave level, status and plug type
        // untouched.
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            s_BatteryLow = true;
        } else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            s_BatteryLow = false;
        } else {
            //Note we might as well get the battery info for other actions like: ACTION_BATTERY_CHANGED, ACTION_POWER_CONNECTED, ACTION_POWER_DISCONNECTED
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the current sticky battery-changed intent;
            // nothing stays registered.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

            refreshBatteryInfo(context, batteryStatus);
        }
    }

    private static void refreshBatteryLevel(Context context, Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, BATTERY_LEVEL_DEFAULT);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, BATTERY_SCALE_DEFAULT);
        // Stores a fraction, not a percentage: level 45 with scale 100 gives 0.45.
        s_BatteryPercent = level / (float) scale;
        String str = String.format(Locale.US, "Battery - Percent:%f, LowBattery:%b", s_BatteryPercent, s_BatteryLow);
        Log.d(TAG, str);
    }

    private static void refreshBatteryChargingState(Context context, Intent batteryStatus) {
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BATTERY_STATUS_DEFAULT);
        // Maps platform status codes onto this class's codes; any other value, including a missing
        // extra, stores -1.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                s_ChargeStatus = BATTERY_STATUS_UNKNOWN;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:  //Unplugged
                s_ChargeStatus = BATTERY_STATUS_DISCHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                s_ChargeStatus = BATTERY_STATUS_CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                s_ChargeStatus = BATTERY_STATUS_NOT_CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                s_ChargeStatus = BATTERY_STATUS_FULL;
                break;
            default:
                s_ChargeStatus = BATTERY_STATUS_DEFAULT;
                break;
        }

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, BATTERY_PLUGGED_DEFAULT);
        // Only exact single-source values match; a combined value such as 3 (AC plus USB) or 0
        // (unplugged) stores -1.
        switch (chargePlug) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                s_ChargeType = BATTERY_PLUGGED_AC;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                s_ChargeType = BATTERY_PLUGGED_USB;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                s_ChargeType = BATTERY_PLUGGED_WIRELESS;
                break;
            default:
                s_ChargeType = BATTERY_PLUGGED_DEFAULT;
                break;
        }

        // Computed only for the log line; the stored status is not changed by it.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        boolean isChargingOrFull = isCharging || status == BatteryManager.BATTERY_STATUS_FULL;

        String str = String.format(Locale.US, "Battery - status:%d, isChargingOrFull:%b, chargeType:%d", status, isChargingOrFull, s_ChargeType);
        Log.d(TAG, str);
    }

    /**
     * Public so that a caller holding a battery-changed intent can refresh state without a
     * broadcast; the level is recorded before the charging state.
     */
    public static void refreshBatteryInfo(Context context, Intent batteryStatus) {
        refreshBatteryLevel(context, batteryStatus);
        refreshBatteryChargingState(context, batteryStatus);
    }

    public static boolean isBatteryLow() {
        return s_BatteryLow;
    }

    public static float getBatteryPercent() {
        return s_BatteryPercent;
    }

    public static int getBatteryStatus() {
        return s_ChargeStatus;
    }

    public static int getBatteryChargingType() {
        //return the charger type
        return s_ChargeType;
    }
}
