/*
 * The port path must be given as the first argument. Every call's return code goes through report,
 * and main carries on after a failure, so a bad port or a missing dispenser shows up as a run of
 * non-zero codes rather than as an exception.
 */
import FendaTor.K720_Serial;

/**
 * A caller of K720_Serial: opens the port named on the command line, finds the dispenser,
 * shows its status and version, dispenses a card to the read position, shows where it stands,
 * moves it to the gate and out, and closes the port.
 */
public class K720Example {

	public static void main(String[] args) {
		K720_Serial k720 = new K720_Serial();
		// One-element String array passed to every call that takes a record. Its contents are
		// never printed here.
		String[] record = new String[1];

		report("K720_CommOpen(" + args[0] + ")", k720.K720_CommOpen(args[0]));
		report("K720_AutoTestMac(0)", k720.K720_AutoTestMac((byte) 0, record));

		byte[] sensors = new byte[4];
		// AutoTestMac leaves the address it found in the static m_MacAddr, so these queries go to
		// that address rather than to a fixed 0.
		report("K720_SensorQuery", k720.K720_SensorQuery(K720_Serial.m_MacAddr, sensors, record));
		System.out.println("  sensors: " + K720_Serial.ByteArrayToString(sensors, 4));
		byte[] version = new byte[40];
		report("K720_GetVersion", k720.K720_GetVersion(K720_Serial.m_MacAddr, version, record));
		System.out.println("  version: " + new String(version).trim());

		report("K720_MoveCard(0x30) to the read position", k720.K720_MoveCard((byte) 0x30));
		byte[] device = new byte[1], transport = new byte[1], cardBox = new byte[1], retainBox = new byte[1];
		report("K720_CheckCardPosition", k720.K720_CheckCardPosition(device, transport, cardBox, retainBox));
		System.out.println("  device " + (char) device[0] + ", channel " + (char) transport[0]
				+ ", card box " + (char) cardBox[0] + ", retain box " + (char) retainBox[0]);
		report("K720_MoveCard(0x31) to the gate", k720.K720_MoveCard((byte) 0x31));
		report("K720_MoveCard(0x32) out", k720.K720_MoveCard((byte) 0x32));
		report("K720_CommClose", k720.K720_CommClose());
	}

	private static void report(String call, int code) {
		// Zero means success. Any other code is turned into text by ErrorCode, whose second
		// argument 1 picks the English text; 0 would give the Chinese one.
		System.out.println(call + " = " + code + (code == 0 ? " OK" : " " + K720_Serial.ErrorCode(code, 1)));
	}
}
