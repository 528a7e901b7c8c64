/*
 * Runs K720_USB under Robolectric against the same simulated dispenser. open attaches the device
 * to the application with permission granted before calling K720_OpenRU, and the calls that follow
 * reach the K720Device built for this test instance. The tests mirror K720SerialTest, reusing its
 * KEY, M, bytes and pattern helpers. They add the USB-only cases: permission requests, calls after
 * close, transfers longer than one packet, and return codes that differ from the serial ones, such
 * as -114 instead of -200 for a bad address.
 */
package FendaTor;

import static org.junit.Assert.assertArrayEquals;
import static FendaTor.K720SerialTest.KEY;
import static FendaTor.K720SerialTest.M;
import static FendaTor.K720SerialTest.bytes;
import static FendaTor.K720SerialTest.pattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import k720stub.K720Device;
import k720stub.ShadowK720Connection;

/** K720_USB under Robolectric, its bulk transfers carried to the dispenser's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class K720USBTest {

	Application app = RuntimeEnvironment.getApplication();
	K720_USB k720 = new K720_USB();
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh device, loaded with 20 cards
	 * by loadCards.
	 */
	K720Device device = new K720Device(100, 10, 50);

	@Before
	public void loadCards() {
		device.loadCards(20);
	}

	void open() {
		ShadowK720Connection.attach(app, device, true);
		assertEquals(0, k720.K720_OpenRU(app));
	}

	void dispense() {
		open();
		// The raw FC7 command puts a card at the read position, as
		// sendCmdMovesACardSeenThroughSensorQuery confirms through device.position().
		assertEquals(0, k720.K720_SendCmd(M, new byte[] { 'F', 'C', '7' }, 3));
	}

	// ---- dispenser commands ----

	@Test
	public void openAndClose() {
		// Nothing is attached yet, so OpenRU finds no device.
		assertEquals(K720_USB.NOHIDDEVICE, k720.K720_OpenRU(app));
		open();
		assertEquals(0, k720.K720_CloseRU());
	}

	@Test
	public void statusSettingsAndVersions() {
		open();
		byte[] state = new byte[3];
		assertEquals(0, k720.K720_Query(M, state));
		// Query fills three bytes here, the same values the serial test sees in the first three of
		// five.
		assertArrayEquals(bytes(0x30, 0x33, 0x33), state);
		state = new byte[4];
		assertEquals(0, k720.K720_SensorQuery(M, state));
		assertArrayEquals(bytes(0x01, 0, 0, 0), state);
		state = new byte[5];
		assertEquals(0, k720.K720_CheckSetting(M, state));
		assertArrayEquals(bytes(0, 100, 10, 50, 0), state);
		byte[] version = new byte["K720-STANDIN V1.0".length()];
		assertEquals(0, k720.K720_GetVersion(M, version));
		assertEquals("K720-STANDIN V1.0", new String(version));
		version = new byte["K720-STANDIN HW1.0".length()];
		assertEquals(0, k720.K720_GetHardVersion(M, version));
		assertEquals("K720-STANDIN HW1.0", new String(version));
		assertEquals(0, k720.K720_AutoTestMac(M));
	}

	@Test
	public void counterCommands() {
		open();
		// One ten-byte buffer serves all the counter commands, and only their return codes are
		// checked.
		byte[] state = new byte[10];
		assertEquals(0, k720.K720_GetCountSum(M, state));
		assertEquals(0, k720.K720_ClearSendCount(M, state));
		assertEquals(0, k720.K720_ClearRecycleCount(M, state));
		assertEquals(0, k720.K720_SensorQuery(M, state));
	}

	@Test
	public void s50Card() {
		dispense();
		byte[] id = new byte[4], block = new byte[16];
		assertEquals(0, k720.K720_S50DetectCard(M));
		assertEquals(0, k720.K720_S50GetCardID(M, id));
		assertEquals(0, k720.K720_S50LoadSecKey(M, (byte) 0, (byte) 0x30, KEY));
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 0, (byte) 0, block));
		assertArrayEquals(id, Arrays.copyOf(block, 4));
		assertEquals(0, k720.K720_S50LoadSecKey(M, (byte) 1, (byte) 0x30, KEY));
		assertEquals(0, k720.K720_S50WriteBlock(M, (byte) 1, (byte) 2, pattern(16, 1)));
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 1, (byte) 2, block));
		assertArrayEquals(pattern(16, 1), block);
		assertEquals(0, k720.K720_S50InitValue(M, (byte) 1, (byte) 1, bytes(100, 0, 0, 0)));
		assertEquals(0, k720.K720_S50Increment(M, (byte) 1, (byte) 1, bytes(0, 1, 0, 0)));
		assertEquals(0, k720.K720_S50Decrement(M, (byte) 1, (byte) 1, bytes(20, 0, 0, 0)));
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 1, (byte) 1, block));
		assertArrayEquals(bytes(80, 1, 0, 0, ~80, ~1, -1, -1, 80, 1, 0, 0, 5, ~5, 5, ~5), block);
		assertEquals(0, k720.K720_S50Halt(M));
	}

	@Test
	public void s70Card() {
		dispense();
		byte[] id = new byte[4], block = new byte[16];
		assertEquals(0, k720.K720_S70DetectCard(M));
		assertEquals(0, k720.K720_S70GetCardID(M, id));
		assertEquals(0, k720.K720_S70LoadSecKey(M, (byte) 0, (byte) 0x30, KEY));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 0, (byte) 0, block));
		assertArrayEquals(id, Arrays.copyOf(block, 4));
		assertEquals(0, k720.K720_S70LoadSecKey(M, (byte) 35, (byte) 0x30, KEY));
		assertEquals(0, k720.K720_S70WriteBlock(M, (byte) 35, (byte) 12, pattern(16, 2)));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 35, (byte) 12, block));
		assertArrayEquals(pattern(16, 2), block);
		assertEquals(0, k720.K720_S70InitValue(M, (byte) 35, (byte) 14, bytes(7, 0, 0, 0)));
		assertEquals(0, k720.K720_S70Increment(M, (byte) 35, (byte) 14, bytes(3, 0, 0, 0)));
		assertEquals(0, k720.K720_S70Decrement(M, (byte) 35, (byte) 14, bytes(1, 0, 0, 0)));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 35, (byte) 14, block));
		int addr = 0x80 + 3 * 16 + 14;
		// Same value trace as the serial test, 7 + 3 - 1 = 9, here in sector 35, where block 14 is
		// absolute block 190.
		assertArrayEquals(bytes(9, 0, 0, 0, ~9, -1, -1, -1, 9, 0, 0, 0, addr, ~addr, addr, ~addr), block);
		assertEquals(0, k720.K720_S70Halt(M));
	}

	@Test
	public void ultralightCard() {
		dispense();
		byte[] id = new byte[7], block = new byte[16];
		assertEquals(0, k720.K720_ULDetectCard(M));
		assertEquals(0, k720.K720_ULGetCardID(M, id));
		// The Ultralight write is named K720_WriteBlock, without the UL prefix the other
		// Ultralight calls carry.
		assertEquals(0, k720.K720_WriteBlock(M, (byte) 4, pattern(16, 3)));
		assertEquals(0, k720.K720_ULReadBlock(M, (byte) 4, block));
		assertArrayEquals(pattern(16, 3), block);
		assertEquals(0, k720.K720_ULReadBlock(M, (byte) 0, block));
		assertArrayEquals(id, Arrays.copyOf(block, 7));
		assertEquals(0, k720.K720_ULHalt(M));
	}

	@Test
	public void cpuCard() {
		dispense();
		byte[] atr = new byte[12], rch = new byte[1], out = new byte[300];
		int[] outLength = new int[1];
		assertEquals(0, k720.K720_CPUCardPowerOn(M, atr));
		assertEquals(0x3B, atr[0]);
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 9, bytes(0, 0xD6, 0, 8, 4, 1, 2, 3, 4), rch, out, outLength));
		assertEquals(0x30, rch[0]);
		assertArrayEquals(bytes(0x90, 0), Arrays.copyOf(out, outLength[0]));
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 5, bytes(0, 0xB0, 0, 8, 4), rch, out, outLength));
		assertArrayEquals(bytes(1, 2, 3, 4, 0x90, 0), Arrays.copyOf(out, outLength[0]));
	}

	@Test
	public void sendCmdMovesACardSeenThroughSensorQuery() {
		open();
		byte[] state = new byte[4];
		assertEquals(0, k720.K720_SendCmd(M, new byte[] { 'F', 'C', '7' }, 3));
		assertEquals(0, k720.K720_SensorQuery(M, state));
		assertEquals(0x02, state[3] & 0x03);
		assertEquals(K720Device.READ, device.position());
	}

	// ---- rules and error paths ----

	@Test
	public void openAsksPermissionWhenNotGranted() {
		// Attaching with false denies permission. OpenRU then returns HasNoRight and leaves a
		// broadcast PendingIntent for the permission action, which permissionRequest finds. Once
		// attached again with permission, the open succeeds.
		ShadowK720Connection.attach(app, device, false);
		assertNull(permissionRequest());
		assertEquals(K720_USB.HasNoRight, k720.K720_OpenRU(app));
		assertNotNull(permissionRequest());
		ShadowK720Connection.attach(app, device, true);
		assertEquals(0, k720.K720_OpenRU(app));
		assertEquals(0, k720.K720_SensorQuery(M, new byte[4]));
	}

	PendingIntent permissionRequest() {
		// FLAG_NO_CREATE makes getBroadcast return null unless a matching PendingIntent already
		// exists, so this looks for one without creating it.
		return PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
	}

	@Test
	public void callsAfterCloseFindTheDeviceClosed() {
		open();
		assertEquals(0, k720.K720_CloseRU());
		// After CloseRU every call gives HIDDEVICEHASCLOSED, a second CloseRU included.
		assertEquals(K720_USB.HIDDEVICEHASCLOSED, k720.K720_SensorQuery(M, new byte[4]));
		assertEquals(K720_USB.HIDDEVICEHASCLOSED, k720.K720_AutoTestMac(M));
		assertEquals(K720_USB.HIDDEVICEHASCLOSED, k720.K720_CloseRU());
	}

	@Test
	public void addressOutsideZeroToFifteen() {
		open();
		// An address above 15 or below 0 gives -114 for status, card and raw commands alike.
		assertEquals(-114, k720.K720_Query((byte) 16, new byte[3]));
		assertEquals(-114, k720.K720_S50DetectCard((byte) -1));
		assertEquals(-114, k720.K720_SendCmd((byte) 16, new byte[] { 'R', 'S' }, 2));
	}

	@Test
	public void requestAndReplyLongerThanOnePacket() {
		// The 80-byte APDU writes 75 pattern bytes at offset 0, and the read asks for 75 back. The
		// 75 data bytes plus 90 00 make the reply length 77.
		dispense();
		byte[] rch = new byte[1], out = new byte[300], apdu = new byte[80];
		int[] outLength = new int[1];
		assertEquals(0, k720.K720_CPUCardPowerOn(M, new byte[12]));
		System.arraycopy(bytes(0, 0xD6, 0, 0, 75), 0, apdu, 0, 5);
		System.arraycopy(pattern(75, 4), 0, apdu, 5, 75);
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 80, apdu, rch, out, outLength));
		assertArrayEquals(bytes(0x90, 0), Arrays.copyOf(out, outLength[0]));
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 5, bytes(0, 0xB0, 0, 0, 75), rch, out, outLength));
		assertEquals(77, outLength[0]);
		assertArrayEquals(pattern(75, 4), Arrays.copyOf(out, 75));
	}

	@Test
	public void cardCommandWithNoCardAtTheReadPosition() {
		open();
		// Without dispense no card is at the read position, so card commands give the reader's
		// 0x40, CPU power-on included.
		assertEquals(0x40, k720.K720_S50DetectCard(M));
		assertEquals(0x40, k720.K720_CPUCardPowerOn(M, new byte[12]));
	}
}
