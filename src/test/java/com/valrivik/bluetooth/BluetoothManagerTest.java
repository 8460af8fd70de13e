/*
 * Tests BluetoothManager against a device directory named by VALRIVIK_DEVICE_DIR; deleting a file
 * there stands for an empty answer. One test checks that instances share a native layer that stays
 * open until the last release and reopens for a new manager. Others check that mode 1 disables the
 * adapter, that an empty read gives -1, and that a listener gets one event per real change,
 * unsigned, on its handler's thread. drain() syncs with that thread.
 */
package com.valrivik.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest
{
    /**
     * The variable must be set, since new File(null) throws NullPointerException while the class
     * is loading.
     */
    private static final File DEVICE = new File(System.getenv("VALRIVIK_DEVICE_DIR"));

    /* waits until the handler has run everything posted to it before this call */
    static void drain(Handler handler) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // A Handler runs posts in order, so the latch only counts down after every earlier post
        // has run.
        handler.post(done::countDown);
        // The bound makes a stuck handler fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void lastReleaseClosesTheNativeLayerAndANewManagerOpensItAgain()
    {
        BluetoothManager first = new BluetoothManager(Looper.getMainLooper());
        BluetoothManager second = new BluetoothManager(Looper.getMainLooper());
        assertTrue(first.setBluetoothMode(3));
        // Releasing the same manager twice must count once, or the native layer would close under
        // second.
        first.release();
        first.release();
        assertEquals(3, second.getBluetoothMode());

        second.release();
        // With every manager released, a write fails.
        assertFalse(second.setBluetoothMode(2));
        long start = System.nanoTime();
        assertEquals(-1, second.getBluetoothMode());
        // A read is expected to wait at least 1900 ms before giving up with -1.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1900));

        BluetoothManager third = new BluetoothManager(Looper.getMainLooper());
        // The mode written before the close survives, so a fresh manager reopens the layer and
        // reads 3.
        assertEquals(3, third.getBluetoothMode());
        third.release();
    }

    @Test
    public void modeOneTurnsAnEnabledAdapterOffAndOtherModesLeaveItOn()
    {
        BluetoothManager manager = new BluetoothManager(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow puts the adapter in the enabled state so the effect of each mode is visible.
        shadowOf(adapter).setEnabled(true);
        assertTrue(manager.setBluetoothMode(2));
        assertTrue(adapter.isEnabled());
        assertEquals(2, manager.getBluetoothMode());

        assertTrue(manager.setBluetoothMode(1));
        assertFalse(adapter.isEnabled());
        assertEquals(1, manager.getBluetoothMode());
        manager.release();
    }

    @Test
    public void emptyAnswerGivesMinusOne()
    {
        BluetoothManager manager = new BluetoothManager(Looper.getMainLooper());
        // With no bt_mode file the read is empty, which the getter turns into -1.
        new File(DEVICE, "bt_mode").delete();
        assertEquals(-1, manager.getBluetoothMode());
        manager.release();
    }

    @Test
    public void listenerHearsEachChangeOnceAsUnsignedOnItsHandlersLooper() throws Exception
    {
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        List<Integer> modes = new ArrayList<>();
        List<Looper> loopers = new ArrayList<>();
        BluetoothListenerWrapper listener = new BluetoothListenerWrapper() {
            @Override
            public void onBtModeChange(int mode)
            {
                modes.add(mode);
                loopers.add(Looper.myLooper());
            }
        };
        BluetoothManager manager = new BluetoothManager(Looper.getMainLooper());
        // Starting from 0 makes the first write of 200 a real change.
        manager.setBluetoothMode(0);
        assertTrue(manager.registerListener(listener, handler));
        // Both registrations return true; the checks below only cover what reaches the handler's
        // thread.
        assertTrue(manager.registerListener(listener));

        manager.setBluetoothMode(200);
        // Repeating the same value is not a change, so only one event is expected; 200 is above
        // 127, so it would read -56 if taken as a signed byte.
        manager.setBluetoothMode(200);
        drain(handler);
        assertEquals(List.of(200), modes);
        assertEquals(List.of(thread.getLooper()), loopers);

        manager.unregisterListener(listener);
        // After unregistering, a real change back to 0 must not reach the list.
        manager.setBluetoothMode(0);
        drain(handler);
        assertEquals(List.of(200), modes);
        manager.release();
        // Stops the listener thread so it does not outlive the test.
        thread.quit();
    }
}
