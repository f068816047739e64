/*
 * Servlet that exposes the queue operations put, get, ack and recover over HTTP. GET and POST
 * requests both go through handle. It checks the operation and its required parameter, then the
 * format, then authenticates the user, and finally dispatches to one handler per operation. Each
 * handler calls the InternalAMQAccesser created in init. Failures are reported with sendError
 * using negative codes: -601 to -607 for invalid requests and -701 to -704 for failed operations.
 * Pending transactions live inside that single accesser, so a message fetched without autoAck can
 * only be acked or recovered through the same servlet instance.
 */
package com.fensalor.mq.adapter.http;

import com.fensalor.logging.Logger;
import com.fensalor.mq.accesser.AMQAccesser;
import com.fensalor.mq.accesser.internal.InternalAMQAccesser;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.redirect.MessageRedirect;
import com.fensalor.mq.security.SecurityChecker;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.DestinationUtils;
import com.fensalor.mq.util.StringUtils;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HttpAccesser extends HttpServlet{
    //-----------Constants------------------//
    private static final byte[] EMPTY_BYTES = new byte[0];
    
	private static final String ENCODING = "utf-8";
	
	/**
	 * One name serves as both the response header carrying a message uid and the query parameter
	 * for ack and recover, so clients can send back the header value unchanged.
	 */
	private static final String HEADER_MSGI_ID = "msgId";
    //-----------Constants------------------//
	
	private static final long serialVersionUID = -840325404111402105L;
	
	/**
	 * Successful operations answer with plain HTTP 200.
	 */
	private static final int OP_SCUESS = HttpServletResponse.SC_OK;
	
    private static final int ILLEGAL_EMPTY_DEST = -601;
    
    private static final int ILLEGAL_EMPTY_OPT = -602;
    
    private static final int ILLEGAL_UNSUPPORTED_OPT = -603;
    
    private static final int ILLEGAL_NO_MSG_ID = -604;
    
    private static final int ILLEGAL_AUTH_FAILED = -605;  
    
    private static final int ILLEGAL_DEST_NOT_EXIST = -606;  
    
    private static final int ILLEGAL_FORAMT = -607;  
    
    private static final int ERROR_PUT = -701;
    
    private static final int ERROR_GET = -702;
    
    private static final int ERROR_ACK = -703;
    
    private static final int ERROR_RECOVER = -704;    
    
	private static final String QUERY_DEST = "dest";
	
	private static final String QUERY_OPT = "opt";
	
	private static final String QUERY_USER = "user";
	
	private static final String QUERY_PASSWD = "pwd";
	
	private static final String QUERY_MSG_ID = HEADER_MSGI_ID;
	
	private static final String QUERY_MSG = "msg";
	
	private static final String QUERY_PRIORITY = "priority";
	
	private static final String QUERY_PERSISTENT = "persistent";
	
	private static final String QUERY_EXP = "exp";
	
	private static final String QUERY_WAIT = "wait";
	
	private static final String QUERY_AUTO_ACK = "autoAck";

	private static final String QUERY_CHARSET = "charset";
	
	private static final String QUERY_FORMAT = "format";
	
	/**
	 * Text format: the msg parameter is put as a string message.
	 */
	private static final String FORMAT_TEXT = "text";
	/**
	 * Byte format: the msg parameter is put as its utf-8 bytes.
	 */
	private static final String FORMAT_BYTE = "byte";
	
	private static final String OPT_PUT = "put";
	
	private static final String OPT_GET = "get";
	
	private static final String OPT_ACK = "ack";
	
	private static final String OPT_RECOVER = "recover";
	
	/**
	 * isIllegalOpt uses these two groups to decide whether dest or msgId is required.
	 */
	private static final String[] OPTS_MSGID_NO = {OPT_PUT, OPT_GET};
	
	private static final String[] OPTS_MSGID_YES = {OPT_ACK, OPT_RECOVER};
	
	//---------------------Defaults----------------------------//
	private static final int DEF_PRIORITY = 4;
	
	private static final boolean DEF_PERSISTENT = true;
	
	private static final int DEF_EXP = 0;
	
	/**
	 * A wait of 0 makes the get loop try once and return an empty reply if no message is
	 * available.
	 */
	private static final long DEF_WAIT = 0;
	
	/**
	 * By default a get commits at once, so the client never needs to call ack.
	 */
	private static final boolean DEF_AUTO_ACK = true;

	private MQServer server;
	
	/**
	 * Holds the open transactions of every unacknowledged get made through this servlet.
	 */
	private AMQAccesser accesser;

	private SecurityChecker securityChecker;
	
	private static final Logger log = Logger.getLogger(HttpAccesser.class.getName());
	
	/**
	 * The MQServer singleton must already exist; otherwise init throws and the servlet never
	 * serves requests.
	 */
	public void init() throws ServletException{
		super.init();
		this.server = MQServer.getInstance();
		if(this.server == null)throw new IllegalStateException("The AMQ Server is not init.");
		this.accesser = new InternalAMQAccesser();
		this.securityChecker = SecurityChecker.INSTANCE;
	}
	
    protected void doPost(HttpServletRequest request,
    		HttpServletResponse response)throws ServletException, IOException{
    	handle(request, response, true);
    }
    protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
    	handle(request, response, false);
    }
    
	private void handle(HttpServletRequest request,
			HttpServletResponse response, boolean post) throws IOException {
		
		//TODO charset
		response.setContentType("text/plain");
        response.setCharacterEncoding(ENCODING);
        response.setHeader("X-Content-Type-Options", "nosniff");
        
        String dest = request.getParameter(QUERY_DEST);
        String opt = request.getParameter(QUERY_OPT);
        String msgId = request.getParameter(QUERY_MSG_ID);
        
        // Validation runs before authentication, so a request with a missing or unknown opt gets
        // -602 or -603 even if its credentials are wrong.
        if(isIllegalOpt(opt, msgId, dest, response))return;
        
        String format = request.getParameter(QUERY_FORMAT);
        if(StringUtils.isEmpty(format))format = FORMAT_TEXT;
        
        // The format is checked for every operation, even though only put uses it.
        if(isIllegalFormat(format, response))return;
        
        //auth
        String user = request.getParameter(QUERY_USER);
        // A missing user becomes "anonymous" and still goes through the security checker with
        // whatever pwd was sent.
        if(StringUtils.isEmpty(user))user = "anonymous";        
        if(isIllegalUser(user, request.getParameter(QUERY_PASSWD), response))return;
        
        // For ack and recover, dest may be null; name then stays null and the router falls back to
        // this server's own router name.
        String name = dest == null ? null : DestinationUtils.getLocalName(dest);
        String router = dest == null ? null : DestinationUtils.getRouterName(dest);
        if(StringUtils.isEmpty(router))router = this.server.getRouterName();
        
        if(OPT_GET.equals(opt)){
        	handleGet(name, router, request, response);
        } else if(OPT_PUT.equals(opt)){
        	handlePut(format, name, router, request, response, post);
        } else if(OPT_ACK.equals(opt)){
        	handleAck(msgId, response);
        } else if (OPT_RECOVER.equals(opt)){
        	handleRecover(msgId, response);
        } else {
        	// Only reachable if isIllegalOpt accepts an operation that none of these branches
        	// handles.
        	throw new RuntimeException("Internal error:unexpect opt:"+opt);
        }		
	}

	private void handleRecover(final String msgId, HttpServletResponse response) throws IOException {
		try {
			this.accesser.recover(msgId);
			response.setStatus(OP_SCUESS);
		} catch (Exception e) {
			log.error("Error occured when recover msg:" + msgId, e);
			response.sendError(ERROR_RECOVER, "Error occured when recover msg:" + msgId);
		}
	}

	private void handleAck(final String msgId, HttpServletResponse response) throws IOException {
		try {
			this.accesser.ack(msgId);
			response.setStatus(OP_SCUESS);
		} catch (Exception e) {
			log.error("Error occured when ack msg:" + msgId, e);
			response.sendError(ERROR_ACK, "Error occured when ack msg:" + msgId);
		}
	}

	private void handleGet(final String name, final String routeName, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String localRoute = routeName;
		
		// Gets are served only from this server's own router; any other router is reported as a
		// missing destination (-606).
		if(!this.server.isLocalRouter(localRoute)){
			replyNotExistDestination(name, response);
			return;
		}
		boolean autoAck = parseAutoAck(request);
		long timeout = parseWait(request);
		
		MessageQueue queue = this.server.getQueueRepository().getMessageQueue(name);
		if(queue == null){
			replyNotExistDestination(name, response);
			return;
		}
			
		try {
			WireMessage msg = this.accesser.getMessage(queue, timeout, autoAck);
			if(msg != null){
				// The msgId header is set before the body is written, because headers cannot
				// change once the writer flushes output.
				response.setHeader(HEADER_MSGI_ID, msg.getUid().toString());
				String content = WireMessageUtils.parseContentAsString(msg, ENCODING);
				// A message with no content still gets a msgId header. When no message arrives in
				// time, the reply is 200 with an empty body and no header, and clients tell the
				// cases apart by that header.
				if(content == null)content = "";
				BufferedWriter out = new BufferedWriter( response.getWriter());
				out.write(content);
				out.flush();
			}
			response.setStatus(OP_SCUESS);
		} catch (Exception e) {
			log.error("Error occured when get msg", e);
			response.sendError(ERROR_GET, "Error occured when get from " + name);
		}
	}

	private void handlePut(final String format, final String name, String routeName, HttpServletRequest request, HttpServletResponse response, boolean post) throws IOException {
		String localRoute = routeName;
		MessageRedirect mr = this.server.getMessageRedirect();
			
		try {
			// The redirect resolves the local name and router to a queue; a null result is
			// answered with -606.
			MessageQueue queue = mr.redirectMessage(name, localRoute);
			if(queue == null){
				replyNotExistDestination(name, response);
				return;
			}
			// Malformed numbers here throw inside the try block, so they end up as the generic put
			// error -701.
			int priority = parsePriority(request);
			boolean persistent = parsePersistent(request);
			long exp = parseExp(request);
			


			WireMessage msg = parseWireMessage(FORMAT_TEXT.equals(format), request, persistent, priority, exp);
			int maxSize = queue.getMaxMessageSize();
			// A max size of 0 or less means no limit. For example, a max of 1024 and a 2000-byte
			// message reply -701 with the text "1024:Msg too big to " plus the destination name.
			if(maxSize > 0 && msg.getMessageSize()>maxSize){
				response.sendError(ERROR_PUT, maxSize + ":" + "Msg too big to " + name);
				return;
			}
			msg.setDestination(name);
			msg.setDestRouter(localRoute);
			this.accesser.putMessage(queue, msg);
			// The uid is sent back after the put so the client can identify the stored message.
			response.setHeader(HEADER_MSGI_ID, msg.getUid().toString());
			response.setStatus(OP_SCUESS);
		} catch (Exception e) {
			log.error("Error occured when put msg", e);
			response.sendError(ERROR_PUT, "Error occured when put to " + name);
		}
	}
	private WireMessage parseWireMessage(boolean isText, HttpServletRequest request, boolean persistent, int priority, long exp) throws Exception {
		String msg = parseMsg(request);
		if(isText){
			return WireMessageUtils.createWireMessage(msg, persistent, priority, exp);
		} else {
			// A missing or empty msg parameter becomes a zero-length byte array in byte format. In
			// text format the raw value, possibly null, is passed on unchanged.
			byte[] bytes = EMPTY_BYTES;
			if(!StringUtils.isEmpty(msg)){
				bytes = msg.getBytes(ENCODING);
			}			
			return WireMessageUtils.createWireMessage(bytes, persistent, priority, exp);
		}
	}

	private long parseWait(HttpServletRequest request) {		
		String s = request.getParameter(QUERY_WAIT);
		if(s == null)return DEF_WAIT;
		// A non-numeric value throws NumberFormatException. handleGet calls this before its try
		// block, so the exception leaves the servlet instead of becoming -702.
		return Long.parseLong(s);
	}

	private boolean parseAutoAck(HttpServletRequest request) {
		String s = request.getParameter(QUERY_AUTO_ACK);
		if(s == null)return DEF_AUTO_ACK;
		// Boolean.valueOf returns true only for "true", ignoring case; any other value, such as
		// "yes", turns autoAck off.
		return Boolean.valueOf(s);
	}

	private String parseMsg(HttpServletRequest request) {
		return request.getParameter(QUERY_MSG);
	}

	private long parseExp(HttpServletRequest request) {
		String s = request.getParameter(QUERY_EXP);
		if(s == null)return DEF_EXP;
		long exp = Long.parseLong(s);
		// A negative expiry falls back to the default of 0.
		if(exp < 0){
			exp = DEF_EXP;
		}
		return exp;
	}

	private boolean parsePersistent(HttpServletRequest request) {
		String s = request.getParameter(QUERY_PERSISTENT);
		if(s == null)return DEF_PERSISTENT;
		return Boolean.valueOf(s);
	}

	private int parsePriority(HttpServletRequest request) {
		String s = request.getParameter(QUERY_PRIORITY);
		int priority = DEF_PRIORITY;
		if(s != null){
			priority = Integer.parseInt(s);
		}
		// Values outside 0..9 fall back to the default; for example, priority=12 becomes 4.
		if(priority > 9 || priority < 0)priority = DEF_PRIORITY;
		return priority;
	}

	private void replyNotExistDestination(String name, HttpServletResponse response) throws IOException {
		response.sendError(ILLEGAL_DEST_NOT_EXIST, "Destination not exist:" + name);
	}

	private boolean isIllegalFormat(String f, HttpServletResponse response)throws IOException{
		// Accepts only "byte" or "text". handle has already replaced a missing format with "text".
		if(!StringUtils.any(f, FORMAT_BYTE, FORMAT_TEXT)){
			response.sendError(ILLEGAL_FORAMT, "Unsupported format:" + f);
			return true;
		}
		return false;
	}
	
	private boolean isIllegalUser(String user, String pw, HttpServletResponse response)throws IOException{
		try {
			// The checker reports failure by throwing; its return value is ignored, so a call that
			// returns normally counts as authenticated.
			this.securityChecker.isLegal(user, pw);
		} catch (Exception e) {
			log.warning("Failed to auth:" + user, e);
			response.sendError(ILLEGAL_AUTH_FAILED, "Auth Failed:" + user);
			return true;
		}        
		return false;
	}
	
	/**
	 * Every rejection sends the error response before returning true, and the caller must stop
	 * processing because the response is already committed.
	 */
	private boolean isIllegalOpt(String opt, String msgId,	String dest, HttpServletResponse response) throws IOException {
		if(StringUtils.isEmpty(opt)){
        	response.sendError(ILLEGAL_EMPTY_OPT, "Empty opt");
        	return true;
        }        	
        
        // ack and recover need only msgId, while put and get need only dest; any other operation
        // name is rejected with -603.
        if(StringUtils.any(opt, OPTS_MSGID_YES)){
        	if(StringUtils.isEmpty(msgId)){
        		response.sendError(ILLEGAL_NO_MSG_ID, "Empty msgId");
        		return true;
        	}	        	
        }else	if(StringUtils.any(opt, OPTS_MSGID_NO)){
        	if(StringUtils.isEmpty(dest)){
        		response.sendError(ILLEGAL_EMPTY_DEST, "Empty dest");
        		return true;
        	}            	
        } else {
        	response.sendError(ILLEGAL_UNSUPPORTED_OPT, "Unsupported opt:" + opt);
        	return true;
        }
        return false;
	}
}
