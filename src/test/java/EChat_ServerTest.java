/*
 * Drives one EChat_Server, started once for the whole class, by sending command datagrams from
 * fresh loopback sockets and then checking connectedModel and clients. Each datagram starts with a
 * one-letter command, such as c, m, h or n. Since the server is shared, each test uses its own
 * nicks and accepts entries left by earlier tests. Reads that must see the list and the clients
 * together run inside invokeAndWait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// Talks to one running server as clients do, from sockets on 127.0.0.1.
public class EChat_ServerTest {

    static EChat_Server server;
    /**
     * Every list entry is host, a colon and the nick, so host holds the canonical name of the
     * loopback address.
     */
    static InetAddress loopback;
    static String host;

    @BeforeClass
    public static void startServer() throws Exception {
	server = new EChat_Server();
	loopback = InetAddress.getByName("127.0.0.1");
	host = loopback.getCanonicalHostName();
    }

    static DatagramSocket client() throws IOException {
	// Port 0 picks any free port, and the 3000 ms timeout makes receive throw instead of blocking
	// forever when nothing arrives.
	DatagramSocket socket = new DatagramSocket(0, loopback);
	socket.setSoTimeout(3000);
	return socket;
    }

    static void send(DatagramSocket socket, String data) throws IOException {
	byte[] buf = data.getBytes();
	socket.send(new DatagramPacket(buf, buf.length, loopback,
		EChat_Server.PORT));
    }

    // The next datagram that starts with command, without the command.
    static String receive(DatagramSocket socket, char command)
	    throws IOException {
	// Datagrams with other leading commands are skipped, for example an n list update that arrives
	// before the awaited m message.
	while (true) {
	    byte[] buf = new byte[1024];
	    DatagramPacket packet = new DatagramPacket(buf, buf.length);
	    socket.receive(packet);
	    String data = new String(buf, 0, packet.getLength());
	    if (data.charAt(0) == command)
		return data.substring(1);
	}
    }

    static List<Object> entries() {
	return Arrays.asList(EChat_Server.connectedModel.toArray());
    }

    static boolean listed(String nick) {
	return EChat_Server.connectedModel.contains(host + ":" + nick);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
	// Polls up to 60 times at 100 ms, about six seconds, and the final assert fails the test if
	// the condition never held.
	for (int i = 0; i < 60 && !condition.getAsBoolean(); i++)
	    Thread.sleep(100);
	assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectAddsEachClientButNotAnotherCCommand() throws Exception {
	List<Object> before = entries();
	// Starts with c but is not a connect, so it must add nothing.
	send(client(), "cdisconnectcid");
	send(client(), "cconnectann");
	send(client(), "cconnectbob");
	waitFor(() -> listed("ann") && listed("bob"));
	for (Object entry : entries())
	    assertTrue(entry.toString(), before.contains(entry)
		    || entry.equals(host + ":ann") || entry.equals(host + ":bob"));
	// Many at once: the list and the clients stay in one order.
	for (int i = 0; i < 40; i++)
	    send(client(), "cconnectpal" + i);
	waitFor(() -> listed("pal39"));
	List<Object> shown = new ArrayList<Object>();
	List<Object> held = new ArrayList<Object>();
	// Both are copied in one event-thread task, so no change can land between the two reads.
	SwingUtilities.invokeAndWait(() -> {
	    shown.addAll(entries());
	    for (Client client : EChat_Server.clients)
		held.add(client.getAddress().getCanonicalHostName() + ":"
			+ client.getNick());
	});
	assertEquals(shown, held);
    }

    @Test
    public void eachClientReceivesTheListWithItself() throws Exception {
	DatagramSocket socket = client();
	send(socket, "cconnectcat");
	assertTrue(Arrays.asList(receive(socket, 'n').split("\\|")).contains(
		host + ":cat"));
    }

    @Test
    public void messageReachesEveryClient() throws Exception {
	DatagramSocket dan = client();
	DatagramSocket eve = client();
	send(dan, "cconnectdan");
	send(eve, "cconnecteve");
	waitFor(() -> listed("dan") && listed("eve"));
	send(dan, "mhello all");
	assertEquals("hello all", receive(dan, 'm'));
	assertEquals("hello all", receive(eve, 'm'));
    }

    @Test
    public void heartbeatKeepsAndAddsAClientSilenceDropsIt() throws Exception {
	DatagramSocket fay = client();
	send(client(), "cconnectgus");
	send(fay, "hfay");
	waitFor(() -> listed("gus") && listed("fay"));
	// Up to 60 rounds of 500 ms, about 30 seconds: fay keeps sending heartbeats while gus stays
	// silent until dropped.
	for (int i = 0; i < 60 && listed("gus"); i++) {
	    send(fay, "hfay");
	    Thread.sleep(500);
	}
	assertFalse(listed("gus"));
	assertTrue(listed("fay"));
    }

    @Test
    public void nickChangeRenamesOnlyAKnownNick() throws Exception {
	DatagramSocket socket = client();
	send(socket, "cconnecthal");
	waitFor(() -> listed("hal"));
	// A rename without a bar, or one naming an unknown old nick, must change nothing; there is
	// nothing to wait for, so a fixed sleep is used.
	send(socket, "nhal");
	send(socket, "nnobody|ivy");
	Thread.sleep(300);
	assertTrue(listed("hal"));
	assertFalse(listed("ivy"));
	send(socket, "nhal|jon");
	waitFor(() -> listed("jon"));
	assertFalse(listed("hal"));
	// A heartbeat under the new nick must not add a second entry.
	send(socket, "hjon");
	Thread.sleep(300);
	assertEquals(1, Collections.frequency(entries(), host + ":jon"));
    }

    @Test
    public void refreshDropsATimedOutClientAtOnce() throws Exception {
	send(client(), "cconnectkim");
	waitFor(() -> listed("kim"));
	SwingUtilities.invokeAndWait(() -> {
	    for (Client client : EChat_Server.clients)
		if (client.getNick().equals("kim"))
		    client.setLastHeartbeat(new Date(0));
	    server.refresh.doClick();
	});
	assertFalse(listed("kim"));
    }
}
