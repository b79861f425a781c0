import java.io.IOException;
import java.net.DatagramPacket;

import javax.swing.SwingUtilities;

// Receives each datagram on the server's socket and runs a Translator for it on
// the Swing event thread, the one thread that changes the clients and the list.
public class ServerThread extends Thread {
    boolean running = true;

    public void run() {
	while (running) {
	    // A new buffer every pass, since the Translator reads the packet later on the event thread
	    // and a reused buffer could be overwritten first.
	    byte[] buf = new byte[1024];
	    EChat_Server.packet = new DatagramPacket(buf, buf.length);
	    try {
		EChat_Server.socket.receive(EChat_Server.packet);
		SwingUtilities.invokeLater(new Translator(EChat_Server.packet));
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }
}
