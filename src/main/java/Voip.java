/*
 * A network test applet that measures jitter and packet loss against a server and reports them to
 * the hosting page. init reads the server address, port and datagram count from applet parameters
 * and signals the page through JSObject. The page then calls startTest or restartClient, which run
 * run() and sendPacketTCP on runThread. That method opens a TCP connection, sends a request line
 * and reads a reply carrying a UDP port. It then has sendPacketsUDP fire numbered, timestamped
 * datagrams at that port, and reads a second line holding jitter and the received count.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.UnknownHostException;

import netscape.javascript.JSObject;

/**
 * Applet lifecycle methods and page-callable methods share state only through the fields below,
 * all assigned in init before any test runs.
 */
public class Voip extends Applet implements Runnable {
    /**
     * Created by start() or restartClient, started by startTest or restartClient, and stopped and
     * cleared by stop().
     */
    Thread runThread;
    TextArea outputArea;
    /**
     * All reporting to the page goes through this handle: errors, logs and results.
     */
    JSObject browserWindow = null;
    
    String serverIP = null;
    int serverPort = 0;
    int chunkSize = 64;
    /**
     * Number of datagrams sent, and the denominator of the loss fraction.
     */
    int chunkCount = 20;
    
    int width = 300;
    int height = 300;
    
    /**
     * Trimmed second reply line, expected as "jitter:receivedCount".
     */
    String voIPResult = null;
    String errorMessage = null;
    
    /**
     * When false, Log discards every message, so error paths only notify the page via
     * callSetAppletError.
     */
    private boolean _DEBUG = false;
    private String _PRETEXT = "VoIP | ";
        public void init() {
            // Every numeric parameter goes through Integer.parseInt, so a missing or non-numeric
            // value throws NumberFormatException and init ends before the page is told the applet
            // is ready.
            _DEBUG = (Integer.parseInt(getParameter("debug")) == 1);

            setLayout(new BorderLayout());
            width = Integer.parseInt(getParameter("width"));
            height = Integer.parseInt(getParameter("height"));
    
            serverIP = new String(getParameter("ip"));
            serverPort = Integer.parseInt(getParameter("port"));
    
            chunkSize = Integer.parseInt(getParameter("chunkSize"));
            chunkCount = Integer.parseInt(getParameter("chunkCount"));
    
            browserWindow = JSObject.getWindow(this);
            // The window handle is obtained before this check because the error path needs it to
            // notify the page.
            if("".equals(serverIP) || serverPort < 1) {
                Log("ERR: Błędny adres IP: "+serverIP+" lub port: "+serverPort); 
                browserWindow.call("callSetAppletError", null);
                stop();
                return;
            }
            
            // checkPermission throws SecurityException when the permission is not granted, which
            // also aborts init before the ready callback.
            System.getSecurityManager().checkPermission(new SocketPermission(serverIP,"accept, connect, listen, resolve"));
            System.getSecurityManager().checkPermission(new RuntimePermission("readerThread"));
            
            setSize(width, height);
            Panel panel = new Panel();
            panel.setLayout(new FlowLayout());
            // TextArea(int, int) takes rows then columns, so these values size the area in lines
            // and characters of text, not pixels.
            outputArea = new TextArea(width, height);
            outputArea.setEditable(false);
    
            add("North", panel);
            add("Center", outputArea);
    
            Log("INFO: Połączenie z serwerem: " + serverIP + "\n");
            // Signals the page that startTest may now be called.
            browserWindow.call("callVoipAppletReady", null);
    }
    
    /**
     * Prefixes the message and forwards it to the page's callLog function; if that call throws,
     * the message and the exception text go to the text area instead.
     */
    private void Log(String msg) {

        if(_DEBUG) {
            msg = _PRETEXT + msg;
            try {
                String args[] = new String[] {msg};
                //browserWindow to obiekt typu JSObject. getWindow jest metoda pochodzaca z
                //klasy netscape.javascript.JSObject. Tutaj callLog to nazwa metody.
                browserWindow.call("callLog", args);
            } catch (Exception e) {
                outputArea.append(msg + "\n" + e.getMessage());
            }
        }
    }
    
    public String getJavaVersion (){
        return System.getProperty("java.version");
    }
    
    /**
     * Needs start() to have set runThread since the last stop(). A Thread can be started only
     * once, so repeat runs must go through restartClient, which builds a fresh thread.
     */
    public void startTest() {
    runThread.start();
    }
    
    public void restartClient() {
        Log("restartClient\n");
        runThread = new Thread(this);
        runThread.start();
    }
    
    public void start() {
        if (runThread == null) {
            runThread = new Thread(this);
        }
    }
    
    /**
     * When called on runThread itself, as every error path here does, Thread.stop throws
     * ThreadDeath in the current thread. That unwinds past the catch (Exception) blocks, but
     * finally blocks still run.
     */
    public void stop() {
        if (runThread != null) {     
            runThread.stop();
            runThread = null;
        }
    }
    
    /**
     * Catches exceptions the lower code does not handle, such as NumberFormatException or
     * ArrayIndexOutOfBoundsException from parsing a malformed server reply.
     */
    public void run() {
        try{
            sendPacketTCP(serverIP, serverPort);
        } catch (Exception e) {
            Log("ERR: Błąd wysyłania pakietów\n" + e.getMessage());
            stop();
        }
    }
        
    public void sendPacketTCP(String server, int port){
        Socket MyClient = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        
        String[] receive = null;
    
        // Placeholder only; the port actually used comes from the first reply line.
        int portUDP = 7;
        
        try {
            MyClient = new Socket(server, port);
            output = new DataOutputStream(MyClient.getOutputStream()); 
            input  = new DataInputStream(MyClient.getInputStream());    
        } catch (UnknownHostException e) {
            Log("ERR: Nieznany host: "+serverIP+"\n" + e.getMessage());
            browserWindow.call("callSetAppletError", null);
            stop();
        } catch (IOException e) {
            Log("ERR: Nie można przeprowadzić testu VoIP. Brak połączenia z serwerem: "+serverIP+"."+"\n" + e.getMessage());
            browserWindow.call("callSetAppletError", null);
            stop();
        } catch (SecurityException e) {
            Log("ERR: Nie można przeprowadzić testu VoIP. Brak połączenia z serwerem "+serverIP+" na porcie "+serverPort+"."+"\n" + e.getMessage());
            browserWindow.call("callSetAppletError", null);
            stop();
        }
        
        // Reached with all three objects only when the socket and both streams were created
        // without an exception.
        if (MyClient != null && output != null && input != null) {
            try {
                // A single request line with no blank line after it, so the server must answer
                // after reading just this line.
                String p = "GET /VoIPServer HTTP/1.0\n";
                //wysyłanie pakietu
                output.write(p.getBytes(), 0, p.length());
    
                Log("INFO: Czekam na serwer...");
                BufferedReader d = new BufferedReader(new InputStreamReader(input));
                String responseLine = d.readLine();
                    
                //Odebranie pakietu z danymi o porcie UDP
                Log("OK: Odebrana paczka: "+responseLine);
                // When this runs on runThread, stop() ends the thread here, so the split below is
                // not reached with a null line.
                if(responseLine==null) {
                    Log("ERR: Nieprawidłowe działanie serwera. Test VoIP przerwany"); 
                    browserWindow.call("callSetAppletError", null);
                    stop();
                }
                // A reply such as "x:5004" gives receive[1] = "5004". A reply without a colon
                // makes receive[1] throw, and run catches it.
                receive = responseLine.split(":");   
                
                portUDP = Integer.parseInt(receive[1]);
                
                Log("OK: Server podał mi port UDP: "+portUDP);
                Log("INFO: Idę spać na 1 sekundę");
                
                try {
                    // Pauses the current thread for one second between
                    // learning the UDP port and sending the datagrams.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log("ERR: Przerwanie działania apletu: " + e.getMessage());
                    browserWindow.call("callSetAppletError", null);
                    stop();
                }
    
                Log("INFO: Obudziłem się.");
                
                // wysyłanie pakietów UDP
                sendPacketsUDP(serverIP,portUDP,chunkSize,chunkCount);
                
                // Blocks until the server sends its results line after the datagrams.
                responseLine = d.readLine();
                if(responseLine==null) {
                    Log("ERR: Nieprawidłowe działanie serwera. Test VoIP przerwany"); 
                    browserWindow.call("callSetAppletError", null);
                    stop();
                }
                    
                //Odebranie pakietu z wynikami testu VoIP
                Log("OK: Klient odbrał paczkę z wynikami: "+responseLine);
                voIPResult = responseLine.trim();
                
                // With limit 2, "12.345:18" splits into "12.345" and "18".
                String[] r = voIPResult.split(":",2);
                
                int decimalPlaces = 2;
        
                BigDecimal bd = BigDecimal.valueOf(Double.parseDouble(r[0]));
        
                // BigDecimal.valueOf keeps the decimal form that Double.toString gives, so 12.345
                // rounds half-up to 12.35 rather than being affected by binary representation.
                bd = bd.setScale(decimalPlaces,BigDecimal.ROUND_HALF_UP);
        
                double jitter = bd.doubleValue();
        
                // Loss as a fraction, not a percent: with chunkCount 20 and 18 received, (20 - 18)
                // / 20 = 0.1. With chunkCount 0 the result is NaN or Infinity, and
                // BigDecimal.valueOf then throws NumberFormatException.
                double loss = (chunkCount-Double.parseDouble(r[1]))/chunkCount; 
        
                BigDecimal bdLoss = BigDecimal.valueOf(loss);
        
                // One decimal place, so a loss of 0.05 is reported as 0.1 and 0.04 as 0.0.
                bdLoss = bdLoss.setScale(1,BigDecimal.ROUND_HALF_UP);
                
                Log("Jitter "+jitter);
                Log("Loss "+bdLoss);
                
                // The else branch passes the same two values through a javascript: URL given to
                // showDocument.
                if(browserWindow != null)
                {
                   String[] Arguments = new String[2];
                   Arguments[0] = Double.toString(jitter);
                   Arguments[1] = bdLoss.toString();
                                    
                   try {  
                        browserWindow.call("callSetVoIPResult", Arguments);
                   } catch (Exception e) {
                        Log(e.getMessage());
                   }
                } else {
                    try {
                        getAppletContext().showDocument(new URL("javascript: callSetVoIPResult('"+jitter+"','"+bdLoss+"');"));
                    } catch (Exception e) {
                        Log(e.getMessage());
                    }
    
                }
                
                output.close(); 
                input.close();
                MyClient.close();
            } catch (UnknownHostException e) {
                Log("ERR: Próba połączenia z nieznanym hostem: " + e.getMessage());
                browserWindow.call("callSetAppletError", null);
                stop();
            } catch (IOException e) {
                Log("ERR: IOException: " + e.getMessage());
                browserWindow.call("callSetAppletError", null);
                stop();
            } finally {
                // Closing the socket also closes its streams, on the paths that end in stop() too.
                try {
                    MyClient.close();
                } catch (IOException e) {
                }
            }
        } else {
            // Reached when socket setup failed and the stop() in that catch block did not end the
            // current thread.
            Log ("ERR: Nie utworzono gniazda TCP");
            browserWindow.call("callSetAppletError", null);
            stop();
        }
    }
    
    /**
     * Sends chunkCount datagrams from an ephemeral local port to server:port, each carrying
     * "index:currentMillis\n" with indices starting at 1. Failures are reported to the page and
     * end the thread through stop().
     */
    public void sendPacketsUDP(String server, int port, int chunkSize, int chunkCount) {
        InetAddress address = null;
        DatagramSocket socket = null;
    
        Log("OK: Otworzyłem gniazdo UDP.");    
         
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            Log("ERR: Otwarcie gniazda\n" + e.getMessage());
            browserWindow.call("callSetAppletError", null);
            stop();
         } 
        try {
            address = InetAddress.getByName(server);
            String message;
            
            DatagramPacket packet;
            for(int i=0;i<chunkCount;i++) {
                // Every character is a digit, a colon or a newline, so the string length equals
                // the byte count passed to the packet.
                message = (i+1)+":"+System.currentTimeMillis()+"\n";
                chunkSize = message.length();
    
                packet = new DatagramPacket(message.getBytes(), chunkSize, address,port);
    
                try {
                socket.send(packet);
                    if (packet.getLength() < chunkSize) {
                        Log("ERR: Błąd wysyłania.");
                    } else {
                        Log("OK: Klient wysłał paczkę: "+chunkSize+"-bajtów | "+message+"\n");
                    }	     
                } catch (IOException e) {
                    Log("ERR: Test VoIP przerwany. Wystąpił błąd podczas przesyłania pakietów.\n" + e.getMessage());
                    browserWindow.call("callSetAppletError", null);
                    stop();
                }       
            }        
        } catch (UnknownHostException e) {
            Log("ERR: Nieznany host\n" + e.getMessage());
            browserWindow.call("callSetAppletError", null);
            stop();
        } finally {
            // Runs after the loop or after an unknown-host error, so the UDP socket is closed on
            // both paths.
            Log("INFO: Zamknięcie gniazda UDP");
            socket.close();
        }
    }
}
