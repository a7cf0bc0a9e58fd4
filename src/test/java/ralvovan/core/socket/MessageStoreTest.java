/*
 * Pushes random data through a RelayReceiver and RelaySender that share one MessageStore. The data
 * goes first from a client stream onto a relay wire, then from that wire to a destination, with
 * in-memory byte streams as the connections. The test walks the wire to check the escaping, a
 * 16-byte tag after each full block, and the closing code and tag. Decoding must return the data
 * and stop at a corrupted tag. A second test checks where noop bytes may go.
 */
package ralvovan.core.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

import lib.util.DataSet;
import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Statics;

/**
 * The relay stream as RelayReceiver and RelaySender make and read it through MessageStore.
 */
class MessageStoreTest {
	static final int BLOCK = CoreTypes.PORY1305_TARGET_DATA_SIZE;
	static final String ID = Message.createSendMessageId("tcp", System.currentTimeMillis(), "42", "1$2", "127.0.0.1", 5000, "3$4", "127.0.0.1", 80, "relayport=1;");

	/**
	 * Registers a relay socket entry of the given type with only an input or an output stream. It
	 * wraps the entry in a RelayConnection that uses ID for all three ids; the entry's MESSAGE
	 * object is the shared MessageStore.
	 */
	static RelayConnection leg(String type, ByteArrayInputStream in, ByteArrayOutputStream out) throws Exception {
		DataSet info = RelaySocketManager.addRelaySocketInfoProxyToHost(type, ID, null, in, out);
		return new RelayConnection(ID, ID, ID, info);
	}

	/**
	 * The four byte values treated as codes on the wire; the walk below expects each such data
	 * byte after a 0xFE escape.
	 */
	static boolean isCode(int b) {
		return b == 0xE0 || b == 0xE1 || b == 0xFE || b == 0xFF;
	}

	@Test
	void relayStreamEscapesControlCodesTagsEveryBlockAndReadsBack() throws Exception {
		DataSet conf = Statics.conf;
		Statics.conf = new DataSet();
		try {
			Random random = new Random(7);
			// Two full blocks plus 5000 bytes give two in-stream tags and a final tag for the
			// rest.
			byte[] key = new byte[32], nonce = new byte[32], data = new byte[2 * BLOCK + 5000];
			random.nextBytes(key);
			random.nextBytes(nonce);
			random.nextBytes(data);

			// client -> relay: encrypt, escape, tag
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			RelayConnection client = leg("send_host", new ByteArrayInputStream(data), null);
			RelayConnection relay = leg("send_relay", null, wire);
			MessageStore store = (MessageStore) client.getRelaySocketInfo().getObject("MESSAGE");
			RelayReceiver receiver = new RelayReceiver(store, key, nonce, 0);
			RelaySender sender = new RelaySender(store);
			// The sender writes the wire on its own thread while receiveDest reads the client on
			// this one. join waits up to a minute for it.
			Thread t = new Thread(() -> sender.sendRelay(receiver, relay, true));
			t.start();
			receiver.receiveDest(sender, client, relay);
			t.join(60000);

			// every 0xE0/0xE1/0xFE/0xFF data byte escaped, a raw 16-byte tag after each block,
			// then the terminate code and the final tag
			byte[] w = wire.toByteArray();
			int i = 0, size = 0, tags = 0, firstTag = 0;
			// Walks the wire up to the terminate code 0xFF. size counts data bytes after
			// unescaping, and each time it reaches a multiple of BLOCK the next 16 bytes are
			// skipped as that block's tag.
			while ((w[i] & 0xFF) != 0xFF) {
				int b = w[i++] & 0xFF;
				assertFalse(b == 0xE0 || b == 0xE1, "unescaped control code at " + (i - 1));
				if (b == 0xFE) assertTrue(isCode(w[i++] & 0xFF), "escape before a plain byte");
				if (++size % BLOCK == 0) {
					if (tags == 0) firstTag = i;
					i += 16;
					tags++;
				}
			}
			assertEquals(data.length, size);
			assertEquals(2, tags);
			// After the second in-stream tag only the terminate byte and the final 16-byte tag
			// remain.
			assertEquals(w.length, i + 1 + 16);

			// relay -> destination: unescape, check the tags, decrypt
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// terminated() is true when the receiver reached the end code after the tag checks.
			assertTrue(receiveRelay(w, key, nonce, out).terminated());
			assertArrayEquals(data, out.toByteArray());

			// a wrong first tag: the bytes read with the end of that block are not handed on, and nothing after
			w[firstTag] ^= 1;
			out.reset();
			assertFalse(receiveRelay(w, key, nonce, out).terminated());
			assertTrue(out.size() < BLOCK, "" + out.size());
		} finally {
			Statics.conf = conf;
		}
	}

	/**
	 * Decodes a captured wire: the receiver reads w as the relay input, and the sender thread
	 * writes to out as the destination.
	 */
	static RelayReceiver receiveRelay(byte[] w, byte[] key, byte[] nonce, ByteArrayOutputStream out) throws Exception {
		RelayConnection relayIn = leg("recv_relay", new ByteArrayInputStream(w), null);
		RelayConnection dest = leg("recv_host", null, out);
		MessageStore store = (MessageStore) relayIn.getRelaySocketInfo().getObject("MESSAGE");
		RelayReceiver receiver = new RelayReceiver(store, key, nonce, 0);
		RelaySender sender = new RelaySender(store);
		Thread t = new Thread(() -> sender.sendDest(receiver, dest));
		t.start();
		receiver.receiveRelay(sender, relayIn, null);
		t.join(60000);
		return receiver;
	}

	@Test
	void noopNeverFallsBetweenABlockAndItsTag() throws Exception {
		MessageStore store = new MessageStore(ID, "send_host");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes one noop byte before any data.
		store.noop(out);
		store.add(new byte[BLOCK]);
		store.send(out, true, false);
		// A full block has gone out without its tag, so this noop writes nothing and out holds
		// just the first noop byte and the block.
		store.noop(out);
		assertEquals(1 + BLOCK, out.size(), "no noop before the tag");
		store.writeWaitFor(out, new byte[16]);
		// After the tag, noop writes again, and its byte is 0xE0.
		store.noop(out);
		assertEquals(0xE0, out.toByteArray()[out.size() - 1] & 0xFF);
		assertEquals(1 + BLOCK + 16 + 1, out.size());
	}
}
