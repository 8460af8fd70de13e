package com.valrivik.bluetooth;

/**
 * Interface definition of a callback to be invoked to communicate
 * bluetooth events.
 *
 */

public interface BluetoothEventListener
{
    /**
     * Called when the bt mode changes
     * @param mode the new mode value
     */

    public void onBtModeChange(int mode);
}
