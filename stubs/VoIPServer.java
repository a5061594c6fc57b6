// Stands in for the VoIP test server: for each TCP request it opens a UDP port, receives the
// applet's datagrams and answers with their interarrival jitter (RFC 3550) and how many arrived.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class VoIPServer {
    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(Integer.parseInt(args[0])));
    }

    /** Serves one test after another until the process is killed. */
    public static void serve(ServerSocket server) throws IOException {
        while (true) {
            Socket client = server.accept();
            try (client; DatagramSocket udp = new DatagramSocket()) {
                new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                OutputStream output = client.getOutputStream();
                output.write(("port:" + udp.getLocalPort() + "\n").getBytes());

                double jitter = 0;
                long lastTransit = 0;
                int received = 0;
                byte[] buffer = new byte[1500];
                // The applet sleeps a second before sending: wait a few for the first datagram,
                // then stop a second after the last.
                udp.setSoTimeout(5000);
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        long arrival = System.currentTimeMillis();
                        String[] fields = new String(packet.getData(), 0, packet.getLength()).trim().split(":");
                        long transit = arrival - Long.parseLong(fields[1]);
                        if (received++ > 0) {
                            jitter += (Math.abs(transit - lastTransit) - jitter) / 16;
                        }
                        lastTransit = transit;
                        udp.setSoTimeout(1000);
                    }
                } catch (SocketTimeoutException e) {
                    // no more datagrams
                }
                output.write((jitter + ":" + received + "\n").getBytes());
                System.out.println("jitter " + jitter + " ms, received " + received);
            } catch (IOException e) {
                System.out.println("test failed: " + e);
            }
        }
    }
}
