/*
 * Tests DeviceNodeManager by writing values and reading them back through node files in the
 * directory named by VALRIVIK_DEVICE_DIR. Each test gets a fresh manager from open() and releases
 * it in close(). Some tests write or delete those files directly to play the board's side. Other
 * tests cover how instances share the open state, how empty or unexpected answers are read, and
 * how a listener hears the low byte of each change on the main looper.
 */
package com.valrivik.devicenode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceNodeManagerTest
{
    private static final File DEVICE = new File(System.getenv("VALRIVIK_DEVICE_DIR"));

    /**
     * One test swaps in a new manager, so close() must release whichever one the field holds at
     * the end.
     */
    private DeviceNodeManager manager;

    @Before
    public void open()
    {
        manager = new DeviceNodeManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void close()
    {
        manager.release();
    }

    @Test
    public void finalizingOneManagerKeepsTheOtherOpenAndANewManagerOpensAgain() throws Throwable
    {
        DeviceNodeManager other = new DeviceNodeManager(RuntimeEnvironment.getApplication());
        // finalize() is called directly on one of two live managers; the other must keep working,
        // as the following set and get show.
        other.finalize();
        assertTrue(manager.setFmfreq(9850));
        assertEquals(9850, manager.getFmfreq());

        manager.release();
        // Releasing the last manager closes access: writes return false and reads return -1.
        assertFalse(manager.setFmfreq(9000));
        assertEquals(-1, manager.getFmfreq());

        // Reassigned so close() releases this one; 9850 was kept on the node, so reopening reads
        // it back.
        manager = new DeviceNodeManager(RuntimeEnvironment.getApplication());
        assertEquals(9850, manager.getFmfreq());
    }

    @Test
    public void fmPower()
    {
        assertTrue(manager.fmEnable());
        assertTrue(manager.isFmEnable());
        assertTrue(manager.fmDisable());
        assertFalse(manager.isFmEnable());
    }

    @Test
    public void fmMute()
    {
        assertTrue(manager.fmMute());
        assertTrue(manager.isFmMute());
        assertTrue(manager.fmUnMute());
        assertFalse(manager.isFmMute());
    }

    @Test
    public void fmFrequency()
    {
        assertTrue(manager.setFmfreq(10230));
        assertEquals(10230, manager.getFmfreq());
    }

    @Test
    public void accStatusIsWhatTheBoardWrites() throws Exception
    {
        // The test writes the acc node itself, with a trailing newline, which the getter must
        // accept.
        Files.writeString(new File(DEVICE, "acc").toPath(), "1\n");
        assertEquals(1, manager.getAccStatus());
        Files.writeString(new File(DEVICE, "acc").toPath(), "0\n");
        assertEquals(0, manager.getAccStatus());
    }

    @Test
    public void shakeSensor()
    {
        assertTrue(manager.shakeEnable());
        assertTrue(manager.isShakeEnable());
        assertTrue(manager.shakeDisable());
        assertFalse(manager.isShakeEnable());
        assertTrue(manager.setShakeDebounce(150));
        assertEquals(150, manager.getShakeDebounce());
        assertTrue(manager.setShakeLevel(4));
        assertEquals(4, manager.getShakeLevel());
    }

    @Test
    public void forcedUsbDeviceMode()
    {
        assertTrue(manager.setForceUsbDeviceStatus(2));
        assertEquals(2, manager.getForceUsbDeviceStatus());
    }

    @Test
    public void ethernet()
    {
        assertTrue(manager.setEthNetStatus(true));
        assertTrue(manager.getEthNetStatus());
        assertTrue(manager.setEthNetStatus(false));
        assertFalse(manager.getEthNetStatus());
    }

    @Test
    public void emptyAnswerGivesMinusOneOrFalseAndOnlyOneIsTrue() throws Exception
    {
        new File(DEVICE, "shake_level").delete();
        new File(DEVICE, "fm_mute").delete();
        // With the files gone the answers are empty: the int getter gives -1 and the boolean
        // getter gives false.
        assertEquals(-1, manager.getShakeLevel());
        assertFalse(manager.isFmMute());

        assertTrue(manager.setEthNetStatus(true));
        // A value of 2 reads as false, so only 1 counts as true, not any non-zero value.
        Files.writeString(new File(DEVICE, "ethnet").toPath(), "2\n");
        assertFalse(manager.getEthNetStatus());
    }

    @Test
    public void listenerHearsChangesOnTheMainLooperUntilUnregistered()
    {
        List<Integer> values = new ArrayList<>();
        DeviceNodeListenerWrapper listener = new DeviceNodeListenerWrapper() {
            @Override
            public void onBtModeChange(int mode)
            {
                // Checks inside the callback that delivery happens on the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                values.add(mode);
            }
        };
        // Starts from 1 so the first write of 0x1ff is a real change.
        manager.setShakeLevel(1);
        assertTrue(manager.registerListener(listener));
        manager.setShakeLevel(0x1ff);
        manager.setShakeLevel(0x1ff);
        shadowOf(Looper.getMainLooper()).idle();
        // 0x1ff (511) is heard as its low byte 0xff (255), and the repeat write brings no second
        // event.
        assertEquals(List.of(0xff), values);

        manager.unregisterListener(listener);
        manager.setShakeLevel(2);
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, a real change to 2 adds nothing.
        assertEquals(List.of(0xff), values);
    }
}
