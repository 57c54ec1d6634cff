/*
 * Stand-in for a bulb (a device): it is found by LE scans under its advertised name, offers one
 * GATT service (0x2A00 name, 0xFFF1 serial and version, 0xFFF3 commands, 0xFFF4 answers), reads
 * the commands the app writes, keeps its own state and answers in notifications of at most 20
 * bytes. A firmware image uploaded on 0xFFF1 ends with its version (major, minor), which the bulb
 * reports once the upload's checksum agrees.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bulb {
	/** The bulbs in range of the phone. */
	public static final List<Bulb> inRange = new CopyOnWriteArrayList<>();

	public final String advertised;
	public final String address;
	public String name;
	public int major, minor;
	public int red = 255, green = 255, blue = 255, br = 200, nfc = 0, flashes = 0;
	public boolean on = true;
	public byte[] time = new byte[7];
	public byte[] rules = new byte[150];
	public byte[] timer = new byte[8];
	public boolean uploaded = false;

	private ByteArrayOutputStream command = new ByteArrayOutputStream();
	private int commandLength = 0;
	private ByteArrayOutputStream image = new ByteArrayOutputStream();

	public Bulb(String advertised, String address, String name, int major, int minor) {
		this.advertised = advertised;
		this.address = address;
		this.name = name;
		this.major = major;
		this.minor = minor;
	}

	public static Bulb at(String address) {
		for (Bulb b : inRange)
			if (b.address.equalsIgnoreCase(address))
				return b;
		return null;
	}

	/** What a read of the characteristic gives. */
	public synchronized byte[] read(int uuid) {
		if (uuid == 0x2A00)
			return name.getBytes(StandardCharsets.UTF_8);
		byte[] ver = new byte[13];
		for (int i = 0; i < 11; i++)
			ver[i] = (byte) (address.hashCode() >> (i % 4 * 8));
		ver[11] = (byte) major;
		ver[12] = (byte) minor;
		return ver;
	}

	/** Takes a write and returns the notifications it answers with. */
	public synchronized List<byte[]> write(int uuid, byte[] data) {
		if (uuid == 0xFFF1) {
			image.write(data, 0, data.length);
			return new ArrayList<>();
		}
		if (commandLength == 0) {
			if (data[0] != 0x0f)
				return new ArrayList<>();
			commandLength = (data[1] & 0xFF) + 4;
			command.reset();
		}
		command.write(data, 0, data.length);
		if (command.size() < commandLength)
			return new ArrayList<>();
		commandLength = 0;
		return split(run(command.toByteArray()));
	}

	private byte[] run(byte[] c) {
		switch (c[2]) {
		case 0x01:
			time = Arrays.copyOfRange(c, 4, 11);
			return answer(0x01, new byte[1]);
		case 0x02:
			int end = 4;
			while (end < 24 && c[end] != 0)
				end++;
			name = new String(c, 4, end - 4, StandardCharsets.UTF_8);
			return answer(0x02, new byte[1]);
		case 0x03:
		case 0x0d:
			if ((c[7] & 0xFF) == 0xfe) {
				on = true;
			} else if ((c[7] & 0xFF) == 0xff) {
				on = false;
			} else {
				red = c[4] & 0xFF;
				green = c[5] & 0xFF;
				blue = c[6] & 0xFF;
				br = c[7] & 0xFF;
				on = true;
			}
			return null;
		case 0x04:
			byte[] status = new byte[10];
			status[1] = (byte) red;
			status[2] = (byte) green;
			status[3] = (byte) blue;
			status[4] = (byte) (on ? br : 0);
			status[9] = (byte) nfc;
			return answer(0x04, status);
		case 0x05:
			nfc = c[4];
			return null;
		case 0x07:
			rules = Arrays.copyOfRange(c, 4, 154);
			return null;
		case 0x08:
			byte[] table = new byte[151];
			System.arraycopy(rules, 0, table, 1, 150);
			return answer(0x08, table);
		case 0x09:
			timer = Arrays.copyOfRange(c, 4, 12);
			return null;
		case 0x0a:
			byte[] t = new byte[9];
			System.arraycopy(timer, 0, t, 1, 8);
			return answer(0x0a, t);
		case 0x0b:
			nfc = 0;
			return answer(0x0b, new byte[1]);
		case 0x0c:
			flashes++;
			return null;
		case (byte) 0xff:
			if (c[4] == 0) {
				return answer(0xff, new byte[] { 0, 0 });
			} else if (c[4] == 1) {
				image.reset();
				return answer(0xff, new byte[] { 0, 1 });
			} else if (c[4] == 2) {
				byte[] img = image.toByteArray();
				int sum = 1;
				for (byte b : img)
					sum += b & 0xFF;
				uploaded = (((c[5] & 0xFF) << 8) | (c[6] & 0xFF)) == (sum & 0xFFFF) && img.length > 1;
				if (uploaded) {
					major = img[img.length - 2];
					minor = img[img.length - 1];
				}
				return answer(0xff, new byte[] { 0, (byte) (uploaded ? 2 : 3) });
			}
			return null;
		default:
			return null;
		}
	}

	/** 0x0f, length, command, body from byte 3, checksum, 0xff 0xff. */
	private static byte[] answer(int cmd, byte[] body) {
		byte[] a = new byte[body.length + 6];
		a[0] = 0x0f;
		a[1] = (byte) (a.length - 4);
		a[2] = (byte) cmd;
		System.arraycopy(body, 0, a, 3, body.length);
		int sum = 1;
		for (int i = 2; i < a.length - 3; i++)
			sum += a[i];
		a[a.length - 3] = (byte) sum;
		a[a.length - 2] = (byte) 0xff;
		a[a.length - 1] = (byte) 0xff;
		return a;
	}

	private static List<byte[]> split(byte[] a) {
		List<byte[]> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length; i += 20)
			out.add(Arrays.copyOfRange(a, i, Math.min(a.length, i + 20)));
		return out;
	}
}
