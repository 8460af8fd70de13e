/*
 * Getters and the native layer talk through shared static state: a getter stores its RequestID
 * value in currentQueryId, passes it to setCurrentRequestIdNative, calls the matching native
 * getter and waits on lockObj. devicenodeSyncCallback, when given that same id, stores the reply
 * in queryValues, sets lockCondition and wakes the waiter. The getter then takes the first value
 * and resets all three fields. Asynchronous events take a separate path: devicenodeModeReceived
 * hands a byte payload to every delegate in the static sListeners list, and each delegate posts it
 * to its own looper, where a one-byte payload becomes an onBtModeChange call. Because sListeners
 * is static, a listener registered through one instance is reached by events dispatched through
 * any instance.
 */
package com.valrivik.devicenode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Wraps a native library the same way as the bluetooth manager: the first instance runs
 * native_setup and the last release runs native_release. All nine query kinds share one
 * static lock and one result slot, so queries from any instance run one at a time. Setters return
 * the native boolean directly. Getters block for up to 2000 ms and return -1, or false, when no
 * reply arrives.
 */
public class DeviceNodeManager 
{
    /**
     * Kept only to obtain the main looper in the constructor; no other method reads it.
     */
    private Context ctx;
    private static final String TAG = "DeviceNodeManager";
    
    /* lock lockObj while running a synchronous query */
    protected static Object lockObj = new Object();
    /* set to true by the callback once the queried values have arrived */
    protected static boolean lockCondition = false;
    /* query values passed from the callback to the synchronous query functions */
    protected static short[] queryValues;
    /**
     * -1 means no query is pending; since the callback ignores negative ids, a reply can match
     * only while a getter has stored a real RequestID value here.
     */
    protected static int currentQueryId = -1;
    /**
     * Each constant's value is the id handed to setCurrentRequestIdNative and compared in
     * devicenodeSyncCallback; getters use getValue rather than ordinal, so the numbers, not the
     * declaration order, are what the callback matches.
     */
    public enum RequestID
    {
        DEVICENODE_SYNC_QUERY_FM_STATUS (0),
        DEVICENODE_SYNC_QUERY_FM_FREQ (1),
        DEVICENODE_SYNC_QUERY_ACC_STATUS (2),
        DEVICENODE_SYNC_QUERY_SHAKE_STATUS (3),
        DEVICENODE_SYNC_QUERY_SHAKE_DEBOUNCE (4),
        DEVICENODE_SYNC_QUERY_SHAKE_LEVEL (5),
        DEVICENODE_SYNC_QUERY_FM_MUTE (6),
        DEVICENODE_SYNC_QUERY_FORCE_USB_STATUS (7),
        DEVICENODE_SYNC_QUERY_ETHNET_STATUS (8),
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
    
    /**
     * Default looper for listener delegates registered without a Handler; set from the context in
     * the constructor.
     */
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
     * release this object; the last live instance frees the native memory.
     */
    public void release()
    {
        Log.d(TAG, "DeviceNodeManager release");
        synchronized (CLIENT_COUNT_LOCK) 
        {
            // Idempotent per instance, so an explicit call followed by finalize decrements the
            // count only once.
            if(isRelease)
            {
                return;
            }
            isRelease = true;
            
            // Worked example: two live instances give a count of 2; the first release leaves 1 and
            // the native layer stays up, the second reaches 0 and calls native_release, and a
            // later constructor seeing 0 runs native_setup again.
            mClientCount--;
            Log.d(TAG, "--, mClientCount = " + mClientCount);
            if(mClientCount == 0)
            {
                native_release();
            }
        }        
    }

    /**
      * 回调函数<br>
     * @param devicenodemanager_ref 调用对象本身
     * @param requestid  类型ID
     * @param values 回调参数
     */
    private static void devicenodeSyncCallback(Object devicenodemanager_ref, int requestid, int length, short[] values) 
    {        
        Log.d(TAG, "###########  devicenodeSyncCallback");
        Log.d(TAG, "###########  requestid = " + requestid + "; length = " + length);
        for(int i=0; i<length; i++)
        {
            Log.d(TAG, "###########  values" + i + " = " + values[i]);
        }

        // 如返回四个0xff时为空值，置为null
        if (values != null && values.length == 4 && values[0] == 0xff
                && values[1] == 0xff && values[2] == 0xff && values[3] == 0xff) {
            // A waiting getter then finds queryValues null and keeps -1 (or false), even though
            // lockCondition becomes true below.
            values = null;
        }

        if(requestid >= 0)
        {
            // Checked under lockObj, so a reply for a query that already timed out finds
            // currentQueryId at -1 and is discarded.
            synchronized (lockObj) 
            {
                if (requestid == currentQueryId) 
                {
                    queryValues = values;
                    // Setting lockCondition before notify lets the getter tell a real reply from
                    // an expired wait, since wait(2000) returns the same way in both cases.
                    lockCondition = true;
                    lockObj.notify();
                }
            }
        }
    }
    
    /*
     * send the event and value to app layer.
     */
    private void devicenodeModeReceived(byte[] payload, int event_mask) {        
        // Holding sListeners for the whole loop keeps the cached nsize valid against concurrent
        // register or unregister; each delegate only posts a message, so listener code runs later
        // on its looper and not under this lock.
        synchronized (sListeners) 
        {
            int nsize = sListeners.size();
            Log.d(TAG, "****************devicenodeModeReceivedsize:" + nsize);
            for(int i=0; i<nsize; i++)
            {
                DeviceNodeManager.ListenerDelegate listener = sListeners.get(i);
                // event_mask travels as the length argument into arg1, and the same payload array
                // object is shared by every delegate's message.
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
        // wait clears the thread's interrupt flag when it throws, so the flag is set again here
        // for callers higher up to see.
        Thread.currentThread().interrupt();
        // The exception already left the getter's synchronized block, so the lock is taken again
        // before the shared query state is cleared.
        synchronized (lockObj) 
        {
            currentQueryId = -1;
            setCurrentRequestId (currentQueryId);
            queryValues = null;
            lockCondition = false;
        }
    }

    /**
     * Synchronized on this instance, not on lockObj; getters call it while already holding
     * lockObj.
     */
    protected synchronized void setCurrentRequestId(int id) 
    {
        setCurrentRequestIdNative(id);
    }

    /*
     * native functions
     */
    private final native void    native_setup(Object devicenodemanager_this_ref);   
    
    private static native void  native_release();
    
    private static native void  setCurrentRequestIdNative(int id);
    
    private static final native void native_init();
      
    private boolean isRelease = false;
    /**
     * The setters' boolean comes back straight from native; the int returned by each native getter
     * is discarded by the Java getters, which read the answer delivered through
     * devicenodeSyncCallback instead.
     */
    private native boolean native_setFmOnStatus(int mode);
    private native int native_getFmOnStatus();
    private native boolean native_setFmHzStatus(int freq);
    private native int native_getFmHzStatus();
    private native boolean native_setFmMuteStatus(int mode);
    private native int native_getFmMuteStatus();
    private native int native_getAccStatus();
    private native boolean native_setShakeStatus(int status);
    private native int native_getShakeStatus();
    private native boolean native_setShakeDebounce(int value);
    private native int native_getShakeDebounce();
    private native boolean native_setShakeLevel(int level);
    private native int native_getShakeLevel();
    private native boolean native_setForceUsbDeviceStatus(int status);
    private native int native_getForceUsbDeviceStatus();
    private native int native_getEthNetStatus();
    private native boolean native_setEthNetStatus(int mode);

    /*
     * full control interface class 
     */
    private class ListenerDelegate 
    {        
        private final DeviceNodeEventListener mDeviceNodeEventListener;
        private final Handler mHandler;

        /*
         * message id for bt mode change events
         */
        public static final int BT_ASYN_BT_MODE = 0;

        /**
         * An inner, non-static class, so a null handler falls back to the registering instance's
         * mMainLooper; the wrapped listener then runs on that looper's thread.
         */
        ListenerDelegate(DeviceNodeEventListener listener, Handler handler) 
        {
            this.mDeviceNodeEventListener = listener;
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
                            // Payloads of any other length are dropped without a callback. The &
                            // 0xff mask turns the signed byte into 0 to 255, e.g. byte -56 becomes
                            // 200.
                            if(payload.length == 1)
                            {
                                int nstatus = (payload[0] & 0x000000ff);
                                mDeviceNodeEventListener.onBtModeChange(nstatus);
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
            // Returned as Object so unregisterListener(Object) can compare it by identity.
            return mDeviceNodeEventListener;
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
            // arg1 holds the given length, while the handler decides using payload.length itself.
            msg.arg1 = length;
            mHandler.sendMessage(msg);
        }
    }

    /* all registered listeners */
    private static final ArrayList<ListenerDelegate> sListeners = new ArrayList<ListenerDelegate>();
   
    /*
     * register a listener
     */
    public boolean registerListener(DeviceNodeEventListener listener, Handler handler) 
    {
        // Null is the only input that returns false; a listener that is already registered also
        // returns true.
        if (listener == null) 
        {
            return false;
        }
        Log.e (TAG, "*********************** registerListener()");
        synchronized (sListeners) 
        {
            ListenerDelegate l = null;
            // Identity match: registering the same object twice keeps the first delegate and
            // ignores the new handler, so the listener is notified once per event.
            for (ListenerDelegate i: sListeners)
            {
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
            // Removes only the first identity match; the break right after remove keeps the cached
            // size from indexing past the shrunken list. An unknown listener leaves the list
            // unchanged.
            for (int i = 0; i < size; i++)
            {
                ListenerDelegate l = sListeners.get(i);
                if (l.getListener() == listener) 
                {
                    sListeners.remove(i);
                    break;
                }
            }
        }
    }
    
    /*
     * register a listener
     */
    public boolean registerListener(DeviceNodeEventListener listener) 
    {
        // A null handler makes the delegate use mMainLooper, the main looper of the constructor's
        // context.
        return registerListener(listener, null);
    }

    /*
     * unregister a listener
     */
    public void unregisterListener(DeviceNodeEventListener listener) {
        // The cast selects the Object overload; without it this method would call itself.
        unregisterListener((Object) listener);
    }   
    
    public DeviceNodeManager(Context context) 
    {
        Log.d(TAG, "DeviceNodeManager");

        ctx = context;
        // Set for every instance, not only the one that runs native_setup, because each instance's
        // delegates default to it.
        mMainLooper = ctx.getMainLooper();
        
        synchronized (CLIENT_COUNT_LOCK) 
        {
            if (mClientCount == 0) 
            {
                // Only the first live instance passes itself here; later instances increment the
                // count and reuse the existing native setup.
                native_setup(this);
            }
            mClientCount ++;
            Log.d(TAG, "++, mClientCount = " + mClientCount);
        } 
    }
    
    static 
    {
        // Runs once at class initialization, before any constructor, so native_init precedes the
        // first native_setup.
        System.loadLibrary ("valrivik_devicenodemanager");
        native_init ();
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        try 
        {
            // Covers an instance that was never released explicitly; after an explicit release the
            // isRelease check makes this a no-op.
            release();
        } 
        finally 
        {
            super .finalize();
        }
    }
    
    public boolean fmMute()
    {
        // Mute writes 1 and unmute writes 0, the same encoding isFmMute tests for.
        return native_setFmMuteStatus (1);
    }
    
    public boolean fmUnMute()
    {
        return native_setFmMuteStatus (0);
    }
    
    public boolean isFmMute()
    {
        // Worked example: reply {1} sets result to 1 and returns true; reply {0}, the four-0xff
        // null reply, or no reply within 2000 ms leaves 0 or -1 and returns false, so false cannot
        // tell unmuted from no answer.
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_FM_MUTE.getValue();
                setCurrentRequestId (currentQueryId);
                native_getFmMuteStatus();
                if (!lockCondition) 
                {
                    // wait releases lockObj so the callback can enter it. The check above skips
                    // waiting when the reply is already recorded, which can only happen if the
                    // callback ran on this thread inside the native call, since the lock is held
                    // until here.
                    lockObj.wait(2000);
                }
                // After a timeout lockCondition is still false, so result stays -1 even if
                // queryValues holds stale data.
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
                // This reset runs on every non-interrupted path, so a reply arriving after a
                // timeout finds -1 and is dropped instead of answering the next query.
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
        return result == 1;
    }
    
    public boolean fmDisable()
    {
        return native_setFmOnStatus (0);
    }
    
    public boolean fmEnable()
    {
        // Enable writes 1 and disable 0; isFmEnable reports true only when the native reply is 1.
        return native_setFmOnStatus (1);
    }
    
    public boolean isFmEnable()
    {
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_FM_STATUS.getValue();
                setCurrentRequestId (currentQueryId);
                native_getFmOnStatus();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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
        return result == 1;
    }
    
    public boolean setFmfreq(int freq)
    {
        return native_setFmHzStatus(freq);
    }
    
    public int getFmfreq()
    {
        // -1 stands for timeout, interruption or the four-0xff empty reply, not for a frequency.
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_FM_FREQ.getValue();
                setCurrentRequestId (currentQueryId);
                native_getFmHzStatus();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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
    
    public int getAccStatus()
    {
        // This class has no setter for this value; the result is the raw first reply value or -1.
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_ACC_STATUS.getValue();
                setCurrentRequestId (currentQueryId);
                native_getAccStatus();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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

    /**
     * Despite its name it returns a boolean, true only for a reply of 1; it is the one getter that
     * also prints the interruption's stack trace before abandoning the query.
     */
    public boolean getEthNetStatus() {
        int result = -1;
        try {
            synchronized (lockObj) {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_ETHNET_STATUS.getValue();
                setCurrentRequestId(currentQueryId);
                native_getEthNetStatus();
                if (!lockCondition) {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) {
                    result = queryValues[0];
                }
                currentQueryId = -1;
                setCurrentRequestId(currentQueryId);

                queryValues = null;
                lockCondition = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            abandonInterruptedQuery();
        }
        return result == 1;
    }

    public boolean setEthNetStatus(boolean enable) {
        // Maps true to 1 and false to 0, the encoding getEthNetStatus compares against.
        return native_setEthNetStatus(enable ? 1 : 0);
    }

    public boolean shakeDisable()
    {
        return native_setShakeStatus (0);
    }
    
    public boolean shakeEnable()
    {
        // Enable writes 1 and disable 0; isShakeEnable is true only when the reply is 1.
        return native_setShakeStatus (1);
    }
    
    public boolean isShakeEnable()
    {
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_SHAKE_STATUS.getValue();
                setCurrentRequestId (currentQueryId);
                native_getShakeStatus();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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
        return result == 1;
    }
    
    public boolean setShakeDebounce(int value)
    {
        // The value reaches native unchecked; getShakeDebounce returns the raw reply, with -1 also
        // meaning no reply.
        return native_setShakeDebounce(value);
    }
    
    public int getShakeDebounce()
    {
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_SHAKE_DEBOUNCE.getValue();
                setCurrentRequestId (currentQueryId);
                native_getShakeDebounce();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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
    
    public boolean setShakeLevel(int level)
    {
        // As with the debounce, the level goes to native without range checks, and only the native
        // result decides success.
        return native_setShakeLevel(level);
    }
    
    public int getShakeLevel()
    {
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_SHAKE_LEVEL.getValue();
                setCurrentRequestId (currentQueryId);
                native_getShakeLevel();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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
    
    public boolean setForceUsbDeviceStatus(int status)
    {
        // The status is passed through unmapped, unlike the enable and disable setters, and
        // getForceUsbDeviceStatus returns the raw reply.
        return native_setForceUsbDeviceStatus (status);
    }
    
    public int getForceUsbDeviceStatus()
    {
        int result = -1;
        try 
        {
            synchronized (lockObj) 
            {
                currentQueryId = RequestID.DEVICENODE_SYNC_QUERY_FORCE_USB_STATUS.getValue();
                setCurrentRequestId (currentQueryId);
                native_getForceUsbDeviceStatus();
                if (!lockCondition) 
                {
                    lockObj.wait(2000);
                }
                if (lockCondition && queryValues != null && queryValues.length > 0) 
                {
                    result = queryValues[0];
                }
                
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
        // Callers must treat -1 as no answer; a timed-out, interrupted or empty-reply query all
        // end here with -1.
        return result;
    }
}
