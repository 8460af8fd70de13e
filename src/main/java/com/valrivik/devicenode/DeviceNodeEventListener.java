package com.valrivik.devicenode;

/**
 * Interface definition of a callback to be invoked to communicate
 * devicenode events.
 * 
 *
 */

public interface DeviceNodeEventListener
{
    /**
     * Called when the bt mode changes
     * @param mode the new mode value
     */
    
    public void onBtModeChange(int mode);
}
