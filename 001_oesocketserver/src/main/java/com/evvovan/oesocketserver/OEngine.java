package com.evvovan.oesocketserver;

import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class OEngine {

	static {
		System.loadLibrary("revjapi");
	}
	
	private static List 	freeIds = null;
	
	private boolean 	initialized;

	private String 		queueName;
	private String 		serverName;
	private int 		engineHandle;
	private int 		queueHandle;
	private int 		engineNumber;
	private static int	nextEngineNumber = 0;
	private String		programName = null;
	
	private int status;
	private int requestHandle;
	public int mode = 0x30;
	private int debugLevel = 0;

	private String serverSetting;
	private String appName;
	private String username;
	private String password;
	private String createFlags;
	private String shutdownFlags;
	
	private long lastUsedTime = -1;
	
	public	boolean	interrupted = false;	
	public	boolean asyncMode = false;
	private String localArg = "";
	
	public Properties settings = null;
	public EngineFactory enginePool = null;
	
	public String lastResult = null;

	public native int RevInitializeApi();
	public native int RevTerminateApi();
	public native int RevGetApiError();
	public native int RevStartLocalEngine(String path, String licensePath);
	public native int RevShutdownLocalEngine(byte forceful);
	
	public native int RevOpenQ(String servername, String queueName, String appName, int msgMode);
	public native int RevCloseQ(int qHandle);
	
	public native int RevCreateEngine(String serverName, String appName, int openMode, int shutdownMode);
	public native int RevCloseEngine(int engineHandle);
	
	public native int RevCreateQueue(int engineHandle, String queueName, String appName, String uName, String pwd);
	public native int RevCloseQueue(int queueHandle);

	public native int RevGetEngine(int msgHandle, int msg_no);
	public native int RevGetSizeOfQNames();
	public native int RevGetQNames(String names, char delimiter);
	public native int RevGetSizeOfQStatus(int h);
	
	public native int RevSetScript(String script);
	public native int RevSetScriptArg(int requestHandle, String argValue, int number);
	public native int RevSendScript(int requestHandle, int funcType);
	
	public native int RevSendImm(int requestHandle, String text, int msgSize, int msgMode, String servername);
	public native int RevSend(int queueHandle, String text, int rsvp, int msgMode, int text_len);
	public native int RevSendArg(int requestHandle, int arg_no, String text);
	public native int RevEndSend(int requestHandle);
	
	public native int RevPoll(int requestHandle);
	public native int RevWait(int requestHandle);
	public native int RevEndRequest(int requestHandle);
	
	public native int RevGetSizeOfRow(int requestHandle);
	public native int RevGetValueOfRow(int requestHandle, String text);
	public native int RevGetNumberOfColumns(int requestHandle);
	public native int RevGetDataTypeOfColumn(int requestHandle, int column);
	public native long RevGetSizeOfColumn(int requestHandle, int column);
	public native String RevGetValueOfColumn(int requestHandle, int column, long size);
	public native long RevGetSizeOfStatusText(int requestHandle);
	public native String RevGetStatusText(int requestHandle, char delimiter, long text_len);
	public native int RevRespond(int requestHandle, String text);
	
	public OEngine()
	{
		if(freeIds == null)
			freeIds = java.util.Collections.synchronizedList(new java.util.LinkedList());
	}
	
	public OEngine(int debugLevel){
		this();
		this.debugLevel = debugLevel;
	}
	
	public final void init(){
		RevInitializeApi();
		initialized = true;
	}
	
	public final void terminate(){
		if(initialized)
			RevTerminateApi();
		
		initialized = false;
	}
	
	public final void setMode(String modeCode)
	{
		mode = 0x00;
		
		if(modeCode == null || modeCode.equals(""))
			mode = -1;
		else if(modeCode.charAt(0) == '1')
			mode = 1;
		else if(modeCode.charAt(0) == '2')
			mode = 2;
		else if(modeCode.charAt(0) == '3')
			mode = 3;
	}
	
	public final void setParams(String serverSetting, String appName, String username, String password, String program, String createFlags, String shutdownFlags, String localArg)
	{
		this.serverSetting 	= serverSetting;
		this.appName 		= appName;
		this.username 		= username;
		this.password 		= password;
		this.programName	= program;
		this.createFlags	= createFlags;
		this.shutdownFlags	= shutdownFlags;
		this.localArg		= localArg;
	}
	
	public final void open(){
		int openMode;
		int shutdownMode;
		
		try {
			openMode = Integer.parseInt(createFlags);
			shutdownMode = Integer.parseInt(shutdownFlags);
		} catch(Exception e){
			openMode = 65;
			shutdownMode = 1;
		}
		if(openMode != 1 && openMode != 64 && openMode != 65)
			openMode = 2;
		
		if(shutdownMode == 0)
			shutdownMode = 2;
		else
			shutdownMode = 1;
		
		try {
			if(freeIds != null && freeIds.size() > 0)
			{
				engineNumber = ((Integer)freeIds.get(0)).intValue();
				freeIds.remove(0);
			}
			else
			{
				nextEngineNumber += 1;
				engineNumber = nextEngineNumber;
			}
			
			if (this.serverSetting.compareTo("") == 0)
				serverName = "\\\\.\\L" + engineNumber;
			else
				serverName = serverSetting;
			
			queueName = "Q" + engineNumber;
			
			if(debugLevel > 1) System.out.println("about to create engine, servername: *" + serverName + "*, appName: *" + appName + "*, createFlags: *" + openMode + "*, shutdownFlags: *" + shutdownMode + "*");
			engineHandle = RevCreateEngine(serverName, appName, openMode, shutdownMode);
			if(engineHandle <= 0) {
				if(debugLevel > 1) System.out.println("Engine creation FAILED, code *" + engineHandle + "*");
				return;
			}
			
			if(debugLevel > 1) System.out.println("about to create queue, queuename: *" + queueName + "*, appName: *" + appName + "*, username: *" + username + "*, password: *(hidden)*");
			queueHandle = RevCreateQueue(engineHandle, queueName, appName, username, password);
			
			if(queueHandle <= 0){
				closeEngine();
				return;
			}
		} catch(Exception e){
		}
	}
	
	public final boolean isOpen(){
		if(engineHandle > 0 && queueHandle > 0)
			return true;
		else
			return false;
	}
	
	public final String getFullDescriptor()
	{
		return appName + DELIM +
		serverName + DELIM +
		queueName + DELIM +
		createFlags + DELIM +
		shutdownFlags + DELIM +
		username + DELIM +
		password + DELIM +
		programName;
	}
	
	public final String getShortDescriptor()
	{
		return 		appName + DELIM +
					createFlags + DELIM +
					shutdownFlags + DELIM +
					username + DELIM +
					password + DELIM +
					programName;
	}
	
	public final String getSummary()
	{
		return serverName + DELIM +
		queueName + DELIM +
		appName + DELIM +
		createFlags + DELIM +
		shutdownFlags + DELIM +
		username + DELIM +
		programName;
	}
	
	
	public final String runRequest(String[] request)
	{
		String buffer = null;

		requestHandle = 0;
		status = 0;
			
		if(engineHandle > 0 && queueHandle > 0 && request.length > 1)
		{
			String requestArgs = "";
			
			for(int i=1; i < request.length; i++)
			{
				if(mode == -1)
					requestArgs += request[i].replace("'", "&qt") + DELIM;
				else
				{
					requestArgs += "'" + request[i].replace("'", "&qt") + "'";
					if(i != request.length-1)
						requestArgs += ",";
				}
			}
			if(mode == -1)
				requestArgs = "'" + requestArgs + "'";
			
			String sendcmd = "RUN " + programName + " " + requestArgs;
			
			try
			{
				requestHandle = RevSend(queueHandle, sendcmd, 0x43544F, 0, 0);
				if(requestHandle != -1)
				{
					RevEndSend(requestHandle);
					buffer = readResponse();
				}
			} catch(Exception e){
				buffer = " RunRequest Failed ..." + e.getMessage();
				endRequest();
				closeEngine();
			}
		} 
		
		return buffer;
	}
	
	public final boolean hasResult()
	{
		if(requestHandle > 0)
			return true;
		else
			return false;
	}
	
	public final String readResponse()
	{
		boolean incomplete = true;
		String buffer = "";
		int rows = 0;
		long msgSize = 0;
		String thisColumn;
		int numberOfColumns;
		int delay = 1;
		int sleeps = 0;
		int idles = 0;
		
		String result = "";
		
		if(requestHandle > 0)
		{
			while(incomplete)
			{
				if(interrupted)
				{
					endRequest();
					status = CAPI_ERROR_COMPLETE;
					buffer = "Program interrupted";
					incomplete = false;
					interrupted = false;
				}
				else
				{
					if(mode == 1 || asyncMode)
						status = RevPoll(requestHandle);
					else
						status = RevWait(requestHandle);
					
					switch (status) 
					{
					
					default:
						buffer += "Unknown RevCapi Status "+status;
						incomplete = false;
						break;
	
					case CAPI_ERROR_DATA:
						msgSize = RevGetSizeOfStatusText(requestHandle);
						if (msgSize > 0)
						{
							String status_text = RevGetStatusText(requestHandle, '\u00fe', msgSize);
							buffer += status_text;
						}
						if(buffer.length() > 0 && buffer.charAt(buffer.length()-1) == '\u00fe')
							buffer = buffer.substring(0, buffer.length()-1);
						if(mode == 1 || asyncMode)
							incomplete = false;
						break;
						
					case CAPI_ENGINE:
						msgSize = RevGetSizeOfStatusText(requestHandle);
						if (msgSize > 0)
						{
							String status_text = RevGetStatusText(requestHandle, '\u00fe', msgSize);
							buffer += status_text;
						}
						if(mode == 1 || mode == 3 || asyncMode)
						{
							if(buffer.length() > 0 && buffer.charAt(0) == 0x06)
							{
								if(debugLevel > 0) System.out.println("received local command request");
								String out = "";
								switch(buffer.charAt(1))
								{
								case '1': out = localArg; break;
								case '2': out = enginePool.listEngines("", "\u00fd", "\u00fc", this); break;
								case '3':
									{
										String[] phantomRequest = new String[3];
										String fields[] = buffer.split(DELIM);
										phantomRequest[0] = "-4"; phantomRequest[1] = fields[1]; phantomRequest[2] = fields[2];
										PhantomThread phantom = new PhantomThread(enginePool, settings, debugLevel, phantomRequest, localArg);
										phantom.start();
										Main.phantoms.add(phantom);
										out = "Phantom started";
									}
									break;
								case '4': out = "1.0.0c " + serverName; break;
								case '5':
									{
										out = "";
										PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
										for(int i=0; i<printServices.length; i++)
										{
											out += printServices[i].getName() + "\u00fd";
										}
									}
								default: break;
								}
								buffer = "";
								respond(out);
								continue;
							}
							else
							{
								if(mode == 3)
									buffer = "Invalid request for input during phantom processing";
								incomplete = false;
							}
						}
						else
						{
							respond("");
						}
						break;
						
					case CAPI_PROCESSING:
						if(debugLevel > 3) System.out.println("received PROCESSING message from revpoll");
						idles++;
						if(idles > 10 && (mode == 1 || asyncMode))
						{
							idles = 0;
							sleeps++;
							if(sleeps > 50)
							{
								buffer = "";
								incomplete = false;
							}
							else
							{
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									
								}
							}
						}
						break;
	
					case CAPI_UNPROCESSED:
						if(debugLevel > 3) System.out.println("received UNPROCESSED message from revpoll");
						break;
	
					case CAPI_DATA:
						rows += 1;
						
						if (rows > 1)
							buffer += "\r\n";
						
						numberOfColumns = RevGetNumberOfColumns(requestHandle);
						
						
						for (int columns = 1; columns <= numberOfColumns; columns++) {
							if(columns > 1)
								buffer += '\u00fe';
							
							msgSize = RevGetSizeOfColumn(requestHandle, columns);
							
							if (msgSize > 0)
							{
								thisColumn = RevGetValueOfColumn(requestHandle, columns, msgSize);
								buffer += thisColumn;
							}
							
						}
						if(buffer.length() > 0 && buffer.charAt(buffer.length()-1) == '\u00fe')
							buffer = buffer.substring(0, buffer.length()-1);
						if(mode == 1 || asyncMode)
							incomplete = false;
						break;
	
					case CAPI_COMPLETE:
					case CAPI_ERROR_COMPLETE:
						msgSize = RevGetSizeOfStatusText(requestHandle);
						if (msgSize > 0)
						{
							String status_text = RevGetStatusText(requestHandle, '\u00fe', msgSize);
							buffer += status_text;
							
						}
						incomplete = false;
						break;
					}
				}
			}
			
			result = buffer;
		}
		else
			result = null;
		
		lastResult = encodeResult(escapeDelimiters(result, true));
		
		if(status == CAPI_ERROR_COMPLETE || status == CAPI_COMPLETE)
			endRequest();
		
		return lastResult;
	}
	
	public final String encodeResult(String rawResult)
	{
		int statusByte = 0;
		
		switch(status)
		{
			case CAPI_ENGINE:
				statusByte = 3;
				break;				
			case CAPI_COMPLETE:
				statusByte = 0;
				break;				
			case CAPI_ERROR_COMPLETE:
				statusByte = 4;
				break;				
			case CAPI_ERROR_DATA:
				statusByte = 2;
				break;
			case CAPI_DATA:
				statusByte = 1;
				break;
			case CAPI_PROCESSING:
				statusByte = 5;
				break;
			default:
				statusByte = 4;
				break;
		}
		
		String out = rawResult;
		out += DELIM;
		
		if(mode == 1 || mode == 3 || asyncMode)
			out = statusByte + DELIM + out;
		
		return out;
	}
	
	public final int respond(String response)
	{
		return RevRespond(requestHandle, escapeDelimiters(response, false));
	}
	
	private static String escapeDelimiters(String subject, boolean processingOut)
	{
		String[] regex = new String[3];
		String[] replace = new String[3];
		
		if(processingOut)
		{
			regex[0] = INTERNAL_SIGIL; replace[0] = ESC_INTERNAL_SIGIL;
			regex[1] = DELIM; replace[1] = ESC_DELIM;
			regex[2] = DELIMITER; replace[2] = ESC_DELIMITER;
		}
		else
		{
			regex[0] = ESC_DELIMITER; replace[0] = DELIMITER;
			regex[1] = ESC_DELIM; replace[1] = DELIM;
			regex[2] = ESC_INTERNAL_SIGIL; replace[2] = INTERNAL_SIGIL;
		}
		
		for(int i=0; i < 3; i++)
			subject = subject.replaceAll(regex[i], replace[i]);
		
		return subject;
	}
	
	public final int endRequest()
	{
		int code = 0;
		
		if(requestHandle > 0)
		{
			code = RevEndRequest(requestHandle);
			requestHandle = 0;
		}
		
		status = 0;
		asyncMode = false;
		
		return code;
	}
	
	public final void closeEngine(){
		if(requestHandle > 0)
			endRequest();
		if(queueHandle > 0)
		{
			RevCloseQueue(queueHandle);
			queueHandle = 0;
		}
		if(engineHandle > 0)
		{
			RevCloseEngine(engineHandle);
			engineHandle = 0;
		}
		
		// re-circulate unique id
		Integer numId = Integer.valueOf(engineNumber);
		
		ListIterator iterator = freeIds.listIterator();
		while (iterator.hasNext())
		{
			Integer nextNum = (Integer)iterator.next();
			if(numId.compareTo(nextNum) <=0)
			{
				iterator.previous();
				break;
			}
		}
		iterator.add(numId);
	}
	
	public final void touch()
	{
		lastUsedTime = System.currentTimeMillis();
	}
	
	public final long getIdleSeconds()
	{
		if(lastUsedTime == -1)
			return 0;
		else
			return (System.currentTimeMillis() - lastUsedTime) / 1000;
	}
	
	static final int CAPI_UNPROCESSED			= 0;
	static final int CAPI_PROCESSING			= 1;
	static final int CAPI_DATA					= 2;
	static final int CAPI_COMPLETE				= 3;
	static final int CAPI_ERROR_COMPLETE		= 4;
	static final int CAPI_ERROR_DATA			= 5;
	static final int CAPI_ENGINE				= 10;
	
	static final String DELIMITER = "\u00fe";
	static final String DELIM = "\u0001";
	
	static final String INTERNAL_SIGIL = "\u0019";
	static final String ESC_INTERNAL_SIGIL = INTERNAL_SIGIL + "1";
	static final String ESC_DELIM = INTERNAL_SIGIL + "2";
	static final String ESC_DELIMITER = INTERNAL_SIGIL + "3";
}
