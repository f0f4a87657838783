/*
 * Starts the socket server. It reads -l (config path), -d (debug level) and -i (install license
 * file), then starts the license checker and exits when no license is described. Next it loads the
 * properties, binds the listening channel, initializes the main OEngine and the EngineFactory
 * pool, and runs any AutoStart command. Connections are then accepted in a loop, each served by
 * its own ServerConnectionThread. The static fields are the state shared with shutdown, which a
 * JVM shutdown hook runs on every exit to close connections, interrupt phantom threads, stop
 * engines and close the listener.
 */
package com.evvovan.oesocketserver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Properties;

public class Main
{
	static int		debugLevel = 0;
	
	/**
	 * Threads are only added, never removed, so shutdown must skip those no longer alive; phantoms
	 * are added by OEngine while it serves requests.
	 */
	static ArrayList	connections = null;
	static ArrayList	phantoms = null;
	static ServerConnectionThread currentConnection;
	static PhantomThread currentPhantom;
	
	static OEngine		mainEngine 		= null;
	static EngineFactory	engineCache 		= null;
	static ServerSocketChannel 	serverChannel	= null;
	
	static LicenseChecker	license = null;

	static boolean runFirstPending = true;

	public Main(){
		// The hook also fires on the early System.exit calls, when later fields are still null;
		// shutdown checks each one for that reason.
		Runtime.getRuntime().addShutdownHook(new Thread(){ public final void run(){Main.shutdown();}});
	}
	
public static void main(String[] args) throws FileNotFoundException{
	String configFileName = null;
	
	Properties props = null;
	
	boolean keepGoing = true;

	new Main();
	// Construction already performs the first license check, before options are read.
	license = new LicenseChecker();
		
	// extract startup params
	for(int i=0; i < args.length; i++){
		// Matching ignores case, so "-L" works; a trailing -l without a value is ignored and the
		// default name is used.
		if(args[i].compareToIgnoreCase("-l") == 0)			// path to config file
		{
			if(i+1 < args.length)
				configFileName = args[++i];
		}
		else if(args[i].compareToIgnoreCase("-d") == 0)		// debug level
		{
			if(i+1 < args.length)
			{
				// For a non-numeric value, i-- undoes the ++i so that token is read as the next
				// option: "-d -l x" gives debug level 1 and still reads "-l x".
				try{ debugLevel = Integer.valueOf(args[++i]); }
				catch(Exception e) 	{ i--; debugLevel = 1; }
			}
			else
				debugLevel = 1;
		}
		else if(args[i].compareToIgnoreCase("-i") == 0)
			if(!license.hasLicenseFile()){ System.out.println("Failed to load license"); System.exit(1); }
	}
	
	// load any config values
	if(configFileName == null)
		configFileName = "eserver.cfg";
	
	license.start();
	
	String licText;
	// Reads the checker's cached state; null exits with status 1.
	if((licText = license.describeLicense()) == null)
	{
		System.out.println("Error loading valid license.\n"); 
		System.exit(1);
	}
	else
		System.out.println("Version: 1.0.0c - " + licText);
	
	// Any failure to open or parse the file exits with -1, so props is set past this block.
	try (FileInputStream config = new FileInputStream(configFileName))
	{
		props = new Properties();
		props.load(config);
	}
	catch(Exception e){
		System.err.println("Failure loading configuration information - " + e.getMessage());
		System.exit(-1);
	}
	
	// Non-numeric values throw NumberFormatException out of main; MaxConnections 0 keeps the
	// bind's default backlog.
	int port 			= Integer.valueOf(props.getProperty("PortNumber", "8088"));
	int listenQueueLen 	= Integer.valueOf(props.getProperty("MaxConnections", "0"));

	try {
		serverChannel = ServerSocketChannel.open();
		InetSocketAddress serverAddr = new InetSocketAddress(port);
		
		if(listenQueueLen > 0)
			serverChannel.socket().bind(serverAddr, listenQueueLen);
		else
			serverChannel.socket().bind(serverAddr);
	} catch (IOException e) {
		System.err.println("Could not listen on port: " + port);
		System.exit(-1);
	}

	mainEngine 			= new OEngine();
	mainEngine.init();
	
	int maxEngines 		= Integer.valueOf(props.getProperty("MaxEngines", "10"));
	int idleTimeout 	= Integer.valueOf(props.getProperty("IdleTimeout", "15"));
	
	// The pool receives the raw properties and debug level.
	engineCache = new EngineFactory(maxEngines, idleTimeout, Main.debugLevel, props);
	
	// Created only after binding and engine init; an earlier exit leaves them null, which shutdown
	// tolerates.
	connections		= new ArrayList();
	phantoms		= new ArrayList();
	
	// execute autostart setting
	String startupCommand = props.getProperty("AutoStart", "");	
	if(startupCommand != null && !startupCommand.equals(""))
	{
		// AutoStart runs on the main thread, so connections are accepted only after it returns.
		ClientSession sess = new ClientSession(engineCache, debugLevel, props, license.getExtra());
		sess.runStartupCommand(startupCommand);
	}
			
	// Listen for connections...
	while(keepGoing)
	{
		try
		{
			SocketChannel channel = serverChannel.accept();
			// The license is re-checked for each accepted connection; on failure the loop ends and
			// the exit below runs shutdown.
			if(license.describeLicense() == null) { keepGoing = false; System.out.println("Error: License has expired"); }
			else
			{
				currentConnection = new ServerConnectionThread(channel, engineCache, props, debugLevel, license.getExtra());
				currentConnection.start();
				
				connections.add(currentConnection);
			}

		} catch (InterruptedIOException e) {
			
		}
		catch(Exception e) { 
			System.err.println("Error: Could not accept connection");
			keepGoing = false;
		}
	}
	
	// terminate all live connections
	System.exit(0);
}

// shutdown
public static void shutdown()
{
	// Ends the checker's refresh loop.
	if(license != null) license.interrupt();
	
	if(debugLevel > 0) System.out.println("About to kill any existing connections");
	// kill existing connection threads
	if(connections != null)
		for(int i=0; i<connections.size(); i++)
		{
			currentConnection = (ServerConnectionThread)connections.get(i);
			if(currentConnection.isAlive()) 
			{
				try {
					// Closing the channel first wakes a thread blocked in channel I/O, which the
					// interrupt alone might not do.
					currentConnection.channel.close();
					currentConnection.interrupt();
				} catch(Exception e) { }
			}
		}
	
	if(debugLevel > 0) System.out.println("About to kill any phantom connections");
	// kill any phantom connections
	if(phantoms != null)
		for(int i=0; i<phantoms.size(); i++)
		{
			currentPhantom = (PhantomThread)phantoms.get(i);
			if(currentPhantom.isAlive())
			{
				try {currentPhantom.interrupt(); } catch(Exception e) { }
			}
		}
	
	// shutdown cached engines
	if(debugLevel > 0) System.out.println("about to stop any cached engines");
	// Order: cached engines first, then the main engine's API, then the listener.
	if(engineCache != null)
		engineCache.shutdown();
	
	// terminate any engine
	if(debugLevel > 0) System.out.println("about to stop our main OEngine");
	if(mainEngine != null)
		mainEngine.terminate();
	
	// shutdown the listener socket
	if(debugLevel > 0) System.out.println("About to close our listener socket");
	if(serverChannel != null)
		try {
			serverChannel.close();
		} catch (IOException e) {
		}
	
	if(debugLevel > 0) System.out.println("All shut down - terminating");
}

}
