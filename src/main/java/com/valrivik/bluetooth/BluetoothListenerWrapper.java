package com.valrivik.bluetooth;

/**
 * Empty implementation of BluetoothEventListener.
 * 
 *
 */

public class BluetoothListenerWrapper implements BluetoothEventListener 
{
    /**
     * Called when the bt mode changes
     * @param mode the new mode value
     */
    
    @Override
    public void onBtModeChange(int mode)
    {
        
    }
}
