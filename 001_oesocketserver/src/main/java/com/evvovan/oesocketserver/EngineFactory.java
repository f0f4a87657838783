package com.evvovan.oesocketserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public final class EngineFactory {

	private List		lAvailable	= null;		//dbengines ready to be used
	private List		lInUse		= null;		//dbengines already in use but available
	private List		lSynchronous= null;		//dbengines in use in a synchronous fashion
	private List		lZombies	= null;		//dbengines waiting for some activity
	int maxEngines;										//How many open connections can we maintain to the database?
	private int idleTimeoutSeconds;						//How many seconds do we keep unused connections around before cleaning up?
	Timer cleanupTimer = null;
	private int debugLevel;
	private Properties properties = null;
	//Constructor:  Create the lists that will contain the references to the opened connections
	public EngineFactory(int maxEngines, int idleTimeoutMinutes, int debugLevel, Properties properties) { 
		
		this.maxEngines = maxEngines;
		this.idleTimeoutSeconds = 60 * idleTimeoutMinutes;
		this.debugLevel = debugLevel;
		lAvailable	= Collections.synchronizedList(new ArrayList());
		lInUse		= Collections.synchronizedList(new ArrayList());
		lSynchronous= Collections.synchronizedList(new ArrayList());
		lZombies	= Collections.synchronizedList(new ArrayList());
		this.properties = properties;

		//Is cleanup enabled?  (Idle Timeout period set to something greater than 0?)
		if (idleTimeoutSeconds > 0) {
			cleanupTimer = new Timer();
			cleanupTimer.scheduleAtFixedRate(new TimerTask() { public final void run() { cleanupIdle(idleTimeoutSeconds); }}, 60L * 1000, 60L * 1000);
		}
		
	}
	
	//Need to shut down the timer any and all engines connected
	public final void shutdown() {

		if (cleanupTimer != null) cleanupTimer.cancel();
        resetEngines("", true);	//Shut everything down
		
	}
	
	//Checkout and return an engine, opening a new one if necessary
	public final synchronized OEngine checkOut(boolean bAlwaysCreate, String serverSetting, String appName, String username, String password, String program, String createFlags, String shutdownFlags, String mode, boolean bCheckZombies, String localArg) {
		
		OEngine engine = null;
		if (debugLevel > 0) System.out.println("in EngineFactory: Checkout, bAlwaysCreate is *" + bAlwaysCreate + "*, bCheckZombies is *" + bCheckZombies + "*");
		
		if (bCheckZombies) {	// this is for a persistent connection

			String key	= appName + "\u0001" + createFlags + "\u0001" + shutdownFlags + "\u0001" + username + "\u0001" + password + "\u0001" + program;
		
			if (debugLevel > 1) {
				System.out.println("looking for zombie engine, key is *" + key + "*");
				System.out.println("have " + lZombies.size() + " zombie engines");
			}
			//Loop and try to get the correct dbengine a user needs from the zombie list
			for (int i = 0; i < lZombies.size(); i++) {
				engine = (OEngine)lZombies.get(i);
				if (debugLevel > 1) System.out.println("looking at engine #" + i + " in lZombies, its key is *" + engine.getShortDescriptor() + "*");
				if (engine.getShortDescriptor().equals(key)) {
					if (debugLevel > 1) System.out.println("found an engine to use in the zombie list");
					lZombies.remove(i);
					lSynchronous.add(engine);
					return engine;
				}
			}
		} else if (!bAlwaysCreate) {
			String key	= appName + "\u0001" + createFlags + "\u0001" + shutdownFlags + "\u0001" + username + "\u0001" + password + "\u0001" + program;
		
			if (debugLevel > 1) {
				System.out.println("looking for available engine, key is *" + key + "*");
				System.out.println("have " + lAvailable.size() + " available engines");
			}
			//Loop and try to get the correct dbengine a user needs from the available list
			boolean proceed = false;
			do {
				if ((lAvailable.size() == 0) && (lInUse.size() >= maxEngines)) {	// wait here if necessary
					try { wait(60*1000); } catch(InterruptedException e )  {};	// wait one minute and try again
				} else proceed = true;
			} while (! proceed);
			
			if ((lAvailable.size() == 0) && (lInUse.size() >= maxEngines)) {	// give up
				System.out.println("Error - cannot create required engine");
				return null;
			} else {
				long maxIdle = -1;
				OEngine lruEngine = null;
				int iIndex = 0;
				for (int i = 0; i < lAvailable.size(); i++) {
					engine = (OEngine)lAvailable.get(i);
					if (debugLevel > 1) System.out.println("looking at engine #" + i + " in lAvailable, its key is *" + engine.getShortDescriptor() + "*");
					
					if (engine.getIdleSeconds() > maxIdle) {
						maxIdle = engine.getIdleSeconds();
						lruEngine = engine;
						iIndex = i;
					}
					if (engine.getShortDescriptor().equals(key)) {
						if (debugLevel > 1) System.out.println("found an engine to use in the available list");
						lAvailable.remove(i);						
						lInUse.add(engine);
						return engine;
					}
				}
				if (lAvailable.size() + lInUse.size() >= maxEngines) {	// too many - remove oldest one
					if (lruEngine != null) {
						lruEngine.closeEngine();
						lAvailable.remove(iIndex);
					}
				}
			}
		}

		if (debugLevel > 0)
			System.out.println("Creating new engine");
		engine = new OEngine(debugLevel);
		engine.setParams(serverSetting, appName, username, password, program, createFlags, shutdownFlags, localArg);
		engine.setMode(mode);
		engine.settings = properties;
		engine.enginePool = this;
		engine.open();
		List l;
		if (! bAlwaysCreate) {
			if (debugLevel > 1) System.out.println("Adding to lInUse");
			l = lInUse;
		} else {
			if (debugLevel > 1) System.out.println("Adding to lSynchronous");
			l = lSynchronous;
		}
		l.add(engine);
		return engine;
		
	}
	
	//Save a previously used engine for reuse later by placing it in the zombie list
	public final synchronized void saveZombie(OEngine engine) {
		if (debugLevel > 0) System.out.println("In OEngineFactory: saveZombie - Putting used engine back in list");
		
		if (debugLevel > 1) System.out.println("Have " + lSynchronous.size() + " entries to check");
		for (int i = 0; i < lSynchronous.size(); i++) {
			if (debugLevel > 1) System.out.println("checking entry #" + i);
			if (lSynchronous.get(i) == engine) {
				if (debugLevel > 1) System.out.println("found the entry in the lSynchronous");
				lSynchronous.remove(i);
				if (debugLevel > 1) System.out.println("adding to lZombies");
				lZombies.add(engine);
				engine.touch();
                notifyAll();
				return;
			}
		}

	}

	//Save a previously used engine for reuse later by placing it in the available list
	public final synchronized void checkIn(OEngine engine) {
		if (debugLevel > 0) System.out.println("In OEngineFactory: checkIn - Putting used engine back in list");
		
		if (debugLevel > 1) System.out.println("Have " + lInUse.size() + " entries to check");
		for (int i = 0; i < lInUse.size(); i++) {
			if (debugLevel > 1) System.out.println("checking entry #" + i);
			if (lInUse.get(i) == engine) {
				if (debugLevel > 1) System.out.println("found the entry in the lInUse");
				lInUse.remove(i);
				if (debugLevel > 1) System.out.println("adding back to lAvailable");
 				lAvailable.add(engine);
				engine.touch();
				notifyAll();
				return;
			}
		}

	}

	//This is for removing a synchronous engine when the associated connection closes abnormally
	public final synchronized void removeEngine(OEngine engine) {
		if (debugLevel > 0) System.out.println("In OEngineFactory: RemoveEngine - removing used engine from lSynchronous");
		
		if (debugLevel > 1) System.out.println("Have " + lSynchronous.size() + " entries to check");
		for (int i = 0; i < lSynchronous.size(); i++) {
			if (debugLevel > 1) System.out.println("checking entry #" + i);
			if (lSynchronous.get(i) == engine) {
				if (debugLevel > 1) System.out.println("found the entry in the lSynchronous");
				lSynchronous.remove(i);
				if (debugLevel > 1) System.out.println("Closing engine");
				engine.closeEngine();
				return;
			}
		}

	}
	
	//Cleanup all engines.  Flag is for whether or not to clear engines that are not part of the primary queue
	public final synchronized void resetEngines(String app, boolean bAllEngines) {
		
		boolean bRequestNotify = false;	//If an engine has been removed, all waiting threads to notify they can attempt to find themselves again
		OEngine engine = null;
		if (debugLevel > 1) System.out.println("In OEngineFactory:ResetEngines for application " + app);
		for (int i = lAvailable.size(); i > 0; i--) {
			engine = (OEngine)lAvailable.get(i - 1);
			if (debugLevel > 2) System.out.println("Checking engine #" + i + " for desired application");
			String sEngineAppId = engine.getFullDescriptor();
			if (app.equals("") || sEngineAppId.startsWith(app)) {
				if (debugLevel > 1) System.out.println("Found an engine to remove");
				engine.closeEngine();
				lAvailable.remove(i - 1);
				bRequestNotify = true;
			}
			
		}

		if (bAllEngines) {

			for (int i = lInUse.size(); i > 0; i--) {
				engine = (OEngine)lInUse.get(i - 1);
				if (debugLevel > 2) System.out.println("Checking INUSE engine #" + i + " for desired application");
				String sEngineAppId = engine.getFullDescriptor();
				if (app.equals("") || sEngineAppId.startsWith(app)) {
					if (debugLevel > 1) System.out.println("Found an engine to remove");
					engine.closeEngine();
					lInUse.remove(i - 1);
					bRequestNotify = true;
				}
				
			}

			for (int i = lSynchronous.size(); i > 0; i--) {
				engine = (OEngine)lSynchronous.get(i - 1);
				if (debugLevel > 2) System.out.println("Checking SYNCHRONOUS engine #" + i + " for desired application");
				String sEngineAppId = engine.getFullDescriptor();
				if (app.equals("") || sEngineAppId.startsWith(app)) {
					if (debugLevel > 1) System.out.println("Found an engine to remove");
					engine.closeEngine();
					lSynchronous.remove(i - 1);
				}
				
			}

			for (int i = lZombies.size(); i > 0; i--) {
				engine = (OEngine)lZombies.get(i - 1);
				if (debugLevel > 2) System.out.println("Checking ZOMBIE engine #" + i + " for desired application");
				String sEngineAppId = engine.getFullDescriptor();
				if (app.equals("") || sEngineAppId.startsWith(app)) {
					if (debugLevel > 1) System.out.println("Found an engine to remove");
					engine.closeEngine();
					lZombies.remove(i - 1);
				}
				
			}
		}

		if (bRequestNotify) notifyAll();

	}
	

	//Put an engine back onto the synchronous list if it is not already there
	public final synchronized void requeueSynchronous(OEngine engine) {
		if (debugLevel > 2) System.out.println("Requeuing synchronous engine (if required)");
		OEngine currentEngine = null;

		for (int i = lSynchronous.size(); i > 0; i--) {
			currentEngine = (OEngine)lSynchronous.get(i - 1);
			if (debugLevel > 2) System.out.println("Checking SYNCHRONOUS engine #" + i + " for existing engine match");
			if (currentEngine == engine) {
				if (debugLevel > 2) System.out.println("Found match in synchronous list - exiting");
				return;
			}
		}
		if (debugLevel > 2) System.out.println("No match found in synchronous queue - requeueing");
		lSynchronous.add(engine);
		
	}

	//Get the all engines as a big string
	public final synchronized String listEngines(String preamble, String engineDelimiter, String fieldDelimiter, OEngine requestEngine) {
		
		String results	= "";
		String marker	= "";
		for (int i = lAvailable.size(); i > 0; i--) {
			OEngine engine = (OEngine)lAvailable.get(i - 1);
			String summary	= engine.getSummary();
			if (requestEngine != null) {
				marker = (engine == requestEngine) ? "*\u0001" : "\u0001";
			}
			results	= results + preamble + marker + summary + "\u0001" + engine.getIdleSeconds() + engineDelimiter;
		}

		for (int i = lInUse.size(); i > 0; i--) {
			OEngine engine = (OEngine)lInUse.get(i - 1);
			String summary	= engine.getSummary();
			if (requestEngine != null) {
				marker = (engine == requestEngine) ? "*\u0001" : "\u0001";
			}
			results	= results + preamble + marker + summary + "\u0001" + "IN USE" + engineDelimiter;
		}

		for (int i = lSynchronous.size(); i > 0; i--) {
			OEngine engine = (OEngine)lSynchronous.get(i - 1);
			String summary	= engine.getSummary();
			if (requestEngine != null) {
				marker = (engine == requestEngine) ? "*\u0001" : "\u0001";
			}
			results	= results + preamble + marker + summary + "\u0001" + ((engine.isOpen()) ? "LOGGED IN" : "LOGGED OFF") + engineDelimiter;
		} 

		for (int i = lZombies.size(); i > 0; i--) {
			OEngine engine = (OEngine)lZombies.get(i - 1);
			String summary	= engine.getSummary();
			if (requestEngine != null) {
				marker = (engine == requestEngine) ? "*\u0001" : "\u0001";
			}
			results	= results + preamble + marker + summary + "\u0001" + "ABANDONED" + engineDelimiter;
		}

		results = results.replaceAll("\u0001",fieldDelimiter);

		return results;
		
	}
	
	public final synchronized void cleanupIdle(int idleTimeout) {
		
		boolean bCleaned = false;	//If an engine has been removed, all waiting threads to notify they can attempt to find themselves again
			if (debugLevel > 1) {
				System.out.println("In OEngineFactory:CleanupTask - Running used engine cleanup");
		}
		for (int i = lAvailable.size(); i > 0; i--) {
			OEngine engine = (OEngine)lAvailable.get(i - 1);
			if (debugLevel > 2) System.out.println("Checking engine #" + i + " for idle time");
			if  (engine.getIdleSeconds() >= idleTimeout) {	// reached timeout, or this is the shutdown call with a timeout of 0
				if (debugLevel > 1) System.out.println("Found an engine to remove");
				engine.closeEngine();
				lAvailable.remove(i - 1);
				bCleaned = true;
			}
			
		}

		if (bCleaned) notifyAll();

	}
	
}
