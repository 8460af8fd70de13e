/*
 * Runs both managers end to end under Robolectric, printing each listener event and each value
 * read back. It builds the managers and two anonymous listeners that print what they hear, then
 * makes one Bluetooth and four device-node setter calls. It idles the main looper so that queued
 * events run before the reads. Listeners are unregistered before each manager is released.
 */
package com.valrivik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valrivik.bluetooth.BluetoothListenerWrapper;
import com.valrivik.bluetooth.BluetoothManager;
import com.valrivik.devicenode.DeviceNodeListenerWrapper;
import com.valrivik.devicenode.DeviceNodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, with Robolectric as the Android host: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The manager is handed the main looper, the same looper that the idle() call below
        // drains.
        BluetoothManager bluetooth = new BluetoothManager(context.getMainLooper());
        DeviceNodeManager deviceNode = new DeviceNodeManager(context);
        BluetoothListenerWrapper bluetoothListener = new BluetoothListenerWrapper() {
            @Override
            public void onBtModeChange(int mode)
            {
                System.out.println("event: Bluetooth mode is now " + mode);
            }
        };
        // The device-node listener overrides a callback with the same name as the Bluetooth one;
        // its argument is the new node value.
        DeviceNodeListenerWrapper deviceNodeListener = new DeviceNodeListenerWrapper() {
            @Override
            public void onBtModeChange(int value)
            {
                System.out.println("event: a device node is now " + value);
            }
        };
        bluetooth.registerListener(bluetoothListener);
        deviceNode.registerListener(deviceNodeListener);

        bluetooth.setBluetoothMode(2);
        deviceNode.fmEnable();
        // The frequency is a plain integer; the device-node tests read 10230 back unchanged.
        deviceNode.setFmfreq(10230);
        deviceNode.setShakeLevel(3);
        deviceNode.setEthNetStatus(true);
        // The tests only see events after idling the looper that delivers them, so without this
        // the event lines would not print.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Bluetooth mode: " + bluetooth.getBluetoothMode());
        System.out.println("FM on: " + deviceNode.isFmEnable() + ", frequency: " + deviceNode.getFmfreq());
        System.out.println("shake level: " + deviceNode.getShakeLevel());
        System.out.println("Ethernet: " + deviceNode.getEthNetStatus());
        // Nothing here sets ACC; the getter reports whatever the acc node currently holds.
        System.out.println("ACC: " + deviceNode.getAccStatus());

        // Listeners come off before release, so no event can reach them from a manager being shut
        // down.
        bluetooth.unregisterListener(bluetoothListener);
        deviceNode.unregisterListener(deviceNodeListener);
        bluetooth.release();
        deviceNode.release();
    }
}
