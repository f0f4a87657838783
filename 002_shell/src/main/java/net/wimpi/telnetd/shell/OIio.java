package net.wimpi.telnetd.shell;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/** Provide IO with the system running the OpenInsight application.  
 *  This is the gateway to the Remote Command Listener function which is a
 *  TCP-IP interface to the applications running on OpenInsight.
 *
 *  We provide methods to connect and disconnect as well as sending
 *  command requests and receiving the response.
 ******************************************************************************/

class OIio {

    // Global variables
    boolean ourConnection = false;
    String userName;
    String password;
    String applicationName;
    String engineName;
    String routineName;
    String serverURL;
    int serverPort;
    int startupFlags;
    int shutdownFlags;
  
    /** **********************************************************************/
    /*                    Attributes of this class */
    /** **********************************************************************/
    private String fileHandle;
    private SocketChannel ourSocket = null;
    private String handle = "";
    private String ourSelect = null;
    private String rtnStatus;
    private int maxLocation;
    private int ourLocation;
    private String ourSelectName;
    private int ourTimeout = -1;

    // Constants
    private static final String FM = "\u00fe"; // Field Marker
    private static final String DELIM = "\u0001";
    private static final String QUITMSG = (99 + DELIM);
    private static final String CONTINUEMSG = (18 + DELIM);
    private static final String BREAKMSG = (100 + DELIM);
    private static final String DELIM_STR = "\u00fa";
    private static final String DELIMSUB_STR = "\u00fb";
    private static final String CMDlogin = "1";
    private static final String CMDlogoff = "2";
    private static final String CMDexec = "3";
    private static final String CMDreply = "19";
    private static final String CMDstatus = "-1";
    private static final char PROTOdone = '0';
    private static final char PROTOdata = '1';
    private static final char PROTOinfo = '2';
    private static final char PROTOrequest = '3';
    private static final char PROTOerror = '4';
    private static final char PROTOrunning = '5';
    private static final char CTLprint = '2';
    private static final char CTLinput = '5';
    private static final char CTLcmd = '8';

    private final Charset charset = Charset.forName("8859_1");
    private final CharsetDecoder decoder = charset.newDecoder();
    private final CharsetEncoder encoder = charset.newEncoder();
    private final String lengthPadding = "00000000";

    public OIio () {
        ourSocket = null;
        handle = "";
        ourSelect = null;
        fileHandle = "";
        serverURL = "localhost";
        serverPort = 8088;
        startupFlags = 65;
        shutdownFlags = 1;
        userName = "";
        password = "";
        applicationName = "";
        engineName = "";
	    routineName = "REVCMD_LISTENER";
    }

    /*
      *  Set main attributes
      */
    public void setUserName (String newUserName) {
        userName = newUserName.toUpperCase();
    }
 
    public void setPassword (String newPassword) {
        password = newPassword;
    }

    public void setApplicationName (String newApplicationName) {
        applicationName = newApplicationName.toUpperCase();
    }

    public void setServer (String newServer) {
        serverURL = newServer;
    }

    public void setPort (int newPort) {
        serverPort = newPort;
    }
  
    public void setEngine (String newEngine) {
        engineName = newEngine;
    }
  
    public void setRoutine (String newRoutine) {
        routineName = newRoutine;
    }

  
    public void setStartupFlags (String newStartupFlags) {
	    startupFlags = Integer.parseInt (newStartupFlags);
    }
  
    public void setShutdownFlags (String newShutdownFlags) {
	    shutdownFlags = Integer.parseInt (newShutdownFlags);
    }

    public String[] callRoutine (String args) throws IOException {
        if (ourSocket == null)
            return (null);
        else
            return (doCall ((CMDexec + DELIM + args + DELIM)));
    }

    public String[] doContinue () throws IOException {  
        return (doCall(CONTINUEMSG));
    }

    public String[] doRawCall (String arg) throws IOException {
        return (doCall(arg));
    }

    public String[] doBreak () throws IOException {
        return (doCall(BREAKMSG));
    }

    public String[] doResponse (String data) throws IOException {
        return doCall((CMDreply + DELIM + data + DELIM));
    }


    private String[] doCall (String message) throws IOException {
        return (doSendReceive (message));
    }

 
    private String[] doSendReceive (String message) throws IOException {
	    // Function:	Send data to server and wait for result
	    // Parameters:	message
	
        String temp = "";
        ByteBuffer data = null;
        CharBuffer charData = null;
	    try {
	        // Construct the package: 8-digit zero-padded length followed by the message
	        temp = Integer.toString(message.length());
	        temp = lengthPadding.substring(0,(8 - temp.length())) + temp + message;
                                   
	        // Send the Data
            charData = CharBuffer.wrap(temp);
            ourSocket.write (encoder.encode(charData));
            
	        data = ByteBuffer.allocate(8);
	        temp = "";
            int target = 0;
        try {
            int count = 0;
            int bytesRead = 0;
	        do {
                bytesRead = ourSocket.read(data);
                if (bytesRead == -1) { return null; } 
                count += bytesRead;
            } while (count < 8);
        } catch (Exception e) { throw new IOException("Timeout on socket waiting for host response (length)"); }
 
            data.flip();
            charData = decoder.decode (data);

	        try {
	            target = Integer.parseInt(charData.toString ());
	        } catch (NumberFormatException e) { throw new IOException("Invalid length in host response"); }
	        if (target < 0) {
	            throw new IOException("Invalid length in host response");
	        }
	        data = ByteBuffer.allocate(target);
	        temp = "";
	        int count = 0;
        try {
            int bytesRead = 0;
	        do {
                bytesRead = ourSocket.read(data);
                if (bytesRead == -1) { return null; }
                count += bytesRead;
	        } while (count < target);
        } catch (Exception e) { throw new IOException("Timeout on socket waiting for host response (data)"); }

            data.flip();
            charData = null;
            try {
                charData = decoder.decode (data);
                temp = charData.toString();
            } catch (Exception e) { 
                temp = "";
            }
	    } catch (IOException e) {
	        throw e;
        }
        return temp.split (DELIM);
    }

    public String [] connect () {
        String [] result = null;
        try {
            InetSocketAddress iNetAddr = new InetSocketAddress(serverURL, serverPort);
            ourSocket = SocketChannel.open ();
            ourSocket.connect(iNetAddr);
        } catch (Exception e) {
            // Connect failed
            try { ourSocket.close (); } catch (Exception c) { }
            ourSocket = null;
            return null;
        } 
        // Send the login request
        String message = (CMDlogin + DELIM + userName + DELIM + password + DELIM + 
                    applicationName + DELIM + "1" + DELIM +
                    engineName + DELIM + routineName + DELIM + startupFlags + DELIM + shutdownFlags + DELIM);
        try {
            result = doCall (message);
            // Did login work?
            if (!result[0].equals("0")) {
                ourSocket.close ();
                ourSocket = null;
            }
        } catch (Exception e) {
            // Login failed
            try { ourSocket.close (); } catch (Exception c) { }
            result = null;
            ourSocket = null;
        }
        return result;
    }
   

    public void disconnect () {
        if (ourSocket != null) {
            try {
                doCall (CMDlogoff + DELIM);
                ourSocket.close ();
            } catch (Exception e)
            {   try { ourSocket.close (); } catch (Exception c) { }
            }
        }
        ourSocket = null;
    }          
    
    public String convertInputOutput (String sourceString, boolean directionFlag) {
        String [] sourceValue = new String [2];
        String [] targetValue = new String [2];
        String targetString;
        boolean complete = false;
        int targetStart = 0;
        int sourcePosition = -1;
        int sourceIndex = 0;
        
        // Set up array with valid up conversion data
        // Direction True = From input to Host, Direction false = From Host to display
        if (directionFlag) {   
            sourceValue [0] = (char) 0x19 + "";
            targetValue [0] = (char) 0x19 + "1";
            sourceValue [1] = (char) 0x01 + "";
            targetValue [1] = (char) 0x19 + "2";
        } else {
            sourceValue [0] = (char) 0x19 + "2";
            targetValue [0] = (char) 0x01 + "";
            sourceValue [1] = (char) 0x19 + "1";
            targetValue [1] = (char) 0x19 + "";
        }
        
        while (!complete) {
            sourcePosition = sourceString.indexOf(sourceValue[sourceIndex], targetStart);
            if (sourcePosition < 0) {
                if (sourceIndex == 1)
                    complete = true;
                else {
                    sourceIndex++;
                    targetStart = 0;
                }
            } else {
                targetString = sourceString.substring(0, sourcePosition) + targetValue[sourceIndex];
                targetStart = targetString.length();
                sourceString = targetString + sourceString.substring(sourcePosition + sourceValue[sourceIndex].length());
            }
        }
    
        return sourceString;
    }

    /* Set the timeout value
     */
    public void setTimeout (int newTimeout) {
        ourTimeout = newTimeout;
    }
}
