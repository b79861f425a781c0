/*
 * Record of one chat client: its address, reply port, nickname and last heartbeat time; only the
 * heartbeat has a setter.
 */
import java.net.InetAddress;
import java.util.Date;

public class Client {
    InetAddress address;
    String nick;
    Date lastHeartbeat;
    public int port;

    public Client(InetAddress address, String nick, int port) {
        this.address = address;
        this.nick = nick;
        // Starting the heartbeat at creation gives a new client a full timeout window before it
        // can be pruned.
        this.lastHeartbeat = new Date(System.currentTimeMillis());
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getNick() {
        return nick;
    }

    public Date getLastHeartbeat() {
        return lastHeartbeat;
    }

    public void setLastHeartbeat(Date lastHeartbeat) {
        this.lastHeartbeat = lastHeartbeat;
    }
}
