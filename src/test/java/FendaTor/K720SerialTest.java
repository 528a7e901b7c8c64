package FendaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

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
		while (!dev.exists() || !hostEnd.exists())
			Thread.sleep(50);
		host = hostEnd.getPath();
		// socat ends when the last holder of a pty closes it: keep the host end open between tests
		keepHostOpen = new FileInputStream(host);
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

	// ---- the jobs ----

	@Test
	public void openCloseAndLibraryVersion() {
		String[] version = new String[1];
		assertEquals(0, k720.K720_CommClose());
		assertEquals(0, k720.K720_CommOpenWithBaud(host, 19200));
		assertEquals(0, k720.K720_GetDllVersion(version));
		assertEquals("K720_Dll_Andriod_V1.0.0", version[0]);
		assertEquals(0, k720.K720_CommClose());
	}

	@Test
	public void autoTestMacFindsTheDispenserAndMoversUseItsAddress() {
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
		assertArrayEquals(new byte[] { 0x30, 0x33, 0x33, 0, 0 }, state);
		state = new byte[4];
		assertEquals(0, k720.K720_SensorQuery((byte) 0, state, rec));
		assertArrayEquals(new byte[] { 0x01, 0, 0, 0 }, state);
		state = new byte[5];
		assertEquals(0, k720.K720_CheckSetting((byte) 0, state, rec));
		assertArrayEquals(new byte[] { 0, 100, 10, 50, 0 }, state);
		byte[] version = new byte[40];
		assertEquals(0, k720.K720_GetVersion((byte) 0, version, rec));
		assertEquals("K720-STANDIN V1.0", new String(version).trim());
	}

	@Test
	public void moveCardEveryModeAndRetainToCardBox() {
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
		assertArrayEquals(new byte[] { K720_Serial.IDLE, K720_Serial.MEDIAPRESENT, K720_Serial.CARDBOXNOTFULL,
				K720_Serial.RETAINBOXNOTFULL }, new byte[] { dev[0], channel[0], cardBox[0], retainBox[0] });

		assertEquals(0, k720.K720_MoveCard((byte) 0x31));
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
		assertEquals(0, k720.K720_SendCmd((byte) 0, new byte[] { 'F', 'C', '7' }, 3, rec));
		assertEquals(0, k720.K720_SensorQuery((byte) 0, state, rec));
		assertEquals(0x02, state[3] & 0x03);
	}

	@Test
	public void errorCodeGivesChineseAndEnglishText() {
		assertEquals("参数错误", K720_Serial.ErrorCode(-200, 0));
		assertEquals("Bad Parameter", K720_Serial.ErrorCode(-200, 1));
		assertEquals("电源错误，过高>13v", K720_Serial.ErrorCode(5, 0));
		assertEquals("Power Error, Vlotage is exceed 13V", K720_Serial.ErrorCode(5, 1));
		assertEquals("Power Error, Vlotage is less than 10V", K720_Serial.ErrorCode(6, 1));
		assertEquals("Main Power is too low or absent", K720_Serial.ErrorCode(7, 1));
		assertEquals("", K720_Serial.ErrorCode(0xA4, 0));
		assertEquals("Undefine Error Code", K720_Serial.ErrorCode(0xA4, 1));
	}

	// ---- the rules they rest on ----

	@Test
	public void addressesOutOfRangeUnansweredOrNaked() {
		byte[] state = new byte[4];
		assertEquals(-200, k720.K720_SensorQuery((byte) 16, state, rec));
		assertEquals(-200, k720.K720_AutoTestMac((byte) -1, rec));
		assertEquals(-103, k720.K720_SensorQuery((byte) 5, state, rec));
		assertEquals(-103, k720.K720_AutoTestMac((byte) 5, rec));
		assertEquals(0, K720_Serial.m_MacAddr);
		device.lineNoise();
		assertEquals(-11, k720.K720_SensorQuery((byte) 0, state, rec));
		assertEquals(0, k720.K720_SensorQuery((byte) 0, state, rec));
	}

	@Test
	public void moversRefuseWhatTheMachineCannotDo() {
		assertEquals(K720_Serial.HaveNoCard, k720.K720_MoveCard((byte) 0x31));
		assertEquals(K720_Serial.HaveNoCard, k720.K720_MoveCard((byte) 0x33));
		assertEquals(K720_Serial.HaveNoCard, k720.K720_MoveCard((byte) 0x34));
		assertEquals(K720_Serial.EnterCardTimeOut, k720.K720_RetainToCardBox(true, 600, 1000));
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(K720_Serial.HaveCard, k720.K720_MoveCard((byte) 0x30));
		device.fillRetainBox();
		assertEquals(K720_Serial.RetainBoxFull, k720.K720_MoveCard((byte) 0x33));
		device.loadCards(100);
		assertEquals(K720_Serial.CardBoxFull, k720.K720_MoveCard((byte) 0x34));
		assertEquals(K720Device.READ, device.position());

		runner.device = device = new K720Device(100, 10, 50);
		assertEquals(K720_Serial.CardBoxEmpty, k720.K720_MoveCard((byte) 0x30));
	}

	@Test
	public void aFaultIsResetBeforeAMove() {
		device.setFault();
		assertEquals(0, k720.K720_MoveCard((byte) 0x30));
		assertEquals(K720Device.READ, device.position());
	}

	@Test
	public void openFailuresAndCallsAfterCloseGiveBadCommOpen() {
		byte[] state = new byte[4];
		assertEquals(0, k720.K720_CommClose());
		assertEquals(-101, k720.K720_SensorQuery((byte) 0, state, rec));
		assertEquals(-101, k720.K720_MoveCard((byte) 0x30));
		assertEquals(-101, k720.K720_CommOpen(host + ".missing"));
		assertEquals(-101, k720.K720_CommOpenWithBaud(host, 12345));
		assertEquals(-101, k720.K720_SensorQuery((byte) 0, state, rec));
	}
}
