/*
 * Runs a UDP chat server on port 5556 with a Swing window listing clients as host:nick entries.
 * The constructor builds the window and the client list before binding the socket and starting the
 * server and refresher threads, so both exist before any packet is handled. Static methods,
 * invoked by Translator for each packet, register clients, rename them, record heartbeats and
 * broadcast over the shared socket. addConnected appends to both clients and connectedModel, and
 * updateNick relies on the two holding the same client at each index. Every REFRESHLIST seconds
 * the refresher prunes silent clients and broadcasts the current list.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class EChat_Server implements ActionListener {

    JPanel mainPanel;
    JFrame mainFrame;

    JButton refresh;

    static JList connected;
    static DefaultListModel connectedModel;

    // Holds all the clients
    static ArrayList<Client> clients;

    ConnectedListRefresher refresher;

    ServerThread server;

    final static int PORT = 5556;
    final static int TIMEOUT = 3; // Number of seconds before a user is
    // considered dead.
    final static int REFRESHLIST = 1; // Number of seconds between checks for
    // dead users.

    static DatagramSocket socket = null;
    static DatagramPacket packet = null;

    public EChat_Server() {
	drawGUI();
	clients = new ArrayList<Client>();
	setupConnections();
    }

    public void setupConnections() {

	try {
	    // If the port cannot be bound the process exits, so the threads never start without a
	    // socket.
	    socket = new DatagramSocket(PORT);
	} catch (SocketException e) {
	    e.printStackTrace();
	    System.exit(1);
	}
	server = new ServerThread();
	server.start();
	refresher = new ConnectedListRefresher();
	refresher.start();
    }

    public void drawGUI() {
	refresh = new JButton("Refresh");
	refresh.setActionCommand("refresh");
	refresh.addActionListener(this);
	connectedModel = new DefaultListModel();
	connected = new JList(connectedModel);
	connected.setPreferredSize(new Dimension(200, 300));
	mainPanel = new JPanel(new BorderLayout());
	mainFrame = new JFrame("EChat Server");
	Container contentPane = mainFrame.getContentPane();
	contentPane.add(mainPanel);
	mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	mainPanel.add(new JLabel("EChat Server"), BorderLayout.NORTH);
	mainPanel.add(connected, BorderLayout.CENTER);
	mainPanel.add(refresh, BorderLayout.SOUTH);
	mainFrame.pack();
	mainFrame.setVisible(true);
    }

    public static void main(String[] args) {
	new EChat_Server();
    }

    public static void addConnected(DatagramPacket packet) {
	// Skip 8 characters because the nickname starts after 'c' + "connect"
	String nick = new String(packet.getData(), 0, packet.getLength());
	// Translator calls this only when the text after 'c' starts with "connect", so there are at
	// least 8 characters; "cconnectbob" yields "bob".
	nick = nick.substring(8);
	addConnected(packet, nick);
    }

    public static void addConnected(DatagramPacket packet, String nick) {
	Client newClient = new Client(packet.getAddress(), nick, packet
		.getPort());
	// The entry is canonical host name, a colon and the nick; updateNick and removeTimedoutClients
	// rebuild the same string to find it, so the format must match.
	connectedModel.addElement((packet.getAddress()
		.getCanonicalHostName()) + ":" + nick);
	clients.add(newClient);
	System.out.println("Adding Client.");
    }

    public static void updateNick(DatagramPacket packet, String nicks) {
	// Split nicks into Old Nick and New Nick
	int divPos = -1;
	// Stops at the first '|', so "bob|al|ice" gives old nick "bob" and new nick "al|ice".
	for (int i = 0; divPos == -1 && i < nicks.length(); i++) {
	    if (nicks.charAt(i) == '|') {
		divPos = i;
	    }
	}
	if (divPos == -1) {
	    System.out.println("Did not find Div.");
	    return;
	}
	String oldNick = nicks.substring(0, divPos);
	String newNick = nicks.substring(divPos + 1);
	int pos = -1;
	// Find their position in the list
	for (int j = 0; j < connectedModel.getSize(); j++) {
	    if (connectedModel.get(j).equals(
		    (packet.getAddress().getCanonicalHostName() + ":" + oldNick))) {
		pos = j;
	    }
	}
	if (pos != -1) {
	    connectedModel.set(pos, (packet.getAddress()
		    .getCanonicalHostName()) + ":" + newNick);

	} else {
	    System.out.println("Did not find nicks.");
	    return;
	}
	Client clientChange = clients.get(pos);
	clientChange.nick = newNick;
	clients.set(pos, clientChange);
	System.out.println("Changing nick.");
    }

    public static void updateClientTimeout(DatagramPacket packet, String nick) {
	// Go through list of clients, reset the timeout if its the same
	// Adds the client if we havent seen them yet
	boolean found = false;
	for (int i = 0; i < clients.size(); i++) {
	    Client client = clients.get(i);
	    // Matches on address text and nick only, so a change of port alone does not create a new
	    // client.
	    if (client.getAddress().toString().equals(
		    packet.getAddress().toString())
		    && client.getNick().equals(nick)) {
		found = true;
		clients.get(i).setLastHeartbeat(
			new Date(System.currentTimeMillis()));
	    }
	}
	// An unknown heartbeat registers the sender under that nick, so a client is listed even
	// without a connect packet.
	if (!found)
	    addConnected(packet, nick);
    }

    public void removeTimedoutClients() {
	for (int i = 0; i < clients.size(); i++) {
	    // With TIMEOUT 3 the limit is 3000 ms; a client last heard 3500 ms ago is removed.
	    if (System.currentTimeMillis()
		    - clients.get(i).getLastHeartbeat().getTime() > (TIMEOUT * 1000)) {
		connectedModel.removeElement(clients.get(i).getAddress()
			.getCanonicalHostName()
			+ ":" + clients.get(i).getNick());
		System.out.println("Removing client: "
			+ clients.get(i).getAddress().getCanonicalHostName()
			+ ":" + clients.get(i).getNick());
		clients.remove(i);
		// Removal shifts later entries down, so stepping back rechecks the entry now at index i.
		i--;
	    }
	}
    }

    public static void sendMessageToAllClients(String message,
	    char commandToStartOfMessage) throws IOException {
	// The command character is prepended and the text encoded in the platform default charset; the
	// same buffer goes to each client at its recorded port.
	byte[] buf = (commandToStartOfMessage + message).getBytes();
	for (int i = 0; i < clients.size(); i++) {
	    DatagramPacket packet = new DatagramPacket(buf, buf.length, clients
		    .get(i).getAddress(), clients.get(i).port);
	    socket.send(packet);
	}
    }

    public static void updateClientsConnected() {
	String list = new String();
	for (int i = 0; i < connectedModel.size(); i++) {
	    // Entries "h:a" and "h:b" build "h:a|h:b|", trimmed below to "h:a|h:b" and sent as
	    // "nh:a|h:b"; an empty model sends nothing.
	    list += connectedModel.get(i) + "|";
	}
	if (list.length() > 0) {
	    list = list.substring(0, list.length() - 1);
	    try {
		sendMessageToAllClients(list, 'n');
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    private class ConnectedListRefresher extends Thread {
	boolean running = true;

	public void run() {
	    while (running) {
		try {
		    // An interrupt is only printed; the loop then carries on as if the sleep had finished.
		    sleep(1000 * REFRESHLIST);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		// Pruning and the broadcast run on the Swing event thread, pruning first so the list sent
		// excludes timed-out clients.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			removeTimedoutClients();
			updateClientsConnected();
		    }
		});
	    }
	}
    }

    public void actionPerformed(ActionEvent e) {
	if ("refresh".equals(e.getActionCommand())) {
	    // The button only prunes; it does not broadcast the list.
	    removeTimedoutClients();
	}
    }
}
