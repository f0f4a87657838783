package com.evvovan.oesocketserver;

import java.util.Properties;

// this class represents a client session
public final class ClientSession
{
    private OEngine engine = null;
    private int state;  // 0 = no engine (initial state)
                        // 1 = engine with no request running
                        // 2 = engine with request running
    private int debugLevel = 0;
    private EngineFactory engineManager;
    private String controlPassword = null;
    private boolean jd3Mode = false;
    private Properties properties = null;
    private String localArg = null;

// the following save the last settings from the client.
    private static final String [] settingNames = {"",
                                       "UserName",
                                       "Password",
                                       "Application",
                                       "Mode",
                                       "Server",
                                       "Procedure",
                                       "StartupFlags",
                                       "ShutdownFlags"};
    private static final String [] settingDefaults = {"",
                                      "",
                                      "",
                                      "",
                                      "0",
                                      "",
                                      "",
                                      "65",
                                      "1"};
    private String [] emptySettings = {"","","","","","","","",""};

    private String [] settings = new String[9];


    /**
     * create a new client session
     */
    public ClientSession(EngineFactory engineManager,
                         int debugLevel,
                         Properties properties,
                         String localArg)
    {
        state = 0;
        for(int i=0;i<emptySettings.length;i++)
        {   emptySettings[i] = "";
        }

        this.properties = properties;
        this.engineManager = engineManager;
        this.debugLevel = debugLevel;
        controlPassword=properties.getProperty("ControlPassword");
        
        this.localArg = localArg;
        
        // execute RunFirst if it's set
        // the global flag is cleared here, so this block only ever happens *once*
        if (Main.runFirstPending)
        {   Main.runFirstPending = false;
            String runFirst = properties.getProperty("RunFirst","");
            if (runFirst != null && runFirst.equals("") == false)
            {
                runStartupCommand(runFirst);
            }
        }
    }

    /**
     * action requests
     */
    public final String execute (String[] request)
    {
        String response = "";
        int requestType = Integer.parseInt(request[0]);
        int oldRequestType = -1;
        String response2 = "";

        char newState = '0';

        if (debugLevel > 0)
        {   System.out.println("In state *"+state+"*, asked to execute command *"+requestType+"*, *"+request.length+"* parameters");

        }



    // access to control commands is only permitted if the password matches



        switch (requestType)
        {   case -4:    // start a phantom thread
                        if (request.length == 1 || !request[1].equals(controlPassword))
                        {   response = response + "Access denied";
                            break;
                        }
                        request[1] = request[0];    // the phantom's commands follow the password
                        PhantomThread phantom = new PhantomThread(engineManager,
                                                      properties,
                                                      debugLevel,
                                                      java.util.Arrays.copyOfRange(request, 1, request.length),
                                                      localArg);
                        phantom.start();
                        Main.phantoms.add(phantom);
                        response = response + "Phantom started";
                break;
            case -3:    // shut down all engines
                        if (request.length == 1 || !request[1].equals(controlPassword))
                        {   response = response + "Access denied";
                        }
                        else
                        {   for(int i=2;i<request.length;i++)
                            {   response2 = response2 + request[i];
                            }
                            engineManager.resetEngines(response2,true);
                            response = response + "All Engines shut down";
                        }
                break;
            case -2:    // shut down all idle engines
                        if (request.length == 1 || !request[1].equals(controlPassword))
                        {   response = response + "Access denied";
                        }
                        else
                        {   for(int i=2;i<request.length;i++)
                            {   response2 = response2 + request[i];
                            }
                            engineManager.resetEngines(response2,false);
                            response = response + "Idle Engines shut down";
                        }
                break;
            case -1:    // list engines - if the 2nd parameter is given, the list is passed on as a call
                        if (request.length > 1 && !request[1].equals(""))
                        {   requestType = 3;    // a call
                            request = new String[2];
                            request[0] = "3";
                            request[1] = "RCHAR_LISTU 1,";
                        }

                            response2 = engineManager.listEngines("", "\u00fd", "\u00fc", engine);
                            if (requestType == 3)
                            {   request[1] = request[1] + response2 + "(.";
                            }
                            else if (response2 != null && response2.equals("") == false)
                            {   response = response + response2;
                            }
                        response2 = "";
                break;


        }


//////// Main state machine starts here ////////
        String forcedServerName = null;

        if (state == 1 && requestType == 1)
        {   // must first logoff
            // save server name
            engine = acquireEngine();
            String [] summary = engine.getSummary().split("\u0001");
            forcedServerName = summary[0];
            logOff(false);
            state = 0;
        }

        if (requestType >= 0)
        {   if (state != 0)
            {   engine = acquireEngine();   // get an engine in order to execute some command against it
                if (engine == null)
                {   // engine limit reached?
                    state = 0;
                    requestType = -1;
                }
            }

            switch (state)
            {   case 0: // logged out
                            {   boolean success;
                                if (debugLevel > 0){System.out.println("in LOGGEDOUT state");}
                                switch (requestType)
                                {   case 1: // login
                                            String failMessage = "Login failed";
                                            // overwrite any setting which is null with what came from the client
                                            loadSettings(request);

                                            if (forcedServerName != null)
                                            {   settings[5] = forcedServerName;
                                            }


                                            // create or grab an engine, and open it if necessary
                                            if (debugLevel > 0)
                                            {   System.out.println("Connecting to engine, servername is *"+settings[5]+"*, application is *"+settings[3]+"*, user is *"+settings[1]+"*, procedure is *"+settings[6]+"*");
                                            }
                                            engine = acquireEngine();
                                            if (engine == null)
                                            {   success = false;
                                                failMessage = "Login failed - Could not create or access OEngine";
                                            }
                                            else
                                            {   if (debugLevel > 1)
                                                {   System.out.println("EngineStarted is *"+engine.isOpen()+"*");
                                                }

                                                // if not logged in (ie. this is a new engine) log in
                                                if (engine.isOpen() == false)
                                                {   engine.open();
                                                    response = null;
                                                }
                                                else
                                                {   // return saved page banner
                                                    response = engine.lastResult;
                                                }
                                                try
                                                {   success = engine.isOpen();
                                                }
                                                catch (Exception e)
                                                { success = false;}
                                            }
                                            
                                            if (success)
                                            {   if (response != null && response.equals("") == false && engine.mode == 1)
                                                {   // already logged in - keep the saved banner
                                                    if (engine.hasResult())
                                                    {   state = 2;       // running
                                                    }
                                                    else
                                                    {   state = 1;       // idle
                                                    }
                                                }
                                                else
                                                {   state = 1;       // idle
                                                    response = engine.getSummary();
                                                }
                                            }
                                            else
                                            {   newState = '1';
                                                response = failMessage;
                                            }
                                    break;
                                    default:
                                            success = false;
                                            newState = '1';
                                            response = "";
                                    break;
                                }

                            // only a parallel engine that logged in goes on into the logged-in handling
                            if (success == false || engine.mode != -1)
                            {   break;
                            }
                        }

            case 1: // logged in but idle
                        if (debugLevel > 0)
                        {   System.out.println("in LOGGEDIN state");
                        }

                        if (engine.mode == -1)
                        {   // save original function type
                            oldRequestType = requestType;
                            // if NOT using JD3 mode, use call mode
                            if (engine.asyncMode == false)
                            {   requestType = 4;    // call async
                                jd3Mode = false;

                                // but if it's JD3 mode, set that in the engine, and pass the call type on
                                if (oldRequestType == 400)
                                {   jd3Mode = true;
                                    engine.asyncMode = jd3Mode;
                                    oldRequestType = 4;
                                }
                                // & put original call type on front of command and substitute new call type
                                if (request.length < 2)
                                {   String [] request2 = new String[2];
                                    request2[0] = request[0];
                                    request2[1] = oldRequestType + "";
                                    request = request2;
                                }
                                else
                                {   request[1] = oldRequestType+"" + request[1];
                                }
                            }

                            if (debugLevel >= 1)
                            {   System.out.println("JD3 mode: original call is *"+oldRequestType+"*, new call is *"+requestType+"*");
                            }
                        }
                        switch (requestType)
                        {   case 1: // login: logout; go to logged-out state
                                    if (debugLevel > 0)
                                    {   System.out.println("doing LOGIN");
                                    }

                                    logOff(false);

                                    state = 0;
                                    response = "" ;
                                break;
                            case 2: // logout; go to logged-out state
                                    if (debugLevel > 0)
                                    {   System.out.println("doing LOGOFF");
                                    }
                                    logOff(false);
                                    state = 0;
                                    // no response - logged off
                            case 18: // get next message
                                        // return "not running"
                                    response = "";
                                break;
                            case 3: // call asynchronously
                            case 4: // call
                                    if (debugLevel > 0)
                                    {   System.out.println("doing CALL");
                                    }

                                    if (engine.isOpen())
                                    {   response = engine.runRequest(request);
                                        if (engine.hasResult())
                                        {   state = 2;       // running
                                        }
                                        else
                                        {   state = 1;       // idle
                                        }

                                        // a logoff passed on in call mode goes on to the logged-out state below
                                        if (engine.mode != -1 || engine.asyncMode || oldRequestType != 2)
                                        {   break;
                                        }
                                    }

                                    // the engine failed to start, or it was logged off in call mode
                                    if (debugLevel > 0)
                                    {   System.out.println("Engine not started - forcing logoff state");
                                    }

                                    state = 0;
                                    newState = '1';
                                    response = "";
                                break;
                        }
                    break;
            case 2: // logged in and running

                        if (debugLevel > 0)
                        {   System.out.println("in RUNNING state");
                        }
                        switch (requestType)
                        {   case 100:   // interrupt
                                        engine.interrupted = true;

                                        response = engine.readResponse();

                                        if (engine.hasResult())
                                        {   state = 2;       // running
                                        }
                                        else
                                        {   state = 1;
                                        }
                                break;
                            case 18:    // get response
                                        response = engine.readResponse();
                                        if (engine.hasResult())
                                        {   state = 2;   // running
                                        }
                                        else
                                        {   state = 1;   // idle
                                            if (response == null || response.equals(""))
                                            {   response = "";
                                            }
                                        }
                                break;
                            case 19:    // respond
                                        if (request.length > 1)
                                        {   engine.respond(request[1]);
                                        }
                                        else
                                        {   engine.respond("");
                                        }

                                        response = engine.readResponse();
                                        if (engine.hasResult())
                                        {   state = 2;   // running
                                        }
                                        else
                                        {   state = 1;   // idle
                                        }
                                break;
                        }
                break;
            default:
                        newState = '1';
                        response = "";
                break;
            }

            if (engine == null || engine.mode != -1 || engine.asyncMode)
            {   response = newState + "\u0001" + response;     // put the state character on the front
            }
        }

        if (debugLevel > 2)
        {   System.out.println("Returning: *"+response+"*");
        }

        disposeEngine();

        return response;
    }


    /**
     * Create or retrieve an engine and return it
     *
     * if the engine is tied to this client session then - reuse it and return it
     * otherwise check one out of the engine manager.
     * @return OEngine OEngine is the new or retrieved engine
     */

    private OEngine acquireEngine()
    {   if (settings[4].equals("2") == false && engine != null)
        {   // this is the existing engine.
            engine.setParams(settings[5],
                             settings[3],
                         settings[1],
                             settings[2],
                             settings[6],
                             settings[7],
                             settings[8],
                             localArg);
            engine.setMode(settings[4]);

            engineManager.requeueSynchronous(engine);

            return engine;
        }
        else
        {   // try sending the keepalive param, default off:
            boolean keepalive = false;
            if (settings[4].equals("1") && properties.getProperty("KeepAlive", "0").equals("1"))
            {   keepalive = true;
            }
            return engineManager.checkOut(settings[4].equals("2") == false,
                                          settings[5],
                                          settings[3],
                                          settings[1],
                                          settings[2],
                                          settings[6],
                                          settings[7],
                                          settings[8],
                                          settings[4],
                                          keepalive, localArg);
        }
    }

    /**
     * Stash an engine, ready to be retrieved by another client
     */
    final void releaseEngine()
    {
        if (engine != null)
        {   engineManager.saveZombie(engine);
        }

    }

   /**
     * put an engine back into the pool
     */
    private void disposeEngine()
    {   if (engine != null)
        {   if (settings[4].equals("2"))
            {   engineManager.checkIn(engine);
                engine = null;
            }
        }
    }


    /**
     * Remove an engine from the worker list, and optionally null it.
     */
    final void logOff(boolean nullIt)
    {
        if (engine != null && engine.mode != 2)
        {   engineManager.removeEngine(engine);
            if (nullIt)
            {   engine = null;
            }
        }
    }


    private void loadSettings(String [] request)
    {   // overwrite any null settings with what came from the client
        // or what came from the config
        String configModeValue = null;

        if (request.length > 4)
        {   configModeValue = request[4];
        }
        else
        {   configModeValue = properties.getProperty("Mode","0");
        }

        if (debugLevel > 0)
        {   System.out.println("In SetProperties, mode is *"+configModeValue+"*");
        }

        for(int i=1;i<emptySettings.length;i++)
        {   settings[i] = null;

            if (request.length > i)
            {   settings[i] = request[i];
            }

            if (settings[i] == null || settings[i].equals(""))
            {   settings[i] = properties.getProperty(settingNames[i]+"_"+configModeValue);
            }

            if (settings[i] == null || settings[i].equals(""))
            {   settings[i] = properties.getProperty(settingNames[i],settingDefaults[i]);
            }

            if (debugLevel > 0)
            {   System.out.println("thisSetting["+i+"] is now *"+settings[i]+"*");
            }
        }
    }

    public final boolean isActive()
    {
        if (state == 1 || state == 0)
        {   return false;
        }
        else
        {   return true;
        }
    }

    public final void runStartupCommand(String startupString)
    {
        String [] request = new String[3];
        String [] startupParams = startupString.split(",");

        request[0] = "-4";
        request[1] = "1\u0002" + startupParams[2] + "\u0002" + startupParams[3] + "\u0002" + startupParams[1] + "\u0002" + "3" + "\u0002" + startupParams[0] + "\u0002" + "\u0002" + "\u0002";
        request[2] = "";

        PhantomThread t = new PhantomThread(engineManager,
                                              properties,
                                              debugLevel,
                                              request,
                                              localArg);
        t.setDaemon(true);  // can't have hanging java processes.
        t.start();


        Main.phantoms.add(t);
    }
}
