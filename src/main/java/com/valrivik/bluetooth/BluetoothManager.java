package com.valrivik.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Wraps a native library through static state, so every instance shares one native context. The
 * first instance runs native_setup and the last release runs native_release; mClientCount counts
 * the live instances. Synchronous queries share one static lock and result slot, so only one query
 * can be in flight per process.
 */
public class BluetoothManager 
{
    private BluetoothAdapter bluetoothAdapter;
    private static final String TAG = "BluetoothMananger";
    
    /* lock lockObj while running a synchronous query */
    protected static Object lockObj = new Object();
    /* set to true by the callback once the queried values have arrived */
    protected static boolean lockCondition = false;
    /* query values passed from the callback to the synchronous query functions */
    protected static short[] queryValues;
    /**
     * Id of the query awaiting a reply, or -1 when none is pending; the callback drops replies
     * carrying any other id.
     */
    protected static int currentQueryId = -1;
    public enum RequestID
    {
        BT_SYNC_QUERY_BT_MODE (0),
        ;
        private final int value;
        public int getValue() {
            return value;
        }
        RequestID(int value) {
            this.value = value;
        }
    }
    /* loaded in c/c++ code */
    private static long mNativeContext = 0;
    
    Looper  mMainLooper;
    
    /*
     * number of client instances sharing the native layer
     */
    private static int mClientCount = 0;
    /**
     * Guards mClientCount and isRelease so setup and release cannot interleave between instances.
     */
    private static final Object CLIENT_COUNT_LOCK = new Object();

    /*
     * release this object to free the native memory.
     * must be called.
     */
    public void release()
    {
        Log.d(TAG, "BluetoothManager release");
        synchronized (CLIENT_COUNT_LOCK) 
        {
            // Makes release idempotent per instance, so an explicit call followed by finalize
            // decrements the count only once.
            if(isRelease)
            {
                return;
            }
            isRelease = true;
            
            mClientCount--;
            Log.d(TAG, "--, mClientCount = " + mClientCount);
            // Only the last live instance frees the native layer.
            if(mClientCount == 0)
            {
                native_release();
            }
        }        
    }

    /**
      * 回调函数<br>
     * @param bluetoothmanager_ref 调用对象本身
     * @param requestid  类型ID
     * @param values 回调参数
     */
    private static void bluetoothSyncCallback(Object bluetoothmanager_ref, int requestid, int length, short[] values) 
    {        
        Log.d(TAG, "###########  bluetoothSyncCallback");
        Log.d(TAG, "###########  requestid = " + requestid + "; length = " + length);
        for(int i=0; i<length; i++)
        {
            Log.d(TAG, "###########  values" + i + " = " + values[i]);
        }

        // 如返回四个0xff时为空值，置为null
        if (values != null && values.length == 4 && values[0] == 0xff
                && values[1] == 0xff && values[2] == 0xff && values[3] == 0xff) {
            values = null;
        }

        // Negative request ids never wake a waiting query.
        if(requestid >= 0)
        {
            // The id is checked under lockObj, so a reply arriving after its query timed out finds
            // currentQueryId reset to -1 and is dropped.
            synchronized (lockObj) 
            {
                if (requestid == currentQueryId) 
                {
                    queryValues = values;
                    lockCondition = true;
                    lockObj.notify();
                }
            }
        }
    }
    
    /*
     * send the event and value to app layer.
     */
    private void bluetoothModeReceived(byte[] payload, int event_mask) {        
        // Each delegate posts to its own handler, so listeners run on their looper thread rather
        // than the caller's; event_mask travels as msg.arg1.
        synchronized (sListeners) 
        {
            int nsize = sListeners.size();
            Log.d(TAG, "****************bluetoothModeReceivedsize:" + nsize);
            for(int i=0; i<nsize; i++)
            {
                BluetoothManager.ListenerDelegate listener = sListeners.get(i);
                listener.onEventChangedLocked(payload, event_mask, ListenerDelegate.BT_ASYN_BT_MODE);
            }
        }
    }
    
    /*
     * an interrupted wait skips a query's reset: keep the interrupt and drop the pending query, so
     * a late reply cannot answer the next one.
     */
    private void abandonInterruptedQuery()
    {
        Thread.currentThread().interrupt();
        synchronized (lockObj) 
        {
            currentQueryId = -1;
            setCurrentRequestId (currentQueryId);
            queryValues = null;
            lockCondition = false;
        }
    }

    protected synchronized void setCurrentRequestId(int id) 
    {
        setCurrentRequestIdNative(id);
    }

    /*
     * native functions
     */
    private final native void    native_setup(Object bluetoothmanager_this_ref);   
    
    private static native void  native_release();
    
    private static native void  setCurrentRequestIdNative(int id);
    
    private static final native void native_init();
      
    private boolean isRelease = false;
    
    native private boolean native_setBluetoothMode(int mode);
    
    native private int native_getBluetoothMode();

    /*
     * full control interface class 
     */
    private class ListenerDelegate 
    {        
        private final BluetoothEventListener mBluetoothEventListener;
        private final Handler mHandler;

        /*
         * message id for bt mode change events
         */
        public static final int BT_ASYN_BT_MODE = 0;

        ListenerDelegate(BluetoothEventListener listener, Handler handler) 
        {
            this.mBluetoothEventListener = listener;
            // A null handler falls back to the looper given to the constructor.
            final Looper looper = (handler == null) ? mMainLooper : handler.getLooper();
            mHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) 
                {
                    switch (msg.what) 
                    {
                        case BT_ASYN_BT_MODE: 
                        {
                            final byte[] payload = (byte[]) msg.obj;
                            // Only one-byte payloads reach the listener; any other length is
                            // dropped without notice.
                            if(payload.length == 1)
                            {
                                // Masks to unsigned, so a byte of -1 arrives as 255 rather than
                                // -1.
                                int nstatus = (payload[0] & 0x000000ff);
                                mBluetoothEventListener.onBtModeChange(nstatus);
                                Log.e (TAG, "************status:" + nstatus);
                            }
                            
                            break;
                        }
                    }
                }
            };
        }

        /*
         * get the wrapped listener
         */
        Object getListener() {
            return mBluetoothEventListener;
        }

        /*
         * for the parameter messageID use:
         * ListenerDelegate.BT_ASYN_BT_MODE
         */
        void onEventChangedLocked(int value, int messageID) 
        {
            Message msg = Message.obtain();
            msg.what = messageID;
            msg.arg1 = value;
            mHandler.sendMessage(msg);
        }
        
        void onEventChangedLocked(byte[] value, int length, int messageID) 
        {
            Message msg = Message.obtain();
            msg.what = messageID;
            msg.obj = value;
            msg.arg1 = length;
            mHandler.sendMessage(msg);
        }
    }

    /* all registered listeners */
    private static final ArrayList<ListenerDelegate> sListeners = new ArrayList<ListenerDelegate>();
   
    /*
     * register a listener
     */
    public boolean registerListener(BluetoothEventListener listener, Handler handler) 
    {
        if (listener == null) 
        {
            return false;
        }
        Log.e (TAG, "*********************** registerListener()");
        synchronized (sListeners) 
        {
            ListenerDelegate l = null;
            for (ListenerDelegate i: sListeners)
            {
                // Compares by identity, so registering the same listener again keeps the first
                // delegate and its handler.
                if (i.getListener() == listener) 
                {
                    l = i;
                    break;
                }
            }
            if (l == null)
            {
                l = new ListenerDelegate(listener, handler);
                sListeners.add(l);
            }
        }
        return true;
    }

    /*
     * unregister a listener
     */
    public void unregisterListener(Object listener)
    {
        if (listener == null) 
        {
           return;
        }
        Log.e (TAG, "*********************** excute unregisterListener");
        synchronized (sListeners) 
        {
            int size = sListeners.size();
            for (int i = 0; i < size; i++)
            {
                ListenerDelegate l = sListeners.get(i);
                if (l.getListener() == listener) 
                {
                    // Leaving right after the removal keeps the loop from reading past the shrunk
                    // list.
                    sListeners.remove(i);
                    break;
                }
            }
        }
    }
    
    /*
     * register a listener
     */
    public boolean registerListener(BluetoothEventListener listener) 
    {
        return registerListener(listener, null);
    }

    /*
     * unregister a listener
     */
    public void unregisterListener(BluetoothEventListener listener) {
        unregisterListener((Object) listener);
    }   
    
    public BluetoothManager(Looper looper) 
    {
        Log.d(TAG, "BluetoothManager");
        mMainLooper = looper;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
        
        synchronized (CLIENT_COUNT_LOCK) 
        {
            if (mClientCount == 0) 
            {
                native_setup(this);
            }
            mClientCount ++;
            Log.d(TAG, "++, mClientCount = " + mClientCount);
        } 
    }  
    
    /**
     * Loads the library and runs native_init before any instance exists.
     */
    static 
    {
        System.loadLibrary("valrivik_bluetoothmanager");
        native_init();
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        try 
        {
            release();
        } 
        finally 
        {
            super.finalize();
        }
    }
    
    /*
     * true is return if the function will successful
     */
    public boolean setBluetoothMode(int mode)
    {
        // For mode 1, the system adapter is switched off first if it is on; other modes leave the
        // adapter alone.
        boolean isOpen = bluetoothAdapter.isEnabled ();
        if(mode == 1 && isOpen)
        {
            bluetoothAdapter.disable ();
        }
        return native_setBluetoothMode(mode);
    }
    
    /*
     * returns the mode reported by the native layer,
     * or -1 if no answer arrives within 2 seconds
     */
    public int getBluetoothMode()
    {
        int result = -1;
        try 
        {
            // Holding lockObj for the whole query serializes queries. wait releases the lock so
            // the callback can set lockCondition.
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.BT_SYNC_QUERY_BT_MODE.getValue();
                setCurrentRequestId (currentQueryId);
                native_getBluetoothMode();
                // If the native call ran the callback on this same thread, the reentrant lock let
                // it set lockCondition already, so no wait is needed.
                if (!lockCondition) 
                {
                    // Waits at most 2000 ms; on timeout or interrupt the result stays -1.
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
                // Resetting every piece of shared state lets late replies be dropped and the next
                // query start clean.
                currentQueryId = -1;
                setCurrentRequestId (currentQueryId);
                queryValues = null;
                lockCondition = false;
            }
        } 
        catch (InterruptedException e) 
        {
            abandonInterruptedQuery();
        }
        return result;
    }
}
