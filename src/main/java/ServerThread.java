import java.io.IOException;
import java.net.DatagramPacket;

// Receives each datagram on the server's socket and hands it to a Translator.
public class ServerThread extends Thread {
    boolean running = true;

    public void run() {
	while (running) {
	    byte[] buf = new byte[1024];
	    EChat_Server.packet = new DatagramPacket(buf, buf.length);
	    try {
		EChat_Server.socket.receive(EChat_Server.packet);
		new Translator(EChat_Server.packet).start();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }
}
