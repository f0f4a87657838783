package com.evvovan.oesocketserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Properties;

public final class ServerConnectionThread extends Thread {

	SocketChannel	channel				= null;
	private Properties	properties			= null;
	private int			logLevel			= 0;
	private EngineFactory enginePool;						//The pool of already opened connections back to the database
	private volatile boolean bContinue		= true;
	private String localArg = null;
	private String encoding = null;

	public ServerConnectionThread(SocketChannel channel, EngineFactory enginePool, Properties properties, int logLevel, String localArg) {
		super("OEEngineServerThread");
		this.channel = channel;
		this.properties	= properties;			//Save the System properties from the parent
		this.logLevel = logLevel;
		this.enginePool	= enginePool;
		this.localArg	= localArg;

	}

	public final void run() {
		String[]		commandLine	= null;
		boolean		bConnected	= true;

		encoding = this.properties.getProperty("Encoding","ISO-8859-1");
		Charset charset = Charset.forName(encoding);
		CharsetEncoder encoder = charset.newEncoder();
		CharsetDecoder decoder = charset.newDecoder();

		ClientSession client = new ClientSession(enginePool,logLevel,properties,localArg);

		while (bConnected) {
			try {
				commandLine = readRequest(decoder);	
				if (commandLine == null)
					bConnected = false;
				else {
					String response = client.execute(commandLine);
					if (response != null) {
						writeResponse(encoder,response);
					}
					Thread.yield();	// allow other threads to run
				}
			} catch (Exception e) {
				bConnected = false;
			}
		}
		try {
			channel.close();
		} catch (Exception e) {
		}

		boolean bQuick = true;
		if (this.properties.getProperty("KeepAlive", "0").equals("1")) {
			bQuick = false;
		}
		if ((!client.isActive()) && (!bQuick)){	// keep dbengines alive if needed
			client.releaseEngine();
			while (bContinue)
				try {
					wait(1000L);
				} catch (Exception e) {
					bContinue = false;
				}
		} else
			client.logOff(true);

	}
	private String[] readRequest(CharsetDecoder decoder) throws IOException {
		ByteBuffer headerBuffer = ByteBuffer.allocate(8);
		int totalBytesRead = 0;
		int bytesRead = 0;
		try {
            do {
                bytesRead = channel.read(headerBuffer);
                if (bytesRead == -1) return null;
                totalBytesRead += bytesRead;
            } while (totalBytesRead < 8);
		} catch (Exception e) {
			System.err.println("Error waiting for response: " + e.getMessage());
			return(null);
		}
		
		if (bytesRead == -1) return null; 
		
		//Get the packet size from the header
        headerBuffer.flip();
        int iLength = Integer.parseInt(decoder.decode(headerBuffer).toString());
		if (iLength < 0) return null;
		//Start small and grow the buffer as the packet data actually arrives
		ByteBuffer requestBuffer = ByteBuffer.allocate(Math.min(iLength, 8192));
		totalBytesRead = 0;
		try {
			while (totalBytesRead < iLength) {
		          if (!requestBuffer.hasRemaining()) {
		              requestBuffer = growBuffer(requestBuffer, iLength);
		          }
		          bytesRead = channel.read(requestBuffer);
		          if (bytesRead == -1) return null;
		          totalBytesRead += bytesRead;
		      }
		} catch (Exception e) {
			System.err.println("Error waiting for rest of packet: " + e.getMessage());
			return(null);
		}
		  
        requestBuffer.flip();
        String sData = "";
        try {
        	sData = decoder.decode(requestBuffer).toString();
        } catch (Exception e) {
        }
		
		if (logLevel >= 2) System.out.println("Originally received request: *" + sData + "*");
		
		return sData.split("\u0001");

	}

	private static ByteBuffer growBuffer(ByteBuffer buffer, int limit) {
		int newCapacity = (int) Math.min((long) buffer.capacity() * 2, (long) limit);
		ByteBuffer larger = ByteBuffer.allocate(newCapacity);
		buffer.flip();
		larger.put(buffer);
		return larger;
	}

	private void writeResponse(CharsetEncoder encoder, String sResponse) throws IOException {
		ByteBuffer body = encoder.encode(CharBuffer.wrap(sResponse));
		String sLength = Integer.toString(body.remaining());
		sLength = "00000000".substring(0,8 - sLength.length()) + sLength;	//Length prefix is left-padded with zeros up to 8 total characters
		if (logLevel == 3) {
			System.out.println("Writing response: *" + sLength + sResponse + "*");
		}
		
		channel.write(new ByteBuffer[] {encoder.encode(CharBuffer.wrap(sLength)), body});
	}

}
