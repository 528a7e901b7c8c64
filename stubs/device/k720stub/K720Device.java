/*
 * Emulates the dispenser's link in memory. receive buffers partial input across calls and checks
 * each STX frame for this device's address, ETX and XOR byte, answering ACK or NAK. It keeps any
 * reply frame until an ENQ with the same address asks for it, and the next frame clears a reply
 * not yet fetched. Card moves, box counts and the fault flag change only through the FC, CP, DB
 * and RS commands or the operator methods.
 */
package k720stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in for the K720 card dispenser, a device that can't be had here. It takes the bytes a host
 * sends, frames them as the dispenser's protocol does, keeps the machine's state (card box, retain
 * box, the card in the channel, a fault), hands card commands to the card at the read position
 * (K720Card, a new one for each card dispensed) and gives back the bytes the device would answer. The
 * serial runner and the USB shadow both carry their bytes to this one core.
 */
public class K720Device {

	static final byte STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, NAK = 0x15;
	/** Where the card in the channel stands. */
	public static final int NONE = 0, GATE = 1, READ = 2;

	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private byte[] pendingReply;
	private int address;
	private boolean noise;

	private final int cardBoxCapacity, lowMark, retainBoxCapacity;
	private int cardBox, retainBox, position = NONE;
	private boolean fault, presented;
	private final Random random = new Random();
	private K720Card card;

	public K720Device(int cardBoxCapacity, int lowMark, int retainBoxCapacity) {
		this.cardBoxCapacity = cardBoxCapacity;
		this.lowMark = lowMark;
		this.retainBoxCapacity = retainBoxCapacity;
	}

	// ---- what a person at the machine does ----

	public synchronized void setAddress(int address) { this.address = address; }

	/** Puts cards into the card box, as far as it holds them. */
	public synchronized void loadCards(int count) { cardBox = Math.min(cardBoxCapacity, cardBox + count); }

	public synchronized void fillRetainBox() { retainBox = retainBoxCapacity; }

	public synchronized void setFault() { fault = true; }

	/** Holds a card at the gate, for the device to take in on FC8. */
	public synchronized void presentCard() { presented = true; }

	/** Line noise: the check byte of the next frame arrives with one bit flipped. */
	public synchronized void lineNoise() { noise = true; }

	public synchronized int cardBox() { return cardBox; }

	public synchronized int retainBox() { return retainBox; }

	public synchronized int position() { return position; }

	// ---- the link ----

	/** Takes bytes from the host and returns the bytes the device sends back (maybe none). */
	public synchronized byte[] receive(byte[] data, int length) {
		input.write(data, 0, length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = input.toByteArray();
		int pos = 0;
		while (pos < in.length) {
			if (in[pos] == STX) {
				if (in.length - pos < 5)
					break;
				int total = ((in[pos + 3] & 0xFF) << 8 | (in[pos + 4] & 0xFF)) + 7;
				if (in.length - pos < total)
					break;
				byte[] frame = Arrays.copyOfRange(in, pos, pos + total);
				pos += total;
				handleFrame(frame, out);
			} else if (in[pos] == ENQ) {
				if (in.length - pos < 3)
					break;
				if (isMine(in[pos + 1], in[pos + 2]) && pendingReply != null)
					out.write(pendingReply, 0, pendingReply.length);
				pendingReply = null;
				pos += 3;
			} else {
				pos++; // padding or noise between frames
			}
		}
		input.reset();
		input.write(in, pos, in.length - pos);
		return out.toByteArray();
	}

	private boolean isMine(byte a1, byte a2) {
		return a1 == '0' + address / 10 && a2 == '0' + address % 10;
	}

	private void handleFrame(byte[] frame, ByteArrayOutputStream out) {
		pendingReply = null;
		if (!isMine(frame[1], frame[2]))
			return;
		if (noise) {
			frame[frame.length - 1] ^= 0x01;
			noise = false;
		}
		if (frame[frame.length - 2] != ETX || xor(frame, frame.length - 1) != frame[frame.length - 1]) {
			out.write(new byte[] { NAK, frame[1], frame[2] }, 0, 3);
			return;
		}
		out.write(new byte[] { ACK, frame[1], frame[2] }, 0, 3);
		byte[] payload = Arrays.copyOfRange(frame, 5, frame.length - 2);
		byte[] reply = command(payload);
		if (reply != null)
			pendingReply = frame(frame[1], frame[2], reply);
	}

	static byte xor(byte[] data, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++)
			x ^= data[i];
		return x;
	}

	static byte[] frame(byte a1, byte a2, byte[] payload) {
		byte[] f = new byte[payload.length + 7];
		f[0] = STX;
		f[1] = a1;
		f[2] = a2;
		f[3] = (byte) (payload.length >> 8);
		f[4] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 5, payload.length);
		f[f.length - 2] = ETX;
		f[f.length - 1] = xor(f, f.length - 1);
		return f;
	}

	static byte[] concat(byte[] head, byte[] tail) {
		byte[] r = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, r, head.length, tail.length);
		return r;
	}

	/** Answers one command's payload; null where the device sends no reply frame. */
	private byte[] command(byte[] p) {
		String cmd = p.length >= 2 ? new String(p, 0, 2, StandardCharsets.ISO_8859_1) : "";
		switch (cmd) {
		case "AP":
			return new byte[] { 'S', 'F', sensor0(), 0, sensor2(), sensor3() };
		case "RF":
			return new byte[] { 'S', 'F', (byte) (fault ? 0x31 : 0x30),
					(byte) (position == READ ? 0x32 : position == GATE ? 0x34 : 0x33), cardBoxStatus() };
		case "FR":
			return new byte[] { 'F', 'R', (byte) address, (byte) cardBoxCapacity, (byte) lowMark,
					(byte) retainBoxCapacity, (byte) retainBox };
		case "GV":
			return concat(new byte[] { 'P', 'G', 'V' }, "K720-STANDIN V1.0".getBytes());
		case "10":
			return concat(new byte[] { 'P', '1', '0' }, "K720-STANDIN HW1.0".getBytes());
		case "FC":
			move(p.length > 2 ? p[2] : 0);
			return null;
		case "CP":
			if (!fault && position != NONE && retainBox < retainBoxCapacity) {
				retainBox++;
				position = NONE;
			}
			return null;
		case "DB":
			if (!fault && position != NONE && cardBox < cardBoxCapacity) {
				cardBox++;
				position = NONE;
			}
			return null;
		case "RS":
			fault = false;
			return null;
		case "CN":
		case "CL":
			return null;
		}
		if (p.length < 2 || p[0] != 0x3B && p[0] != 0x3C && p[0] != 0x3D && p[0] != 0x48 && p[0] != 0x47)
			return new byte[] { 'N', p.length > 0 ? p[0] : 0, p.length > 1 ? p[1] : 0, 0x00 };
		if (position != READ)
			return K720Card.refuse(p, K720Card.NO_CARD);
		return card.command(p);
	}

	private void newCard() {
		card = new K720Card(random);
		position = READ;
	}

	private void move(byte how) {
		if (fault)
			return;
		if (how == '7' && position == NONE && cardBox > 0) {
			cardBox--;
			newCard();
		} else if (how == '4' && position == READ) {
			position = GATE;
		} else if (how == '0' && position != NONE) {
			position = NONE;
		} else if (how == '8' && position == NONE && presented) {
			presented = false;
			newCard();
		}
	}

	private byte sensor0() {
		return (byte) ((retainBox >= retainBoxCapacity ? 0x08 : 0) | (fault ? 0x04 : 0)
				| (cardBox < cardBoxCapacity ? 0x01 : 0));
	}

	private byte sensor2() {
		return (byte) ((cardBox >= cardBoxCapacity ? 0x08 : 0) | (cardBox > 0 && cardBox <= lowMark ? 0x01 : 0));
	}

	private byte sensor3() {
		return (byte) ((cardBox == 0 ? 0x08 : 0) | (position == READ ? 0x02 : 0) | (position == GATE ? 0x01 : 0));
	}

	private byte cardBoxStatus() {
		if (cardBox == 0)
			return 0x30;
		if (cardBox <= lowMark)
			return 0x31;
		return (byte) (cardBox >= cardBoxCapacity ? 0x34 : 0x33);
	}
}
