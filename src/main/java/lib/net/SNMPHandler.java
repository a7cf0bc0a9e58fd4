/*
 * Builds SNMPv1 GET and SET messages as BER-encoded bytes, sends them over UDP with a per-attempt
 * timeout and retry, and parses the agent's response back into the caller's values array. It also
 * listens on a UDP port for SNMPv1 traps. Each trap is decoded in one pass, and the results go to
 * overridable hooks in this order: startTrapAccept once, fetchTrapVariable for each variable
 * value, then endTrapAccept. If a packet fails, throwTrapAccept is called instead. Encoding runs
 * inside-out through the createTLV overloads and createLength. Decoding walks tag-length-value
 * elements and uses their running count to tell which field each element is.
 */
package lib.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.util.Util;

public class SNMPHandler{
	public static final int VERSION_V1 = 0;
	
	public static final int TAG_INTEGER = 0x02;
	public static final int TAG_OCTETSTRING = 0x04;
	public static final int TAG_NULL = 0x05;
	public static final int TAG_OBJECTID = 0x06;
	
	public static final int TAG_SEQUENCE = 0x30;
	public static final int TAG_IPADDRESS = 0x40;
	public static final int TAG_TIMETICKS = 0x43; 
	public static final int TAG_GET_REQUEST = 0xA0;
	public static final int TAG_GET_NEXT_REQUEST = 0xA1;
	public static final int TAG_GET_RESPONSE = 0xA2;
	public static final int TAG_SET_REQUEST = 0xA3;
	public static final int TAG_TRAP = 0xA4;

	public static final int STATUS_NOERROR  = 0;
	public static final int STATUS_TOOBIG   = 1;
	public static final int STATUS_NOSUCHNAME =2;
	public static final int STATUS_BADVALUE   =3;
	public static final int STATUS_READONLY   =4; 
	public static final int STATUS_GENERR   =5; 

	/**
	 * Timeout in seconds; it is turned into milliseconds when applied to the socket.
	 */
	private static final int DEFUALT_TIMEOUT = 5;
	
	/**
	 * Static, so turning it on makes every instance print hex dumps and trace lines to standard
	 * output.
	 */
	public static boolean debug = false;
	
	private int version;
	private String host;
	private int port;
	private int timeout;
	private String localHost;
	private int localPort;
	private int retry;
	
	/**
	 * Size of the receive buffer for each datagram. A datagram longer than this is cut to the
	 * buffer length by DatagramPacket, and only the kept bytes are parsed.
	 */
	private int packetSize;

	/**
	 * Sets up a client for GET/SET requests. localHost and localPort are used only when both are
	 * set, and timeout is in seconds.
	 */
	public SNMPHandler( int version, String host, int port, int timeout, String localHost, int localPort, int packetSize, int retry){
		this.version = version;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.localHost = localHost;
		this.localPort = localPort;
		this.packetSize = packetSize;
		this.retry = retry;
		
		// A negative retry count is raised to 0, so each request makes at least one attempt.
		if( this.retry < 0 ){
			this.retry = 0;
		}
	}

	/**
	 * Sets up a trap listener. Only the port, buffer size and default timeout are set; host stays
	 * null and retry stays 0, so this form is meant for receiveTrap.
	 */
	public SNMPHandler( int port, int packetSize ){
		this.port = port;
		this.packetSize = packetSize;
		
		this.timeout = DEFUALT_TIMEOUT;
	}

	/**
	 * Sends a GET for every OID and returns the response's error status, or -1 if the response
	 * carried none. On return, values[i] holds the value for oids[i]: an Integer, a byte[] or
	 * null. It is matched by OID, so the order of variables in the response does not matter.
	 * values must be at least as long as oids.
	 */
	public int getRequest( String communityName, int requestId, String[] oids, Object[] values ) throws IOException{
		int errorStatus = -1;
		SocketTimeoutException target_ex = null;
		
		// Makes retry + 1 attempts, each with a fresh socket. Only a timeout moves on to the next
		// attempt.
		for( int inx = 0; inx < ( retry + 1 ); inx++ ){
			DatagramSocket socket = null;
			DatagramPacket packet = null;
			try{
				byte[] requestBytes = createMessage( SNMPHandler.TAG_GET_REQUEST, communityName, requestId, oids, null, null );
				
				byte[] responseBytes = new byte[this.packetSize];

				// Binds to the given local address and port only when both are set. Otherwise the
				// system picks an ephemeral port.
				if( localPort > 0 && localHost != null && localHost.length() > 0 ){
					socket = new DatagramSocket( localPort, InetAddress.getByName( localHost ));
				}
				else{
					socket = new DatagramSocket();
				}
				// A timeout of 0 would make receive wait with no limit.
				socket.setSoTimeout( timeout * 1000 );

				InetAddress agentAddr = InetAddress.getByName( host );

				if( debug ) printDump( "SNMPHandler.getRequest: request: ", requestBytes, 0, requestBytes.length );

				// send request
				packet = new DatagramPacket( requestBytes, 0, requestBytes.length, agentAddr, port );
				socket.send( packet );

				// response packet
				packet = new DatagramPacket( responseBytes, 0, responseBytes.length );
				socket.receive( packet );

				if( debug ) printDump( "SNMPHandler.getRequest: response: ", responseBytes, 0, packet.getLength() );

				// The response is expected to be a GET-RESPONSE that echoes requestId. A different
				// PDU tag, request id or OID raises an IOException. That exception is not a
				// timeout, so it ends the retries at once.
				errorStatus = parsePacket( responseBytes, 0, packet.getLength(), SNMPHandler.TAG_GET_RESPONSE, requestId, oids, values );
				
				if( debug ) printDump( "SNMPHandler.getRequest: errorStatus:" + errorStatus, null, 0, 0 );
				
				return errorStatus;
			}
			catch( SocketTimeoutException ex ){
				target_ex = ex;
			}
			catch( IOException ex ){
				throw ex;
			}
			catch( Exception ex ){
				throw new IOException( ex );
			}
			finally{
				// Closing in finally releases the bound local port before the next attempt, which
				// may need to bind the same localPort.
				if( socket != null ) socket.close();
			}
		}
		if( target_ex != null ) throw target_ex;
		
		return errorStatus;
	}

	/**
	 * Like getRequest, but sends a SET carrying values[i] encoded as types[i]. It reuses the same
	 * values array for the reply, so the agent's returned values overwrite what was sent.
	 */
	public int setRequest( String communityName, int requestId, String[] oids, Object[] values, int[] types ) throws IOException{
		int errorStatus = -1;
		SocketTimeoutException target_ex = null;
		
		for( int inx = 0; inx < ( retry + 1 ); inx++ ){
			DatagramSocket socket = null;
			DatagramPacket packet = null;
			try{
				byte[] requestBytes = createMessage( SNMPHandler.TAG_SET_REQUEST, communityName, requestId, oids, values, types );
				
				byte[] responseBytes = new byte[this.packetSize];

				if( localPort > 0 && localHost != null && localHost.length() > 0 ){
					socket = new DatagramSocket( localPort, InetAddress.getByName( localHost ));
				}
				else{
					socket = new DatagramSocket();
				}
				socket.setSoTimeout( timeout * 1000 );

				InetAddress agentAddr = InetAddress.getByName( host );

				if( debug ) printDump( "SNMPHandler.setRequest: request: ", requestBytes, 0, requestBytes.length );

				// send request
				packet = new DatagramPacket( requestBytes, 0, requestBytes.length, agentAddr, port );
				socket.send( packet );

				// response packet
				packet = new DatagramPacket( responseBytes, 0, responseBytes.length );
				socket.receive( packet );

				if( debug ) printDump( "SNMPHandler.setRequest: response: ", responseBytes, 0, packet.getLength() );
				
				// A SET is also answered with a GET-RESPONSE PDU, so the same tag is expected as
				// for GET.
				errorStatus = parsePacket( responseBytes, 0, packet.getLength(), SNMPHandler.TAG_GET_RESPONSE, requestId, oids, values );

				if( debug ) printDump( "SNMPHandler.setRequest: errorStatus:" + errorStatus, null, 0, 0 );
				
				return errorStatus;
			}
			catch( SocketTimeoutException ex ){
				target_ex = ex;
			}
			catch( IOException ex ){
				throw ex;
			}
			catch( Exception ex ){
				throw new IOException( ex );
			}
			finally{
				if( socket != null ) socket.close();
			}
		}
		
		if( target_ex != null ) throw target_ex;
		
		return errorStatus;
	}

	// Override these methods in a subclass to handle received traps.
	public void startTrapAccept( int genericTrapType, int specificTrapType, String enterprise, String agentHostName, String trapHostName, int trapServerPort ){
		// Called once per trap, after the specific-trap field is decoded and before any variable.
		// enterprise is null unless receiveTrap was given an enterprise filter. agentHostName is
		// the dotted agent address taken from the PDU, while trapHostName and trapServerPort are
		// the UDP sender.
		if( debug ) printDump( "SNMPHandler.startTrapAccept: genericTrapType:" + genericTrapType 
			+ " specificTrapType: " + specificTrapType
			+ " enterprise: " + enterprise
			+ " agent:" + agentHostName
			+ " sourceAddress:" + trapHostName
			+ " sourcePort:" + trapServerPort , null, 0, 0 );
	}
	
	/**
	 * Called after the whole packet has been walked without an exception. If parsing fails
	 * partway, throwTrapAccept is called instead, so a started trap may never get this call.
	 */
	public void endTrapAccept(){
		if( debug ) printDump( "SNMPHandler.endTrapAccept: ", null, 0, 0 );
	}

	/**
	 * Receives every exception from receiving or parsing a packet, including failed address and
	 * enterprise checks. The listening loop keeps running afterwards.
	 */
	public void throwTrapAccept( Exception trapExp ){
		if( debug ) printDump( "SNMPHandler.throwTrapAccept: " + trapExp, null, 0, 0 );
	}
	
	/**
	 * trapOidInx counts the OIDs seen so far in the variable list, starting at 0. value is an
	 * Integer for INTEGER, a byte[] for OCTET STRING, and null for NULL or any other tag.
	 */
	public void fetchTrapVariable( int trapOidInx, String trapOid, int trapTag, Object value ){
		if( debug ){
			if( trapTag == SNMPHandler.TAG_OCTETSTRING ){
				// For an octet string the value is always a byte[], so the cast holds for values
				// passed by parseTrapPacket.
				byte[] vBytes = (byte[])value;
				printDump( "SNMPHandler.fetchTrapVariable: oidIndex:" + trapOidInx + " oid:" + trapOid + " value:", vBytes, 0, vBytes.length );
			}
			else{
				printDump( "SNMPHandler.fetchTrapVariable: oidIndex:" + trapOidInx + " oid:" + trapOid + " value:" + value, null, 0, 0 );
			}
		}
	} 
	
	/**
	 * Shared by all instances and never set back to true, so once stopTrap runs, every later
	 * receiveTrap call also ends after its first packet that parses without an exception.
	 */
	private static volatile boolean receivingTrap = true;
	
	/**
	 * Does not unblock a pending receive. A listener stops only after its next packet has been
	 * parsed without an exception.
	 */
	public static void stopTrap(){
		synchronized(SNMPHandler.class ){
			receivingTrap = false;
		}
	}

	/**
	 * Blocks on the listening port and processes one trap per datagram until stopTrap has been
	 * called. Each filter applies only when it is non-empty: trapHost must equal the UDP sender,
	 * controllerAdress must equal the agent address inside the PDU, and enterpriseId must be a
	 * prefix of the trap's enterprise OID.
	 */
	public void receiveTrap( String enterpriseId, String controllerAdress, String trapHost ) throws IOException{
		DatagramSocket socket = null;
		DatagramPacket packet = null;
		try{
			// Binds the trap port on all local addresses. A port already in use fails here, before
			// any hook is called.
			socket = new DatagramSocket( port );
			// Zero means receive waits with no time limit.
			socket.setSoTimeout( 0 );
		}
		catch( IOException ex ){
			throw ex;
		}
		catch( Exception ex ){
			throw new IOException( ex );
		}
	
		while( true ){
			try{
				byte[] responseBytes = new byte[this.packetSize];

				// response packet
				packet = new DatagramPacket( responseBytes, 0, responseBytes.length );

				if( debug ) System.out.println( "SNMPHandler.receiveTrap: accepting.. port:" + port );

				// receive packet
				socket.receive( packet );

				// Raw address bytes are compared with Arrays.equals, so an IPv4 sender never
				// matches an IPv6 filter address.
				byte[] sourceAddressBytes = packet.getAddress().getAddress();

				if( debug ) System.out.println( "SNMPHandler.receiveTrap: accept: " + InetAddress.getByAddress( sourceAddressBytes ));

				// check address
				byte[] tmpTrapsourceBytes = InetAddress.getByName( trapHost ).getAddress();
				// Host names are resolved again for every packet, so a name whose address changes
				// is followed without restarting.
				if( trapHost != null && trapHost.length() > 0 ){
					if( !Arrays.equals( sourceAddressBytes, tmpTrapsourceBytes )){
						throw new IOException( "invalid source address. " + InetAddress.getByAddress( tmpTrapsourceBytes ));
					}
				}
				
				byte[] tmpControllerBytes = null;
				if( controllerAdress != null && controllerAdress.length() > 0 ){
					tmpControllerBytes = InetAddress.getByName( controllerAdress ).getAddress();
				}
	
				// The packet is parsed over its received length, not the whole buffer, so stale
				// bytes past the end are ignored.
				parseTrapPacket( enterpriseId, tmpControllerBytes, sourceAddressBytes, packet.getPort(), responseBytes, 0, packet.getLength() );
				
				// The stop flag is checked only here, after a packet has parsed without an
				// exception. A rejected packet lands in the catch below and the loop waits again.
				if( !receivingTrap ) break;
			}
			catch( Exception ex ){
				if( debug ) System.out.println( "" + ex );
	
				try{
					// notify exception
					throwTrapAccept( ex );
				}
				catch( Exception ex2 ){
					if( debug ) ex2.printStackTrace();
				}
			}
		}
		
		// Reached only after the loop breaks on the stop flag.
		if( socket != null ) socket.close();

		if( debug ) System.out.println( "SNMPHandler.receiveTrap: closing.. port:" + port );

	}

	/**
	 * Walks the response one element at a time. seqNum counts every element visited in document
	 * order: 1 message sequence, 2 version, 3 community, 4 PDU, 5 request id, 6 error status, 7
	 * error index, 8 variable list, then from 9 each variable's sequence, OID and value. Returns
	 * the error status, or -1 if none was read.
	 */
	private int parsePacket( byte[] packetByte, int startInx, int packetSize, int responseTag, int requestId, String[] oids, Object[] values ) throws IOException{
		int errorStatus = -1;

		int seqNum = 0;

		int oidInx = -1;
		// After each branch sets inx to the last byte handled, the loop's inx++ moves to the next
		// tag. Constructed elements set inx to their last length byte, so the walk steps into
		// their contents instead of over them.
		for( int inx = startInx; inx < startInx + packetSize; inx++ ){
			int tCnt = inx;

			int tLen;

			// tag
			int currentTag = (int)packetByte[tCnt]&0xFF;
			seqNum++;
			tCnt++;

			// length
			tLen = (int)packetByte[tCnt]&0xFF;

			// Long-form length: the low seven bits give how many length bytes follow. tCnt is
			// moved onto the last of them, so the value starts at tCnt + 1 in every branch.
			if( tLen >= 0x80 ){
				int lenSpt = tLen - 0x80;
				checkLength( tCnt + 1, lenSpt, startInx + packetSize );
				tLen = Util.calcBytes2Int( packetByte, tCnt + 1, lenSpt );
				tCnt += lenSpt;
			}

			// Sequences are checked before the seqNum cases, so the variable-list and per-variable
			// sequences are always stepped into whatever their position.
			if( currentTag == SNMPHandler.TAG_SEQUENCE ){
				// sequence
				inx = tCnt;
			}
			else if( currentTag == SNMPHandler.TAG_GET_REQUEST 
				|| currentTag == SNMPHandler.TAG_GET_NEXT_REQUEST 
				|| currentTag == SNMPHandler.TAG_GET_RESPONSE
				|| currentTag == SNMPHandler.TAG_SET_REQUEST
				|| currentTag == SNMPHandler.TAG_TRAP ){
				// Any PDU tag other than the one expected is rejected, for example 0xA0 coming
				// back where 0xA2 was expected.
				if( currentTag != responseTag ){
					// not response tag
					throw new IOException( "un-expected tag. request:" + "0x" + Integer.toHexString( responseTag ) 
						+ " -> "
						+ "response:" + "0x" + Integer.toHexString( currentTag ));
				}

				inx = tCnt;
			}
			else if( seqNum == 5 ){
				// requestid
				checkLength( tCnt + 1, tLen, startInx + packetSize );
				// A response to another request, for example a late reply from an earlier
				// timed-out attempt, is rejected here.
				int targetRequestId = Util.calcBytes2Int( packetByte, tCnt + 1, tLen );
				if( targetRequestId != requestId ){
					throw new IOException( "invalid requestId. request:" + requestId 
						+ " -> "
						+ "response:" + targetRequestId );
				}

				inx = tCnt + tLen;
			}
			else if( seqNum == 6 ){
				// errorcode
				checkLength( tCnt + 1, tLen, startInx + packetSize );
				// Error-status values follow the STATUS_ constants, from 0 for no error to 5 for a
				// general error.
				errorStatus = Util.calcBytes2Int( packetByte, tCnt + 1, tLen );
				inx = tCnt + tLen;
			}
			else if( seqNum >= 9 ){
				checkLength( tCnt + 1, tLen, startInx + packetSize );

				// Each content byte becomes one decimal arc, so bytes 0x2B 0x06 0x01 read as
				// "43.6.1". Matching works when the request OID was sent with the same
				// one-byte-per-arc encoding that createMessage uses.
				if( currentTag == SNMPHandler.TAG_OBJECTID ){
					// sub oid 
					StringBuffer oidSb = new StringBuffer();
					for( int oinx = tCnt + 1; oinx < tCnt + 1 + tLen; oinx++ ){
						if( oidSb.length() > 0 ) oidSb.append( "." );

						oidSb.append( "" + ((int)packetByte[oinx]&0xFF) );
					}

					String targetOid = oidSb.toString();

					// search current oid
					boolean getOidFlg = false;
					// Only the first entry equal to the OID is matched, so with duplicate OIDs in
					// the request every reply value goes to the earlier index.
					for( int oinx = 0; oinx < oids.length; oinx++ ){
						if( oids[oinx].equals( targetOid )){
							getOidFlg = true;
							oidInx = oinx;
							break;
						}
					}

					if( !getOidFlg ){
						// oid not in query
						throw new IOException( "oid not found. response:" + targetOid );
					}
				}
				else{
					if( currentTag == SNMPHandler.TAG_INTEGER ){
						// integer value
						int iValue = Util.calcBytes2Int( packetByte, tCnt + 1, tLen );
						// The value goes into the slot of the OID most recently matched. A value
						// tag other than INTEGER, OCTET STRING or NULL leaves that slot unchanged.
						values[oidInx] = new Integer( iValue );
					}
					else if( currentTag == SNMPHandler.TAG_OCTETSTRING ){
						// string value
						byte[] sValue = new byte[tLen];
						System.arraycopy( packetByte, tCnt + 1, sValue, 0, tLen );

						values[oidInx] = sValue;
					}
					else if( currentTag == SNMPHandler.TAG_NULL ){
						// null
						values[oidInx] = null;
					}
					
					if( debug ) printDump( "SNMPHandler.parsePacket: oidIndex:" + oidInx + " tag:" + "0x" + Integer.toHexString( currentTag ) + " length:" + tLen, null, 0, 0 );
				}

				// Skips the value bytes whatever the tag, so an unhandled tag does not throw off
				// the walk.
				inx = tCnt + tLen;
			}
			else{
				inx = tCnt + tLen;
			}
		}
		
		return errorStatus;
	}

	/**
	 * Same walk as parsePacket, with the SNMPv1 trap layout: 4 trap PDU, 5 enterprise OID, 6 agent
	 * address, 7 generic trap, 8 specific trap, 9 time stamp (skipped), 10 variable list, and from
	 * 11 the variables. Hooks are called as each field is reached, so startTrapAccept runs before
	 * any later check in the packet can fail.
	 */
	private void parseTrapPacket( String currentEnterpriseId, byte[] tmpControllerBytes, byte[] tmpTrapSourceBytes, int trapServerPort, byte[] packetByte, int startInx, int packetSize ) throws IOException{
		int seqNum = 0;

		int oidInx = -1;
		byte[] agentInetBytes = null;
		int trapType = -1;
		String enterpriseOid = null;
		String currentOid = null;
		int currentTag = -1;

		for( int inx = startInx; inx < startInx + packetSize; inx++ ){
			int tCnt = inx;

			int tLen;

			// tag
			currentTag = (int)packetByte[tCnt]&0xFF;
			seqNum++;
			tCnt++;

			// length
			tLen = (int)packetByte[tCnt]&0xFF;

			// Long-form lengths are read as in parsePacket.
			if( tLen >= 0x80 ){
				int lenSpt = tLen - 0x80;
				checkLength( tCnt + 1, lenSpt, startInx + packetSize );
				tLen = Util.calcBytes2Int( packetByte, tCnt + 1, lenSpt );
				tCnt += lenSpt;
			}

			// Sequences are stepped into first, so from element 11 on the per-variable sequences
			// never reach the variable branch.
			if( currentTag == SNMPHandler.TAG_SEQUENCE ){
				// sequence
				inx = tCnt;
			}
			else if( seqNum == 4 ){
				// trap tag
				if( currentTag != SNMPHandler.TAG_TRAP ){
					// not trap tag
					throw new IOException( "invalid TRAP tag. " + "0x" + Integer.toHexString( currentTag ));
				}

				inx = tCnt;
			}
			else if( seqNum == 5 ){
				// enterprise tag. (sub oid )
				checkLength( tCnt + 1, tLen, startInx + packetSize );

				// The enterprise OID is only decoded when a filter is given. Otherwise
				// startTrapAccept receives null for it. Matching is a prefix test on whole arcs of
				// the dotted form.
				if( currentEnterpriseId!= null && currentEnterpriseId.length() > 0 ){
					StringBuffer oidSb = new StringBuffer();
					for( int oinx = tCnt + 1; oinx < tCnt + 1 + tLen; oinx++ ){
						if( oidSb.length() > 0 ) oidSb.append( "." );

						oidSb.append( "" + (((int)packetByte[oinx])&0xFF ));
					}

					enterpriseOid = oidSb.toString();

					if( !( enterpriseOid + "." ).startsWith( currentEnterpriseId + "." )){
						throw new IOException( "invalid enterprise. " + enterpriseOid );
					}
				}

				inx = tCnt + tLen;
			}
			else if( seqNum == 6 ){
				// agent address
				checkLength( tCnt + 1, tLen, startInx + packetSize );

				// The agent address is copied as it appears, whatever its length, so the
				// controller filter compares it byte for byte with the resolved address.
				byte[] tmpInetBytes = new byte[tLen];
				System.arraycopy( packetByte, tCnt + 1, tmpInetBytes, 0, tmpInetBytes.length );

				agentInetBytes = tmpInetBytes;

				if( tmpControllerBytes != null ){
					if( !Arrays.equals( agentInetBytes, tmpControllerBytes )){
						throw new IOException( "invalid agent address. " + InetAddress.getByAddress( agentInetBytes ));
					}
				}

				inx = tCnt + tLen;
			}
			else if( seqNum == 7 ){
				// generic trap
				checkLength( tCnt + 1, tLen, startInx + packetSize );
				trapType = Util.calcBytes2Int( packetByte, tCnt + 1, tLen );

				inx = tCnt + tLen;
			}
			else if( seqNum == 8 ){
				// speciffic trap
				checkLength( tCnt + 1, tLen, startInx + packetSize );
				// With the specific trap read, all header fields are known, so the start hook is
				// called here before the variables are walked.
				int detailType = Util.calcBytes2Int( packetByte, tCnt + 1, tLen );

				inx = tCnt + tLen;

				String trapSrcIp = "";
				for( int iny = 0; iny < agentInetBytes.length; iny++ ){
					if( trapSrcIp.length() > 0 ) trapSrcIp += ".";

					trapSrcIp += "" + (((int)agentInetBytes[iny])&0xFF);
				}

				String trapServerIp = "";
				for( int iny = 0; iny < tmpTrapSourceBytes.length; iny++ ){
					if( trapServerIp.length() > 0 ) trapServerIp += ".";

					trapServerIp += "" + (((int)tmpTrapSourceBytes[iny])&0xFF);
				}

				// Hook exceptions are swallowed so a faulty handler cannot abort parsing of the
				// rest of the trap.
				try{
					// trap start
					startTrapAccept( trapType, detailType, enterpriseOid, trapSrcIp, trapServerIp, trapServerPort );
				}
				catch( Exception ex2 ){
					if( debug ) ex2.printStackTrace();
				}
			}
			else if( seqNum >= 11 ){
				// variable
				checkLength( tCnt + 1, tLen, startInx + packetSize );

				Object objValue = null;
				if( currentTag == SNMPHandler.TAG_OBJECTID ){
					// sub oid
					StringBuffer oidSb = new StringBuffer();
					for( int oinx = tCnt + 1; oinx < tCnt + 1 + tLen; oinx++ ){
						if( oidSb.length() > 0 ) oidSb.append( "." );

						oidSb.append( "" + (((int)packetByte[oinx])&0xFF ));
					}

					currentOid = oidSb.toString();

					// oidInx starts at -1, so the first variable's OID gets index 0. Each later
					// value is reported with the index and OID most recently seen.
					oidInx++;
				}
				else{
					// data
					if( currentTag == SNMPHandler.TAG_INTEGER ){
						// integer value
						int iValue = Util.calcBytes2Int( packetByte, tCnt + 1, tLen );
						objValue = new Integer( iValue );
					}
					else if( currentTag == SNMPHandler.TAG_OCTETSTRING ){
						// string value
						byte[] sValue = new byte[tLen];
						System.arraycopy( packetByte, tCnt + 1, sValue, 0, tLen );
	
						objValue = sValue;
					}
					else if( currentTag == SNMPHandler.TAG_NULL ){
						// null
						objValue = null;
					}

					// pass the variable to the handler
					try{
						// Called for each non-OID element in the variable list. Tags other than
						// INTEGER, OCTET STRING and NULL arrive with a null value and their raw
						// tag.
						fetchTrapVariable( oidInx, currentOid, currentTag, objValue );
					}
					catch( Exception ex2 ){
						if( debug ) ex2.printStackTrace();
					}
				}

				inx = tCnt + tLen;

			}
			else{
				inx = tCnt + tLen;
			}
		}

		// Runs only when no exception left the loop. Otherwise receiveTrap reports the failure
		// through throwTrapAccept.
		try{
			// trap end
			endTrapAccept();
		}
		catch( Exception ex2 ){
			if( debug ) ex2.printStackTrace();
		}
	}
	
	/**
	 * Checks that len bytes starting at valueInx fit before endInx. The test is written as a
	 * subtraction so a huge len cannot overflow, for example valueInx 10, len 5, endInx 14 fails
	 * because 5 > 4.
	 */
	private void checkLength( int valueInx, int len, int endInx ) throws IOException{
		if( len < 0 || valueInx > endInx || len > endInx - valueInx ){
			throw new IOException( "invalid length. " + len );
		}
	}

	/**
	 * Prints msg if non-empty, then len bytes from start as two-digit hex.
	 */
	private void printDump( String msg, byte[] bts, int start, int len ){
		if( msg != null && msg.length() > 0 ){
			System.out.println( msg );
		}

		if( bts != null ){
			int cnt = 0;
			for( int inx = start; inx < start + len; inx++ ){
				String cb = Integer.toHexString( (int)bts[inx]&0xFF);
				if( cb.length() == 1 ){
					cb = "0" + cb;
				}
				System.out.print( cb + " " );

				cnt++;
				// Adds an extra gap after every 8 bytes and a line break after every 16.
				if( cnt%8 == 0 ) System.out.print( " " );
				if( cnt%16 == 0 ) System.out.print( "\r\n" );
			}
			// Ends a partial last row so the next output starts on a new line.
			if( cnt%16 > 0 ) System.out.print( "\r\n" );
		}
	}
	
	/**
	 * Builds an SNMPv1 message inside-out: varbinds, the varbind list, the PDU tagged pduTag,
	 * then the outer sequence.
	 */
	private byte[] createMessage( int pduTag, String communityName, int requestId, String[] oids, Object[] values, int[] types )  throws IOException{
		try{
			List bList = new ArrayList();
			
			// bCnt totals the encoded variables so they can be copied into one array before the
			// variable-list sequence wraps them.
			int bCnt = 0;
			for( int inx = 0; inx < oids.length; inx++ ){
				// string -> byte
				String[] spt = oids[inx].split( "\\." );

				byte[] btPart = new byte[spt.length];
				for( int iny = 0; iny < spt.length; iny++ ){
					btPart[iny] = (byte)Util.toInteger( spt[iny] );
				}

				// object identifier
				byte[] ans1 = createTLV( TAG_OBJECTID, btPart, 0, btPart.length );

				// Variables without a type, such as every GET variable, are sent as NULL. A GET
				// for "1.3" encodes as 30 06 06 02 01 03 05 00.
				int type = TAG_NULL;
				if( types != null && types.length > inx ){
					// param specified
					type = types[inx];
				}

				byte[] val = null;
				if( values != null && values.length > inx ){
					// Integers are always sent as 4 bytes, so 5 becomes 00 00 00 05.
					if( types[inx] == TAG_INTEGER ){
						// integer value
						val = integer2Bytes( (Integer)values[inx], Integer.SIZE/8 );
					}
					else if( types[inx] == TAG_OCTETSTRING ){
						// octet string value
						val = (byte[])values[inx];
					}
				}

				// A missing value, or one whose type is neither INTEGER nor OCTET STRING, is sent
				// as a zero-length value under its declared tag.
				if( val == null ){
					// null
					val = new byte[0];
				}

				byte[] valuePart = createTLV( type, val, 0, val.length );

				// sequence
				byte[] buf = createTLV( TAG_SEQUENCE, ans1, valuePart, null, null );

				bList.add( buf );

				bCnt += buf.length;
			}

			byte[] bAllParts = new byte[bCnt];
			int alinx = 0;
			for( int inx = 0; inx < bList.size(); inx++ ){
				byte[] buf = (byte[])bList.get( inx );
				System.arraycopy( buf, 0, bAllParts, alinx, buf.length );
				alinx += buf.length;
			}

			// sequence
			byte[] ans2 = createTLV( TAG_SEQUENCE, bAllParts, 0, bAllParts.length );

			// requestid
			byte[] ans3 = createTLV( TAG_INTEGER, requestId, 4 );

			// error status
			byte[] ans4 = createTLV( TAG_INTEGER, STATUS_NOERROR, 1 );

			// error index
			byte[] ans5 = createTLV( TAG_INTEGER, 0, 1 );

			// The PDU holds request id, error status, error index and variable list, in that
			// order, which is the order parsePacket counts on.
			byte[] ans6 = createTLV( pduTag, ans3, ans4, ans5, ans2 );

			// version( constant )
			byte[] ans7 = createTLV( TAG_INTEGER, VERSION_V1, 1 );

			// community name
			byte[] ans8 = createTLV( TAG_OCTETSTRING, communityName, null );

			// sequence encoding
			byte[] ans9 = createTLV( TAG_SEQUENCE, ans7, ans8, ans6, null );
			
			// Every length is built by createLength, so a message with any content over 16777215
			// bytes fails with IllegalArgumentException, which reaches callers as IOException.
			return ans9;
		}
		catch( IOException ex ){
			throw ex;
		}
		catch( Exception ex ){
			throw new IOException( ex );
		}
	}
	
	/**
	 * Concatenates the non-null parts under one tag and a length computed from their total size.
	 * Null parts are skipped, so fewer than four children can be passed.
	 */
	private byte[] createTLV( int tag, byte[] v1, byte[] v2, byte[] v3, byte[] v4 ){
		int len = 0;
		if( v1 != null ) len += v1.length;
		if( v2 != null ) len += v2.length;
		if( v3 != null ) len += v3.length;
		if( v4 != null ) len += v4.length;

		byte[] lenBytes = createLength( len );
		byte[] bytes = new byte[1 + lenBytes.length + len];

		int alinx = 0;

		// tag
		bytes[alinx++] = (byte)tag;

		// length
		System.arraycopy( lenBytes, 0, bytes, alinx, lenBytes.length );
		alinx += lenBytes.length;

		// value
		if( v1 != null ){
			System.arraycopy( v1, 0, bytes, alinx, v1.length );
			alinx += v1.length;
		}
		if( v2 != null ){
			System.arraycopy( v2, 0, bytes, alinx, v2.length );
			alinx += v2.length;
		}
		if( v3 != null ){
			System.arraycopy( v3, 0, bytes, alinx, v3.length );
			alinx += v3.length;
		}
		if( v4 != null ){
			System.arraycopy( v4, 0, bytes, alinx, v4.length );
		}

		return bytes;
	}

	/**
	 * Wraps a single byte as a one-byte value.
	 */
	private byte[] createTLV( int tag, byte tVal ){
		return createTLV( tag, new byte[]{ tVal }, 0, 1 );
	}

	private byte[] createTLV( int tag, byte[] valueBytes ){
		return createTLV( tag, valueBytes, 0, valueBytes.length );
	}

	private byte[] createTLV( int tag, String value, String encoding ) throws IOException{
		// Defaults to ISO-8859-1. Each char is then cast to a byte, keeping its low 8 bits.
		if( encoding == null || encoding.length() == 0 ) encoding = "ISO8859_1";

		value = Util.fromUNICODE( value, encoding );
		byte[] valueBytes = new byte[value.length()];
		for( int inx = 0; inx < value.length(); inx++ ){
			valueBytes[inx] = (byte)value.charAt( inx );
		}

		return createTLV( tag, valueBytes, 0, valueBytes.length );
	}

	private byte[] integer2Bytes( int intValue, int size ){
		byte[] valueBytes = new byte[size];
		for( int inx = 0; inx < valueBytes.length; inx++ ){
			// Big-endian: the highest byte comes first. 258 with size 4 gives 00 00 01 02, and a
			// size below 4 keeps only the low bytes.
			valueBytes[inx] = (byte)( intValue>>>( 8 * ( size - 1 - inx )));
		}

		return valueBytes;
	}

	/**
	 * Encodes value in exactly size bytes, even when fewer would do.
	 */
	private byte[] createTLV( int tag, int value, int size ){
		createLength( size );
		byte[] valueBytes = integer2Bytes( value, size );

		return createTLV( tag, valueBytes, 0, valueBytes.length );
	}

	/**
	 * Copies len bytes from start after the tag and length. The caller must ensure start + len is
	 * within valueBytes.
	 */
	private byte[] createTLV( int tag, byte[] valueBytes, int start, int len ){
		byte[] lenBytes = createLength( len );

		byte[] bytes = new byte[1 + lenBytes.length + len];
	
		bytes[0] = (byte)tag;
		System.arraycopy( lenBytes, 0, bytes, 1, lenBytes.length );
		System.arraycopy( valueBytes, start, bytes, 1 + lenBytes.length, len );

		return bytes;
	}

	/**
	 * BER definite length: short form below 128, otherwise 0x80 plus the count of length bytes.
	 * For example 300 becomes 82 01 2C.
	 */
	private byte[] createLength( int size ){
		byte[] bytes = null;
		if( size < 0x80 ){
			bytes = new byte[1];
			bytes[0] = (byte)size;		
		}
		else if( size < 0x100 ){
			bytes = new byte[2];
			bytes[0] = (byte)0x81;		
			bytes[1] = (byte)size;		
		}
		else if( size < 0x10000 ){
			bytes = new byte[3];
			bytes[0] = (byte)0x82;

			// byte2
			bytes[1] = (byte)(size>>>8);

			// byte1
			bytes[2] = (byte)size;		
		}
		else if( size < 0x1000000 ){
			bytes = new byte[4];
			bytes[0] = (byte)0x83;

			// byte3
			bytes[1] = (byte)(size>>>16);

			// byte2
			bytes[2] = (byte)(size>>>8);

			// byte1
			bytes[3] = (byte)size;
		}
		else{
			// error
			throw new IllegalArgumentException( "exceeded max of length. 16777215" );
		}
		
		return bytes;
	}

	// for debug
	public static void main( String[] args ){
		// Arguments by position: operation, version, host, port, timeout, retry, packet size,
		// community, request id, comma-separated OIDs, values and types, then the trap enterprise,
		// controller and trap host. All fifteen must be present even when unused.
		try{
			String target = args[0];
			int snmpVersion = Util.toInteger( args[1] );
			String host = args[2];
			int port = Util.toInteger( args[3] );
			int timeout = Util.toInteger( args[4] );
			// localPort is 0, so requests use an ephemeral port and localHost has no effect.
			String localHost = "0.0.0.0";
			int localPort = 0;
			int retry = Util.toInteger( args[5] );
			int packetSize = Util.toInteger( args[6] );
			String communityName = args[7];
			int requestId = Util.toInteger( args[8] );
			String[] oids = args[9].split( "," );
			String[] _values = args[10].split( "," );
			String[] _types = args[11].split( "," );
			String trap_enterpriseId = args[12];
			String trap_controllerAdress = args[13];
			String trap_trapHost = args[14];

			// Turns on the dumps for every step that follows.
			debug = true;
			
			int[] types = null;
			if( _types != null && _types.length > 0 ){
				types = new int[_types.length];
				for( int inx = 0; inx < types.length; inx++ ){
					types[inx] = Util.toInteger( _types[inx] );
				}
			}
			
			Object[] values = null;
			if( _values != null && _values.length > 0 ){
				values = new Object[_values.length];

				for( int inx = 0; inx < values.length; inx++ ){
					// Types are given as decimal tag numbers, for example 2 for INTEGER and 4 for
					// OCTET STRING. Other values stay as Strings, which createMessage sends as an
					// empty value.
					if( types[inx] == SNMPHandler.TAG_INTEGER ){
						values[inx] = new Integer( Util.toInteger( _values[inx] ));
					}
					else if( types[inx] == SNMPHandler.TAG_OCTETSTRING ){
						values[inx] = _values[inx].getBytes( "ISO8859_1" );
					}
					else{
						// other types kept as string
						values[inx] = _values[inx];
					}						
				}
			}
			
			SNMPHandler sh = new SNMPHandler( snmpVersion, host, port, timeout, localHost, localPort, packetSize, retry );
			// Any other operation name does nothing.
			if( target.equals( "GET" )){
				sh.getRequest( communityName, requestId, oids, values );
			}
			else if( target.equals( "SET" )){
				sh.setRequest( communityName, requestId, oids, values, types );
			}
			else if( target.equals( "TRAP" )){
				sh.receiveTrap( trap_enterpriseId, trap_controllerAdress, trap_trapHost );
			}
		}
		catch( Exception ex ){
			ex.printStackTrace();
		}
	}

}
