/*
 * Answers reader commands from in-memory card state. command picks the card family by the class
 * byte, and each handler replies with P or N, the echoed class and command bytes, and the data or
 * an error code. Mifare keeps its last authenticated sector between calls. Unlike any real card,
 * one object answers as S50, S70, Ultralight, ISO 15693 and CPU card at once.
 */
package k720stub;

import java.util.Arrays;
import java.util.Random;

/**
 * The card at the K720 stand-in's read position, as its built-in RF reader sees it: one card that
 * answers every family the reader speaks (S50, S70, Ultralight, ISO 15693, CPU card), each with
 * its own UID and memory. Part of the dispenser's stand-in.
 */
class K720Card {

	static final byte NO_CARD = 0x40, READ_FAILED = 0x45, WRITE_FAILED = 0x46, KEY_FAILED = 0x43,
			CHOOSE_FAILED = 0x44, INCREMENT_FAILED = 0x49, DECREMENT_FAILED = 0x4A, APDU_FAILED = 0x22;

	private final Mifare s50, s70;
	private final byte[] ulUid = new byte[7], ul = new byte[16 * 4];
	private final byte[] isoUid = new byte[8], iso = new byte[28 * 4];
	private final boolean[] isoLocked = new boolean[28];
	private byte afi, dsfid;
	private boolean afiLocked, dsfidLocked, powered;
	private final byte[] atr = new byte[12], cpuFile = new byte[256];

	K720Card(Random random) {
		s50 = new Mifare(random, 64);
		s70 = new Mifare(random, 256);
		random.nextBytes(ulUid);
		System.arraycopy(ulUid, 0, ul, 0, 7);
		random.nextBytes(isoUid);
		atr[0] = 0x3B;
		atr[1] = 0x68; // TB1, TC1 and 8 historical bytes: the card's serial number
		byte[] serial = new byte[8];
		random.nextBytes(serial);
		System.arraycopy(serial, 0, atr, 4, 8);
	}

	/** Answers one reader command (payload from the class byte on) with the reply's payload. */
	byte[] command(byte[] p) {
		try {
			switch (p[0]) {
			case 0x3B:
				return s50.command(p);
			case 0x3C:
				return s70.command(p);
			case 0x3D:
				return ultralight(p);
			case 0x48:
				return iso15693(p);
			default:
				return cpu(p);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return refuse(p, (byte) 0x01); // a command too short for its parameters
		}
	}

	static byte[] ok(byte[] p, byte... data) {
		return K720Device.concat(new byte[] { 'P', p[0], p[1] }, data);
	}

	static byte[] refuse(byte[] p, byte code) {
		return new byte[] { 'N', p[0], p.length > 1 ? p[1] : 0, code };
	}

	/** S50 (64 blocks) or S70 (256 blocks) memory with a key per sector. */
	private static class Mifare {
		final byte[] uid = new byte[4];
		final byte[][] blocks;
		final byte[][] keys;
		int authenticated = -1;

		Mifare(Random random, int blockCount) {
			random.nextBytes(uid);
			blocks = new byte[blockCount][16];
			keys = new byte[sector(blockCount - 1) + 1][6];
			for (byte[] key : keys)
				Arrays.fill(key, (byte) 0xFF);
			System.arraycopy(uid, 0, blocks[0], 0, 4);
			blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
			for (int b = 0; b < blockCount; b++) {
				if (isTrailer(b)) {
					// Key A reads back here as 0xFF, unlike on a real MIFARE Classic card, whose
					// key A always reads as zeros.
					Arrays.fill(blocks[b], (byte) 0xFF);
					System.arraycopy(new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }, 0, blocks[b], 6, 4);
				}
			}
		}

		static int sector(int block) {
			return block < 128 ? block / 4 : 32 + (block - 128) / 16;
		}

		static boolean isTrailer(int block) {
			return block < 128 ? block % 4 == 3 : (block - 128) % 16 == 15;
		}

		byte[] command(byte[] p) {
			switch (p[1]) {
			case 0x30:
			case 0x38:
				authenticated = -1;
				return ok(p);
			case 0x31:
				return ok(p, uid);
			case 0x32: {
				int sector = p[2] & 0xFF;
				if (sector >= keys.length || !Arrays.equals(keys[sector], Arrays.copyOfRange(p, 4, 10))) {
					authenticated = -1;
					return refuse(p, KEY_FAILED);
				}
				authenticated = sector;
				return ok(p);
			}
			}
			int block = p[2] & 0xFF;
			if (block >= blocks.length || sector(block) != authenticated)
				return refuse(p, KEY_FAILED);
			byte[] data = blocks[block];
			switch (p[1]) {
			case 0x33:
				return ok(p, data);
			case 0x34:
			case 0x35:
				if (block == 0)
					return refuse(p, WRITE_FAILED); // the manufacturer block is read-only
				// A write to a sector trailer only stores the bytes and leaves the keys array
				// unchanged, whereas on a real MIFARE Classic card this write sets the sector's
				// keys.
				blocks[block] = Arrays.copyOfRange(p, 3, 19);
				return ok(p);
			case 0x36:
			case 0x37: {
				boolean up = p[1] == 0x36;
				if (!isValueBlock(data))
					return refuse(p, up ? INCREMENT_FAILED : DECREMENT_FAILED);
				int operand = littleEndian(p, 3);
				writeValue(data, littleEndian(data, 0) + (up ? operand : -operand));
				return ok(p);
			}
			default:
				return refuse(p, (byte) 0x00);
			}
		}

		static boolean isValueBlock(byte[] d) {
			for (int i = 0; i < 4; i++)
				if (d[i] != d[i + 8] || d[i] != (byte) ~d[i + 4])
					return false;
			return d[12] == d[14] && d[13] == d[15] && d[12] == (byte) ~d[13];
		}

		static void writeValue(byte[] d, int value) {
			for (int i = 0; i < 4; i++) {
				d[i] = d[i + 8] = (byte) (value >> (8 * i));
				d[i + 4] = (byte) ~d[i];
			}
		}
	}

	static int littleEndian(byte[] d, int offset) {
		return (d[offset] & 0xFF) | (d[offset + 1] & 0xFF) << 8 | (d[offset + 2] & 0xFF) << 16 | d[offset + 3] << 24;
	}

	private byte[] ultralight(byte[] p) {
		switch (p[1]) {
		case 0x30:
		case 0x34:
			return ok(p);
		case 0x31:
			return ok(p, ulUid);
		case 0x32: {
			int page = p[2] & 0xFF;
			if (page >= 16)
				return refuse(p, READ_FAILED);
			byte[] data = new byte[16];
			for (int i = 0; i < 16; i++)
				data[i] = ul[(page * 4 + i) % ul.length];
			return ok(p, data);
		}
		case 0x33: {
			int page = p[2] & 0xFF;
			if (page < 4 || page + 4 > 16)
				return refuse(p, WRITE_FAILED); // UID, lock and OTP pages are not written
			System.arraycopy(p, 3, ul, page * 4, 16);
			return ok(p);
		}
		default:
			return refuse(p, (byte) 0x00);
		}
	}

	private byte[] iso15693(byte[] p) {
		if (p[1] == 0x30)
			return ok(p, isoUid);
		int at = 3;
		if (p[2] == 0x22) {
			if (!Arrays.equals(isoUid, Arrays.copyOfRange(p, 3, 11)))
				return refuse(p, CHOOSE_FAILED);
			at = 11;
		}
		switch (p[1]) {
		case 0x31:
		case 0x35: {
			int first = p[at] & 0xFF, count = p[at + 1] & 0xFF;
			if (first + count > isoLocked.length)
				return refuse(p, READ_FAILED);
			byte[] data = new byte[(p[1] == 0x31 ? 4 * count : count) + 1];
			for (int i = 0; i < count; i++) {
				if (p[1] == 0x31)
					System.arraycopy(iso, (first + i) * 4, data, 4 * i, 4);
				else
					data[i] = (byte) (isoLocked[first + i] ? 1 : 0);
			}
			data[data.length - 1] = (byte) count;
			return ok(p, data);
		}
		case 0x32: {
			int first = p[at] & 0xFF, count = p[at + 1] & 0xFF;
			if (first + count > isoLocked.length)
				return refuse(p, WRITE_FAILED);
			for (int i = 0; i < count; i++)
				if (isoLocked[first + i])
					return refuse(p, WRITE_FAILED);
			System.arraycopy(p, at + 2, iso, first * 4, 4 * count);
			return ok(p, (byte) count);
		}
		case 0x33:
			return ok(p);
		case 0x34:
			return ok(p, K720Device.concat(new byte[] { 0x00, 0x0F }, K720Device.concat(isoUid,
					new byte[] { dsfid, afi, (byte) (isoLocked.length - 1), 0x03, 0x01 })));
		case 0x36:
			if (dsfidLocked)
				return refuse(p, WRITE_FAILED);
			dsfid = p[at];
			return ok(p);
		case 0x37:
			if (afiLocked)
				return refuse(p, WRITE_FAILED);
			afi = p[at];
			return ok(p);
		case 0x3A: {
			int block = p[at] & 0xFF;
			if (block >= isoLocked.length)
				return refuse(p, WRITE_FAILED);
			isoLocked[block] = true;
			return ok(p);
		}
		case 0x3B:
			afiLocked = true;
			return ok(p);
		case 0x3C:
			dsfidLocked = true;
			return ok(p);
		default:
			return refuse(p, (byte) 0x00);
		}
	}

	private byte[] cpu(byte[] p) {
		if (p[1] == 0x30) {
			powered = true;
			return ok(p, atr);
		}
		if (p[1] != 0x33)
			return refuse(p, (byte) 0x00);
		if (!powered)
			return refuse(p, APDU_FAILED);
		int length = (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
		byte[] apdu = Arrays.copyOfRange(p, 5, 5 + length);
		int offset = (apdu[2] & 0x7F) << 8 | (apdu[3] & 0xFF);
		byte[] response;
		if (apdu[1] == (byte) 0xD6) {
			int lc = apdu[4] & 0xFF;
			if (offset + lc > cpuFile.length) {
				response = new byte[] { 0x6B, 0x00 };
			} else {
				System.arraycopy(apdu, 5, cpuFile, offset, lc);
				response = new byte[] { (byte) 0x90, 0x00 };
			}
		} else if (apdu[1] == (byte) 0xB0) {
			int le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
			if (offset + le > cpuFile.length)
				response = new byte[] { 0x6B, 0x00 };
			else
				response = K720Device.concat(Arrays.copyOfRange(cpuFile, offset, offset + le),
						new byte[] { (byte) 0x90, 0x00 });
		} else {
			response = new byte[] { 0x6D, 0x00 };
		}
		return ok(p, K720Device.concat(new byte[] { p[2] }, response));
	}
}
