package com.valrivik.devicenode;

/**
 * Empty implementation of DeviceNodeEventListener.
 * 
 *
 */

public class DeviceNodeListenerWrapper implements DeviceNodeEventListener 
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
