/*
 * Decodes one received datagram on its own thread: the first character picks the command and the
 * rest is its payload, passed to the server's static handlers; empty packets and unknown commands
 * are ignored.
 */
import java.io.IOException;
import java.net.DatagramPacket;

public class Translator extends Thread {

    String data;
    DatagramPacket packet;

    public Translator(DatagramPacket packet) {
	data = new String(packet.getData(), 0, packet.getLength());
	this.packet = packet;
    }

    public void run() {
	if (data.length() == 0)
	    return;
	char c = data.charAt(0);
	data = data.substring(1);
	if (c == 'c') {
	    if (data.startsWith("connect")) {
		// Passes the packet rather than data, since addConnected re-reads the full text and skips
		// the prefix itself.
		EChat_Server.addConnected(packet);
	    }
	} else if (c == 'm') {
	    try {
		EChat_Server.sendMessageToAllClients(data, 'm');
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	} else if (c == 'h') {
	    EChat_Server.updateClientTimeout(packet, data);
	} else if (c == 'n') {
	    EChat_Server.updateNick(packet, data);
	}

    }
}
