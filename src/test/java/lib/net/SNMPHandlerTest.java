/*
 * Tests SNMPHandler's v1 get and set requests against a UDP agent thread that replays a script,
 * each entry pairing the exact request bytes expected with the answer to send. tlv, i4, varbind
 * and msg build the messages byte by byte so requests can be compared with Arrays.equals. A
 * request that does not match is recorded in wrong as hex and gets no answer, and wrong is shown
 * in the assertion messages.
 */
package lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;

class SNMPHandlerTest {

	static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(tag);
		// The length is written as one byte, so this builds valid short-form lengths only while a
		// value's content stays below 128 bytes, as every message here does.
		b.write(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) b.writeBytes(p);
		return b.toByteArray();
	}

	static byte[] i4(int v) {
		// Big-endian, e.g. 0x01020304 gives {1, 2, 3, 4} and 300 gives {0, 0, 1, 44}.
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	/** one raw byte per arc, as SNMPHandler sends OIDs */
	static byte[] varbind(String oid, byte[] value) {
		String[] a = oid.split("\\.");
		byte[] o = new byte[a.length];
		for (int i = 0; i < a.length; i++) o[i] = (byte) Integer.parseInt(a[i]);
		return tlv(0x30, tlv(0x06, o), value);
	}

	static byte[] msg(int pdu, int reqId, int err, byte[]... varbinds) {
		// SNMP message: version 0 (v1), community "public", then a PDU holding the request id,
		// error status, error index 0 and the varbind list; the tag is 0xA0 GetRequest, 0xA2
		// GetResponse or 0xA3 SetRequest.
		return tlv(0x30, tlv(0x02, new byte[] {0}), tlv(0x04, "public".getBytes()),
			tlv(pdu, tlv(0x02, i4(reqId)), tlv(0x02, new byte[] {(byte) err}), tlv(0x02, new byte[] {0}), tlv(0x30, varbinds)));
	}

	@Test
	void getAndSetAgainstScriptedAgent() throws Exception {
		String sys = "1.3.6.1.2.1.1.5.0", up = "1.3.6.1.2.1.1.3.0", set = "1.3.6.1.4.1.9.1";
		// expected request -> scripted answer
		Deque<byte[][]> script = new ArrayDeque<>(List.of(
			new byte[][] {msg(0xA0, 0x01020304, 0, varbind(sys, tlv(0x05)), varbind(up, tlv(0x05))),
				msg(0xA2, 0x01020304, 0, varbind(sys, tlv(0x02, new byte[] {42})), varbind(up, tlv(0x04, "host1".getBytes())))},
			new byte[][] {msg(0xA3, 7, 0, varbind(set, tlv(0x02, i4(300)))), msg(0xA2, 7, 0, varbind(set, tlv(0x02, i4(300))))},
			new byte[][] {msg(0xA0, 8, 0, varbind(sys, tlv(0x05))), msg(0xA2, 9, 0, varbind(sys, tlv(0x05)))}));
		List<String> wrong = new CopyOnWriteArrayList<>();
		try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try {
					while (!script.isEmpty()) {
						DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
						agent.receive(p);
						byte[][] s = script.poll();
						// A mismatched request still uses up its script entry and gets no reply,
						// so the handler's call fails and the hex appears in the assertion
						// message.
						if (!Arrays.equals(s[0], Arrays.copyOf(p.getData(), p.getLength()))) { wrong.add(HexFormat.of().formatHex(p.getData(), 0, p.getLength())); continue; }
						agent.send(new DatagramPacket(s[1], s[1].length, p.getSocketAddress()));
					}
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
			SNMPHandler h = new SNMPHandler(SNMPHandler.VERSION_V1, "127.0.0.1", agent.getLocalPort(), 10, "0.0.0.0", 0, 1500, 0);

			Object[] values = new Object[2];
			// The get request sends NULL values; the reply fills values in order, with INTEGER 42
			// as an Integer and OCTET STRING as a byte[].
			assertEquals(0, h.getRequest("public", 0x01020304, new String[] {sys, up}, values), "" + wrong);
			assertEquals(42, values[0]);
			assertEquals("host1", new String((byte[]) values[1]));

			values = new Object[] {300};
			// The value type comes from the tag array, and 300 must be sent as the four-byte
			// INTEGER the script expects.
			assertEquals(0, h.setRequest("public", 7, new String[] {set}, values, new int[] {SNMPHandler.TAG_INTEGER}), "" + wrong);
			assertEquals(300, values[0]);

			// The scripted reply carries request id 9 for request 8, and that mismatch must fail.
			IOException e = assertThrows(IOException.class, () -> h.getRequest("public", 8, new String[] {sys}, new Object[1]));
			assertTrue(e.getMessage().contains("invalid requestId"), e.getMessage());
		}
	}
}
