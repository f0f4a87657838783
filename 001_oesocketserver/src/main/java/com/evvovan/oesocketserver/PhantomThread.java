package com.evvovan.oesocketserver;

import java.util.Properties;

public final class PhantomThread extends Thread {

	private Properties	properties			= null;
	private int			logLevel 			= 0;
	private EngineFactory enginePool;						//The pool of already opened connections back to the database
	private String[] commands = null;
	private boolean		bdone	= false;
	private String localArg = null;

	public PhantomThread(EngineFactory enginePool, Properties properties, int logLevel, String[] commands, String localArg) {
		super("OEPhantomThread");
		this.properties	= properties;			//Save the System properties from the parent
		this.logLevel = logLevel;
		this.enginePool	= enginePool;
		this.commands	= commands;
		this.localArg	= localArg;

	}

	public final void run() {
		String[]		commandLine	= null;
		String response = "";

		ClientSession client = new ClientSession(enginePool,logLevel,properties,localArg);

		int i = 1;
		if (logLevel > 3) System.out.println("bdone is *" + bdone	+ "*, commands.length is *" + commands.length + "*");
		try {
			while (! bdone) {
				if (i < commands.length) {
					commandLine = commands[i].split("\u0002");
					if (logLevel > 2) System.out.println("in Phantom, about to process *" + commands[i] + "*");
					response = client.execute(commandLine);
					if (logLevel > 2) System.out.println("outputLine is *" + response + "*");
					i++;
				} else {
					bdone = true;
					if (logLevel > 2) System.out.println("in Phantom, all done with commands");
				}
			}
		} catch (Exception e) {
		}

		client.logOff(true);

	}

}
