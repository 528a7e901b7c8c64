/*
 * Runs K720_Serial against a simulated dispenser over a real pseudo-terminal pair. startLink
 * starts socat once per class, links both ends into a temp directory and serves the device end
 * from a daemon SerialRunner thread; each test opens K720_Serial on the host end. Before each test
 * a fresh K720Device, built with settings 100, 10 and 50 and loaded with 20 cards, is swapped into
 * the runner, so no state leaks between tests. The tests cover dispenser moves and queries, the
 * return codes for bad input, and each card family at the read position.
 */
package FendaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import k720stub.K720Device;
import k720stub.SerialRunner;

/** K720_Serial on one end of a socat pty pair, the dispenser's stand-in on the other. */
public class K720SerialTest {

	static Process socat;
	static SerialRunner runner;
	static String host;
	static FileInputStream keepHostOpen;

	K720_Serial k720 = new K720_Serial();
	String[] rec = new String[1];
	K720Device device;

	@BeforeClass
	public static void startLink() throws Exception {
		File dir = Files.createTempDirectory("k720").toFile();
		File dev = new File(dir, "device"), hostEnd = new File(dir, "host");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + hostEnd)
				.inheritIO().start();
		// socat creates the links after start returns, so this polls every 50 ms until both exist
		// before anything opens them.
		while (!dev.exists() || !hostEnd.exists())
			Thread.sleep(50);
		host = hostEnd.getPath();
		// socat ends when the last holder of a pty closes it: keep the host end open between tests
		keepHostOpen = new FileInputStream(host);
		// One runner thread lives for the whole class and only its device field changes per test.
		// It runs as a daemon so it never keeps the JVM alive after the tests.
		runner = new SerialRunner(dev.getPath(), null);
		Thread t = new Thread(runner);
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopLink() throws Exception {
		keepHostOpen.close();
		socat.destroy();
	}

	@Before
	public void open() {
		// A new device per test means card counts, faults and box contents start fresh. m_MacAddr
		// is static and one test sets it to 12, so it is reset here to 0, the address the device
		// answers unless setAddress changes it.
		device = new K720Device(100, 10, 50);
		device.loadCards(20);
		runner.device = device;
		K720_Serial.m_MacAddr = 0;
		assertEquals(0, k720.K720_CommOpen(host));
	}

	@After
	public void close() {
		k720.K720_CommClose();
	}

	// ---- dispenser commands ----

	@Test
	public void openCloseAndLibraryVersion() {
		String[] version = new String[1];
		// Closes the port that open made, then reopens it at an explicit baud rate. 19200 is
		// accepted; 12345 is refused in openFailuresAndCallsAfterCloseGiveBadCommOpen.
		assertEquals(0, k720.K720_CommClose());
		assertEquals(0, k720.K720_CommOpenWithBaud(host, 19200));
		assertEquals(0, k720.K720_GetDllVersion(version));
		assertEquals("K720_Dll_Andriod_V1.0.0", version[0]);
		assertEquals(0, k720.K720_CommClose());
	}

	@Test
	public void autoTestMacFindsTheDispenserAndMoversUseItsAddress() {
		// The dispenser answers only at 12, so success proves AutoTestMac probed that address and
		// stored it. MoveCard takes no address and still reaches the device through the stored
		// value.
		device.setAddress(12);
		assertEquals(0, k720.K720_AutoTestMac((byte) 12, rec));
		assertEquals(12, K720_Serial.m_MacAddr);
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(K720Device.READ, device.position());
	}

	@Test
	public void statusSettingsAndFirmwareVersion() {
		byte[] state = new byte[5];
		assertEquals(0, k720.K720_Query((byte) 0, state, rec));
		// The first three bytes carry the device's status; the last two of the five stay zero.
		assertArrayEquals(new byte[] { 0x30, 0x33, 0x33, 0, 0 }, state);
		state = new byte[4];
		assertEquals(0, k720.K720_SensorQuery((byte) 0, state, rec));
		assertArrayEquals(new byte[] { 0x01, 0, 0, 0 }, state);
		state = new byte[5];
		assertEquals(0, k720.K720_CheckSetting((byte) 0, state, rec));
		// Bytes 1 to 3 echo the numbers the device was built with in open: 100, 10 and 50.
		assertArrayEquals(new byte[] { 0, 100, 10, 50, 0 }, state);
		byte[] version = new byte[40];
		assertEquals(0, k720.K720_GetVersion((byte) 0, version, rec));
		// The reply leaves the rest of the 40-byte buffer as zero bytes, and trim strips them
		// because they are below a space.
		assertEquals("K720-STANDIN V1.0", new String(version).trim());
	}

	@Test
	public void moveCardEveryModeAndRetainToCardBox() {
		// Card box count traced from 20: each 0x30 takes one card out (19, then 18, then 17). 0x33
		// puts the second card in the retain box, and 0x34 returns the third card to the card box
		// (18).
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(K720Device.READ, device.position());
		assertEquals(0, k720.K720_MoveCard((byte) 0x31));
		assertEquals(K720Device.GATE, device.position());
		assertEquals(0, k720.K720_MoveCard((byte) 0x32));
		assertEquals(K720Device.NONE, device.position());
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(0, k720.K720_MoveCard((byte) 0x33));
		assertEquals(1, device.retainBox());
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(0, k720.K720_MoveCard((byte) 0x34));
		assertEquals(18, device.cardBox());
		// RetainToCardBox takes the card presentCard put in the channel back into the card box, so
		// the count rises to 19 and the channel is left empty.
		device.presentCard();
		assertEquals(0, k720.K720_RetainToCardBox(true, 2000, 4000));
		assertEquals(19, device.cardBox());
		assertEquals(K720Device.NONE, device.position());
	}

	@Test
	public void checkCardPositionTellsWhereTheCardAndBoxesStand() {
		byte[] dev = new byte[1], channel = new byte[1], cardBox = new byte[1], retainBox = new byte[1];
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(0, k720.K720_CheckCardPosition(dev, channel, cardBox, retainBox));
		// The four out arrays are compared in order: device, channel, card box and retain box
		// state.
		assertArrayEquals(new byte[] { K720_Serial.IDLE, K720_Serial.MEDIAPRESENT, K720_Serial.CARDBOXNOTFULL,
				K720_Serial.RETAINBOXNOTFULL }, new byte[] { dev[0], channel[0], cardBox[0], retainBox[0] });

		assertEquals(0, k720.K720_MoveCard((byte) 0x31));
		// Four changes are made at once, each showing in its own byte: the fault in device state,
		// the card at the gate read as entering, 100 loaded cards as a full card box, and the
		// filled retain box as full.
		device.setFault();
		device.fillRetainBox();
		device.loadCards(100);
		assertEquals(0, k720.K720_CheckCardPosition(dev, channel, cardBox, retainBox));
		assertArrayEquals(new byte[] { K720_Serial.FAULT, K720_Serial.MEDIAENTERING, K720_Serial.CARDBOXFULL,
				K720_Serial.RETAINBOXFULL }, new byte[] { dev[0], channel[0], cardBox[0], retainBox[0] });
	}

	@Test
	public void cardBoxLowAndEmptyShow() {
		byte[] dev = new byte[1], channel = new byte[1], cardBox = new byte[1], retainBox = new byte[1];
		// The device is rebuilt here because a low box needs one card, not 20. One card reads as
		// CARDBOXLESS, and once that card is dispensed the box reads as CARDBOXEMPTY.
		device = new K720Device(100, 10, 50);
		device.loadCards(1);
		runner.device = device;
		assertEquals(0, k720.K720_CheckCardPosition(dev, channel, cardBox, retainBox));
		assertEquals(K720_Serial.CARDBOXLESS, cardBox[0]);
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(0, k720.K720_CheckCardPosition(dev, channel, cardBox, retainBox));
		assertEquals(K720_Serial.CARDBOXEMPTY, cardBox[0]);
	}

	@Test
	public void sendCmdMovesACardSeenThroughSensorQuery() {
		byte[] state = new byte[4];
		// The raw three-byte command is sent as it is. It puts a card at the read position, which
		// SensorQuery shows as 0x02 in the low two bits of byte 3.
		assertEquals(0, k720.K720_SendCmd((byte) 0, new byte[] { 'F', 'C', '7' }, 3, rec));
		assertEquals(0, k720.K720_SensorQuery((byte) 0, state, rec));
		assertEquals(0x02, state[3] & 0x03);
	}

	@Test
	public void errorTextAndByteStrings() {
		// ByteToString gives two upper-case hex digits of the unsigned value, so -1 gives FF. The
		// array form takes only the first length bytes (3 of 4 here). The form with bytes and a
		// length reads that many bytes as characters.
		assertEquals("05", K720_Serial.ByteToString((byte) 5));
		assertEquals("FF", K720_Serial.ByteToString((byte) -1));
		assertEquals("0AFF10", K720_Serial.ByteArrayToString(bytes(0x0A, 0xFF, 0x10, 0x20), 3));
		assertEquals("K7", K720_Serial.ByteToString("K720".getBytes(), 2));
		// The second argument picks the language: 0 for Chinese, 1 for English. An unknown code
		// such as 0xA4 gives an empty string in Chinese and a fixed text in English.
		assertEquals("参数错误", K720_Serial.ErrorCode(-200, 0));
		assertEquals("Bad Parameter", K720_Serial.ErrorCode(-200, 1));
		assertEquals("电源错误，过高>13v", K720_Serial.ErrorCode(5, 0));
		assertEquals("Power Error, Vlotage is exceed 13V", K720_Serial.ErrorCode(5, 1));
		assertEquals("Power Error, Vlotage is less than 10V", K720_Serial.ErrorCode(6, 1));
		assertEquals("Main Power is too low or absent", K720_Serial.ErrorCode(7, 1));
		assertEquals("", K720_Serial.ErrorCode(0xA4, 0));
		assertEquals("Undefine Error Code", K720_Serial.ErrorCode(0xA4, 1));
	}

	// ---- rules and error paths ----

	@Test
	public void addressesOutOfRangeUnansweredOrNaked() {
		byte[] state = new byte[4];
		// Address 16 lies outside 0 to 15 and -1 is negative, and both are refused with -200.
		// Address 5 is in range, but the device sits at 0, so no reply comes and the call gives
		// -103; the failed AutoTestMac leaves m_MacAddr at 0.
		assertEquals(-200, k720.K720_SensorQuery((byte) 16, state, rec));
		assertEquals(-200, k720.K720_AutoTestMac((byte) -1, rec));
		assertEquals(-103, k720.K720_SensorQuery((byte) 5, state, rec));
		assertEquals(-103, k720.K720_AutoTestMac((byte) 5, rec));
		assertEquals(0, K720_Serial.m_MacAddr);
		// With the interrupt flag already set, the call still ends with -103. Thread.interrupted
		// then shows the flag was left set, and it clears the flag for the calls that follow.
		Thread.currentThread().interrupt();
		assertEquals(-103, k720.K720_SensorQuery((byte) 5, state, rec));
		assertTrue(Thread.interrupted());
		// lineNoise spoils only the next exchange: that call gives -11, and the call after it
		// succeeds with no reset in between.
		device.lineNoise();
		assertEquals(-11, k720.K720_SensorQuery((byte) 0, state, rec));
		assertEquals(0, k720.K720_SensorQuery((byte) 0, state, rec));
	}

	@Test
	public void moversRefuseWhatTheMachineCannotDo() {
		// The box is loaded but no card is out, so every move that needs a card in the channel
		// gives HaveNoCard.
		assertEquals(K720_Serial.HaveNoCard, k720.K720_MoveCard((byte) 0x31));
		assertEquals(K720_Serial.HaveNoCard, k720.K720_MoveCard((byte) 0x33));
		assertEquals(K720_Serial.HaveNoCard, k720.K720_MoveCard((byte) 0x34));
		// Nothing is presented at the gate, so RetainToCardBox ends with EnterCardTimeOut.
		assertEquals(K720_Serial.EnterCardTimeOut, k720.K720_RetainToCardBox(true, 600, 1000));
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		// A second dispense while a card already sits at the read position gives HaveCard.
		assertEquals(K720_Serial.HaveCard, k720.K720_MoveCard((byte) 0x30));
		device.fillRetainBox();
		assertEquals(K720_Serial.RetainBoxFull, k720.K720_MoveCard((byte) 0x33));
		device.loadCards(100);
		assertEquals(K720_Serial.CardBoxFull, k720.K720_MoveCard((byte) 0x34));
		// The refused moves leave the card where it was.
		assertEquals(K720Device.READ, device.position());

		runner.device = device = new K720Device(100, 10, 50);
		// A device with no cards loaded answers a dispense with CardBoxEmpty.
		assertEquals(K720_Serial.CardBoxEmpty, k720.K720_MoveCard((byte) 0x30));
	}

	@Test
	public void aFaultIsResetBeforeAMove() {
		device.setFault();
		// MoveCard still succeeds with the fault set, so K720_Serial clears the fault before
		// moving.
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(K720Device.READ, device.position());
	}

	@Test
	public void openFailuresAndCallsAfterCloseGiveBadCommOpen() {
		byte[] state = new byte[4];
		assertEquals(0, k720.K720_CommClose());
		// After CommClose, queries and moves give -101, and so does opening a missing path or an
		// unsupported baud rate. A failed open leaves the port closed, so the last query still
		// gives -101.
		assertEquals(-101, k720.K720_SensorQuery((byte) 0, state, rec));
		assertEquals(-101, k720.K720_MoveCard((byte) 0x30));
		assertEquals(-101, k720.K720_CommOpen(host + ".missing"));
		assertEquals(-101, k720.K720_CommOpenWithBaud(host, 12345));
		assertEquals(-101, k720.K720_SensorQuery((byte) 0, state, rec));
	}

	// ---- card commands, on a card dispensed to the read position ----

	static final byte M = 0;
	/**
	 * Six 0xFF bytes, the key every sector of the simulated card starts with.
	 */
	static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };

	void dispense() {
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/**
	 * Gives different bytes per seed and position, wrapping past 255; for example, pattern(4, 1)
	 * is 1, 8, 15, 22.
	 */
	static byte[] pattern(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (seed + 7 * i);
		return b;
	}

	@Test
	public void s50Card() {
		dispense();
		byte[] id = new byte[4], block = new byte[16];
		assertEquals(0, k720.K720_S50DetectCard(M, rec));
		assertEquals(0, k720.K720_S50GetCardID(M, id, rec));
		assertEquals(0, k720.K720_S50LoadSecKey(M, (byte) 0, (byte) 0x30, KEY, rec));
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 0, (byte) 0, block, rec));
		// Block 0 begins with the UID, which this checks against GetCardID.
		assertArrayEquals(id, Arrays.copyOf(block, 4));
		// Loading a key authenticates only that sector, so sector 1 must be loaded before its
		// blocks 1 and 2 are touched.
		assertEquals(0, k720.K720_S50LoadSecKey(M, (byte) 1, (byte) 0x30, KEY, rec));
		assertEquals(0, k720.K720_S50WriteBlock(M, (byte) 1, (byte) 2, pattern(16, 1), rec));
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 1, (byte) 2, block, rec));
		assertArrayEquals(pattern(16, 1), block);
		// Value trace: InitValue sets 100, Increment by 0, 1, 0, 0 (256 little-endian) gives 356,
		// and Decrement by 20 gives 336 = 0x150. That is stored as 80, 1, 0, 0, then inverted,
		// then repeated, followed by address byte 5 (sector 1, block 1: 4*1+1) and its inverse
		// twice.
		assertEquals(0, k720.K720_S50InitValue(M, (byte) 1, (byte) 1, bytes(100, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S50Increment(M, (byte) 1, (byte) 1, bytes(0, 1, 0, 0), rec));
		assertEquals(0, k720.K720_S50Decrement(M, (byte) 1, (byte) 1, bytes(20, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 1, (byte) 1, block, rec));
		assertArrayEquals(bytes(80, 1, 0, 0, ~80, ~1, -1, -1, 80, 1, 0, 0, 5, ~5, 5, ~5), block);
		assertEquals(0, k720.K720_S50Halt(M, rec));
	}

	@Test
	public void s70Card() {
		dispense();
		byte[] id = new byte[4], block = new byte[16];
		assertEquals(0, k720.K720_S70DetectCard(M, rec));
		assertEquals(0, k720.K720_S70GetCardID(M, id, rec));
		assertEquals(0, k720.K720_S70LoadSecKey(M, (byte) 0, (byte) 0x30, KEY, rec));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 0, (byte) 0, block, rec));
		assertArrayEquals(id, Arrays.copyOf(block, 4));
		// Sector 20 lies in the four-block region. The value traced is 7 + 3 - 1 = 9.
		assertEquals(0, k720.K720_S70LoadSecKey(M, (byte) 20, (byte) 0x30, KEY, rec));
		assertEquals(0, k720.K720_S70WriteBlock(M, (byte) 20, (byte) 2, pattern(16, 9), rec));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 20, (byte) 2, block, rec));
		assertArrayEquals(pattern(16, 9), block);
		assertEquals(0, k720.K720_S70InitValue(M, (byte) 20, (byte) 1, bytes(7, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S70Increment(M, (byte) 20, (byte) 1, bytes(3, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S70Decrement(M, (byte) 20, (byte) 1, bytes(1, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 20, (byte) 1, block, rec));
		assertArrayEquals(bytes(9, 0, 0, 0), Arrays.copyOf(block, 4));
		assertEquals(0, k720.K720_S70Halt(M, rec));
	}

	@Test
	public void ultralightCard() {
		dispense();
		byte[] id = new byte[7], block = new byte[16];
		assertEquals(0, k720.K720_ULDetectCard(M, rec));
		assertEquals(0, k720.K720_ULGetCardID(M, id, rec));
		// Page 4 is the first page that takes a write, and a 16-byte write fills pages 4 to 7.
		assertEquals(0, k720.K720_ULWriteBlock(M, (byte) 4, pattern(16, 3), rec));
		assertEquals(0, k720.K720_ULReadBlock(M, (byte) 4, block, rec));
		assertArrayEquals(pattern(16, 3), block);
		// Reading page 0 returns 16 bytes whose first seven are the UID.
		assertEquals(0, k720.K720_ULReadBlock(M, (byte) 0, block, rec));
		assertArrayEquals(id, Arrays.copyOf(block, 7));
		assertEquals(0, k720.K720_ULHalt(M, rec));
	}

	@Test
	public void iso15693Tag() {
		dispense();
		byte[] uid = new byte[8], data = new byte[8], len = new byte[1], message = new byte[15], locks = new byte[3];
		assertEquals(0, k720.K720_15693GetUid(M, uid, rec));
		assertEquals(0, k720.K720_15693ChooseCard(M, true, uid, rec));
		// Two blocks need eight data bytes, so the four-byte array is refused with -200.
		assertEquals(-200, k720.K720_15693WriteData(M, true, uid, (byte) 2, (byte) 2, new byte[4], len, rec));
		assertEquals(0, k720.K720_15693WriteData(M, true, uid, (byte) 2, (byte) 2, pattern(8, 5), len, rec));
		// len returns the number of blocks written.
		assertEquals(2, len[0]);
		assertEquals(0, k720.K720_15693ReadData(M, false, uid, (byte) 2, (byte) 2, data, len, rec));
		assertArrayEquals(pattern(8, 5), data);
		assertEquals(2, len[0]);
		assertEquals(0, k720.K720_15693WriteDSFID(M, true, uid, (byte) 0x11, rec));
		assertEquals(0, k720.K720_15693WriteAFI(M, true, uid, (byte) 0x22, rec));
		assertEquals(0, k720.K720_15693GetMessage(M, true, uid, message, rec));
		assertArrayEquals(uid, Arrays.copyOfRange(message, 2, 10));
		// GetMessage layout: two leading bytes, the eight-byte UID, then DSFID, AFI, 27 (the last
		// block number of the card's 28) and 3.
		assertArrayEquals(bytes(0x11, 0x22, 27, 3), Arrays.copyOfRange(message, 10, 14));
		assertEquals(0, k720.K720_15693LockBlock(M, true, uid, (byte) 3, rec));
		// Reading lock bits for blocks 2 to 4 after locking block 3 gives 0, 1, 0 and a count of
		// 3.
		assertEquals(0, k720.K720_15693ReadSafeBit(M, true, uid, (byte) 2, (byte) 3, len, locks, rec));
		assertArrayEquals(bytes(0, 1, 0), locks);
		assertEquals(3, len[0]);
		assertEquals(0, k720.K720_15693LockAFI(M, true, uid, rec));
		assertEquals(0, k720.K720_15693LockDSFID(M, true, uid, rec));
	}

	@Test
	public void cpuCard() {
		dispense();
		byte[] atr = new byte[12], rch = new byte[1], out = new byte[300];
		int[] outLength = new int[1];
		// The card's ATR begins 0x3B. APDUs are refused until this power-on has happened.
		assertEquals(0, k720.K720_CPUCardPowerOn(M, atr, rec));
		assertEquals(0x3B, atr[0]);
		// UPDATE BINARY (D6) writes 1, 2, 3, 4 at offset 8 and returns status 90 00; rch echoes
		// the 0x30 passed in.
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 9, bytes(0, 0xD6, 0, 8, 4, 1, 2, 3, 4), rch, out, outLength, rec));
		assertEquals(0x30, rch[0]);
		assertArrayEquals(bytes(0x90, 0), Arrays.copyOf(out, outLength[0]));
		// READ BINARY (B0) of 4 bytes at offset 8 returns the data followed by 90 00.
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 5, bytes(0, 0xB0, 0, 8, 4), rch, out, outLength, rec));
		assertArrayEquals(bytes(1, 2, 3, 4, 0x90, 0), Arrays.copyOf(out, outLength[0]));
		// An unknown instruction gives status 6D 00, yet the call returns 0: the card's status is
		// in out, not in the return code.
		assertEquals(0, k720.K720_CPUAPDU(M, (byte) 0x30, 5, bytes(0, 0xCA, 0, 0, 0), rch, out, outLength, rec));
		assertArrayEquals(bytes(0x6D, 0), Arrays.copyOf(out, outLength[0]));
	}

	// ---- the reader's rules ----

	@Test
	public void cardCommandsNeedACardAtTheReadPosition() {
		byte[] id = new byte[8];
		// With nothing at the read position, card commands return the reader's 0x40. The same code
		// comes back once the card has moved on to the gate.
		assertEquals(0x40, k720.K720_S50DetectCard(M, rec));
		assertEquals(0x40, k720.K720_15693GetUid(M, id, rec));
		dispense();
		assertEquals(0, k720.K720_MoveCard((byte) 0x31));
		assertEquals(0x40, k720.K720_ULGetCardID(M, id, rec));
		assertEquals("No Card in RF Position,RF Option Command  Do not Excute", K720_Serial.ErrorCode(0x40, 1));
	}

	@Test
	public void sectorsNeedTheirKey() {
		dispense();
		byte[] block = new byte[16];
		// Without a LoadSecKey for sector 2, the read is refused with 0x43.
		assertEquals(0x43, k720.K720_S50ReadBlock(M, (byte) 2, (byte) 0, block, rec));
		assertEquals(0x43, k720.K720_S50LoadSecKey(M, (byte) 2, (byte) 0x30, new byte[6], rec));
		assertEquals(0, k720.K720_S50LoadSecKey(M, (byte) 2, (byte) 0x30, KEY, rec));
		// Authentication covers only the last sector loaded, so a write to sector 3 is refused
		// while the write to sector 2 passes.
		assertEquals(0x43, k720.K720_S50WriteBlock(M, (byte) 3, (byte) 0, block, rec));
		assertEquals(0, k720.K720_S50WriteBlock(M, (byte) 2, (byte) 0, block, rec));
	}

	@Test
	public void valueOperationsNeedAValueBlock() {
		dispense();
		assertEquals(0, k720.K720_S50LoadSecKey(M, (byte) 1, (byte) 0x30, KEY, rec));
		// Block 0 of sector 1 holds no value format yet, so increment gives 0x49 and decrement
		// gives 0x4A. After InitValue 0, subtracting 1 and adding 2 leaves 1, with address byte 4
		// (sector 1, block 0).
		assertEquals(0x49, k720.K720_S50Increment(M, (byte) 1, (byte) 0, bytes(1, 0, 0, 0), rec));
		assertEquals(0x4A, k720.K720_S50Decrement(M, (byte) 1, (byte) 0, bytes(1, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S50InitValue(M, (byte) 1, (byte) 0, bytes(0, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S50Decrement(M, (byte) 1, (byte) 0, bytes(1, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S50Increment(M, (byte) 1, (byte) 0, bytes(2, 0, 0, 0), rec));
		byte[] block = new byte[16];
		assertEquals(0, k720.K720_S50ReadBlock(M, (byte) 1, (byte) 0, block, rec));
		assertArrayEquals(bytes(1, 0, 0, 0, -2, -1, -1, -1, 1, 0, 0, 0, 4, ~4, 4, ~4), block);
	}

	@Test
	public void s70SectorsThirtyTwoToThirtyNineHoldSixteenBlocks() {
		dispense();
		byte[] block = new byte[16];
		// Sectors past 31 hold 16 blocks, so block 14 of sector 35 is absolute block 128 + 3*16 +
		// 14 = 190, the address byte its value block carries.
		assertEquals(0, k720.K720_S70LoadSecKey(M, (byte) 35, (byte) 0x30, KEY, rec));
		assertEquals(0, k720.K720_S70WriteBlock(M, (byte) 35, (byte) 12, pattern(16, 2), rec));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 35, (byte) 12, block, rec));
		assertArrayEquals(pattern(16, 2), block);
		assertEquals(0, k720.K720_S70InitValue(M, (byte) 35, (byte) 14, bytes(1, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S70Increment(M, (byte) 35, (byte) 14, bytes(1, 0, 0, 0), rec));
		assertEquals(0, k720.K720_S70ReadBlock(M, (byte) 35, (byte) 14, block, rec));
		int addr = 0x80 + 3 * 16 + 14;
		assertArrayEquals(bytes(2, 0, 0, 0, ~2, -1, -1, -1, 2, 0, 0, 0, addr, ~addr, addr, ~addr), block);
	}

	@Test
	public void lockedIso15693BlockAfiAndDsfidRefuseWrites() {
		dispense();
		byte[] uid = new byte[8], len = new byte[1];
		assertEquals(0, k720.K720_15693GetUid(M, uid, rec));
		assertEquals(0, k720.K720_15693LockBlock(M, true, uid, (byte) 5, rec));
		// Writing blocks 4 and 5 includes locked block 5 and fails with 0x46, while block 4 alone
		// is still writable.
		assertEquals(0x46, k720.K720_15693WriteData(M, true, uid, (byte) 4, (byte) 2, new byte[8], len, rec));
		assertEquals(0, k720.K720_15693WriteData(M, true, uid, (byte) 4, (byte) 1, new byte[4], len, rec));
		// After LockAFI and LockDSFID, the matching writes give 0x46.
		assertEquals(0, k720.K720_15693LockAFI(M, false, uid, rec));
		assertEquals(0x46, k720.K720_15693WriteAFI(M, false, uid, (byte) 1, rec));
		assertEquals(0, k720.K720_15693LockDSFID(M, false, uid, rec));
		assertEquals(0x46, k720.K720_15693WriteDSFID(M, false, uid, (byte) 1, rec));
	}

	@Test
	public void iso15693RefusesAnotherUid() {
		dispense();
		byte[] uid = new byte[8], data = new byte[4], len = new byte[1];
		assertEquals(0, k720.K720_15693GetUid(M, uid, rec));
		// Flipping one bit gives a UID the card does not have, so the addressed calls return 0x44.
		uid[0] ^= 1;
		assertEquals(0x44, k720.K720_15693ChooseCard(M, true, uid, rec));
		assertEquals(0x44, k720.K720_15693ReadData(M, true, uid, (byte) 0, (byte) 1, data, len, rec));
	}
}
