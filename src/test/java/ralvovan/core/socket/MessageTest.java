/*
 * Checks that Message parses a send message id from createSendMessageId back into the same fields,
 * even when parts hold $, #, _ or ; or are empty.
 */
package ralvovan.core.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessageTest
{
	@Test
	void sendMessageIdWithEscapedPartsParsesBack() throws Exception
	{
		long time = 1700000000123L;
		// Attributes are name=value pairs, each ended by ';'; escaping the value stops its ';',
		// '=' and '#' from splitting the pair.
		String attr = "name=" + Message.escape("a;b=c#d_e$f") + ";mode=x;";
		String id = Message.createSendMessageId("tcp", time, "123456789", "dev$01", "my_host$a", 8080, "recv#2_x", "dest_host", 22, attr);
		Message m = new Message(id);
		assertEquals("tcp", m.protocolType);
		assertEquals("send", m.socketType);
		assertEquals("dev$01", m.id);
		assertEquals("my_host$a", m.host);
		assertEquals(8080, m.port);
		assertEquals("recv#2_x", m.recvId);
		assertEquals("dest_host", m.destHost);
		assertEquals(22, m.destPort);
		assertEquals(time, m.timestamp);
		assertEquals("123456789", m.random);
		assertEquals("a;b=c#d_e$f", m.getSendAttr("name"));
		assertEquals("x", m.getSendAttr("mode"));
	}

	@Test
	void sendMessageIdWithAnEmptyPartKeepsTheOthersInPlace() throws Exception
	{
		long time = 1700000000123L;
		// The empty recvId must keep its place; otherwise the destHost, destPort, timestamp and
		// random checks below would see shifted fields.
		Message m = new Message(Message.createSendMessageId("tcp", time, "123456789", "1$2", "127.0.0.1", 5000, "", "127.0.0.1", 22, null));
		assertEquals("", m.recvId);
		assertEquals("127.0.0.1", m.destHost);
		assertEquals(22, m.destPort);
		assertEquals(time, m.timestamp);
		assertEquals("123456789", m.random);
	}
}
