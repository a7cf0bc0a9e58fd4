/*
 * Accepts a client TCP connection on a proxy port, looks up the proxy and relay settings for it,
 * and opens a RelayConnection to the relay host, which forwards to the configured destination. It
 * then splits the traffic into four Task instances: two carry client bytes through messageStoreS
 * to the relay, and two carry relay bytes through messageStoreR back to the client. The shared
 * counters ProxyManager.currentConnSendS and currentConnSendR, guarded by ProxyManager.mutex, cap
 * concurrent sends. execute takes one unit of each, and the pump task that reads from the client
 * and the one that writes to it each give one back when they end.
 */
package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;
import ralvovan.core.main.SocketManager;

/**
 * Forwards the traffic of an accepted TCP socket to the destination via a relay host.
 * 
 */
public class TcpSendSocketPiper extends Task implements ParamNames, CoreTypes {
    /**
     * Receiver id from the proxy entry; it selects the relay in SocketManager.getRelayInfo and
     * goes into both message ids.
     */
    private String recvId;
    /**
     * Address and port of the accepted client, used as the source fields of the message ids.
     */
    private String host;
    private int port;
    /**
     * Destination the relay is asked to reach, taken from the proxy entry.
     */
    private String destHost;
    private int destPort;
    /**
     * Retry count, retry interval and destination timeouts; a value of 0 leaves its field out of
     * nextLast, except destConnTimeout, which falls back to the socket configuration.
     */
    private int retry = 0;
    private int retryInterval = 0;
    private int destConnTimeout = 0;
    private int destReadTimeout = 0;

    /**
     * Send and receive message ids; the anonymous tasks read messageIdS through
     * TcpSendSocketPiper.this after execute has returned, for logging and for
     * RelaySender.removeRandom.
     */
    private String messageIdS;
    private String messageIdR;

    private byte[] bytesS1 = null;
    private int lengthS1 = 0;
    private byte[] bytesS2 = null;
    private int lengthS2 = 0;

    public void execute() {
        DataSet relaySocketInfo = null;
        RelayConnection relayConnection = null;
        // True while this method holds one unit of both send counters that no pump task has taken
        // over, so the catch block knows whether to give them back.
        boolean slotTaken = false;

        try {
            // values is filled by the caller with the accepted socket, the proxy id and the local
            // proxy port as an Integer; a wrong type throws ClassCastException into the catch
            // block with no slot taken.
            Socket socket = (Socket) values[0];
            String id = (String) values[1];
            int portTcp = ((Integer) values[2]).intValue();
            long time = System.currentTimeMillis();
            String random = RelaySender.newRnadom();
            host = SocketHandler.getHostAddress(socket.getInetAddress());
            port = socket.getPort();
            if (Statics.stdout) System.out.println("#TcpSendSocketPiper: socket=" + socket);

            // gets proxy information
            String serverId = Statics.conf.getString("SERVER_CONF", "ID");
            DataSet proxyInfo = ProxyManager.getProxyInfo("tcp", id, portTcp);
            recvId = proxyInfo.getString("RECV_ID");
            destHost = proxyInfo.getString("HOST");
            destPort = proxyInfo.getInteger("PORT");
            retry = proxyInfo.getInteger("RETRY");
            retryInterval = proxyInfo.getInteger("RETRY_INTERVAL");
            String localhost = proxyInfo.getString("LOCAL_HOST");
            int localport = proxyInfo.getInteger("LOCAL_PORT");
            destConnTimeout = proxyInfo.getInteger("DEST_CONN_TIMEOUT");
            // A destination connect timeout of 0 in the proxy entry is replaced by SOCKET_CONF
            // CONN_TIMEOUT, so the header and RelayConnection both get the resolved value.
            if (destConnTimeout == 0) destConnTimeout = Statics.conf.getInteger("SOCKET_CONF", "CONN_TIMEOUT");
            destReadTimeout = proxyInfo.getInteger("DEST_READ_TIMEOUT");

            // gets relay information
            DataSet relayInfo = SocketManager.getRelayInfo(recvId);
            // Closes the client and returns before any send slot is taken, so the connection counters stay unchanged.
            if (relayInfo == null) {
                Statics.logger.printError("TcpSendSocketPiper: proxy port:" +  portTcp + " recvId [" + recvId + "] not found.");
                socket.close();
                return;
            }
            String relayHost = relayInfo.getString("HOST");
            int relayPort = relayInfo.getInteger("PORT");
            relayInfo.getInteger("RELAY_NO");
            float relayVersion = 0;
            String sver = relayInfo.getString("VERSION");
            // keeps only the "major.minor" part of the version
            if (sver.length() > 0) relayVersion = Util.toFloat(sver.substring(0, sver.indexOf(".", sver.indexOf(".") + 1)));

            // creates next headers
            String nextLast = "relayhost=" + Message.escape(relayHost) + ";" + "relayport" + "=" + relayPort + ";" + "proxyport" + "=" + portTcp + ";";
            // Each optional field is appended only when set, so with retry 3 and no other options
            // the header reads relayhost=...;relayport=...;proxyport=...;destretry=3; with host
            // values passed through Message.escape before entering the semicolon-separated list.
            if (retry > 0) nextLast += "destretry=" + retry + ";";
            if (retryInterval > 0) nextLast += "destretryi=" + retryInterval + ";";
            if (localhost.length() > 0) nextLast += "localhost=" + Message.escape(localhost) + ";";
            if (localport > 0) nextLast += "localport=" + localport + ";";
            if (destConnTimeout > 0) nextLast += "destctimeout=" + destConnTimeout + ";";
            if (destReadTimeout > 0) nextLast += "destrtimeout=" + destReadTimeout + ";";
            if (relayVersion > 0) nextLast += "recvver=" + relayVersion + ";";

            // creates the message id for sending and receiving, which sends to the next relay host
            messageIdS = Message.createSendMessageId("tcp", time, random, serverId, host, port, recvId, destHost, destPort, nextLast);
            messageIdR = Message.createRecvMessageId("tcp", time, random, serverId, host, port, recvId, destHost, destPort, nextLast);

            // waits for the number of connections under the maximum
            int maxsendcon = Statics.conf.getInteger("SERVER_CONF", "MAX_SEND_CONN");
            int mainctimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
            // Start of the wait, compared against SERVER_CONF CONN_TIMEOUT in seconds.
            long waittime = System.currentTimeMillis();
            while (true) {
                synchronized (ProxyManager.mutex) {
                    // A MAX_SEND_CONN of 0 or less disables the limit. At the limit the thread
                    // waits up to 1 s at a time on the mutex, woken early by a notifyAll from a
                    // releasing task, and gives up once CONN_TIMEOUT seconds have passed (30 gives
                    // 30000 ms); the client is then closed without touching the counters.
                    if ((maxsendcon > 0) && (ProxyManager.currentConnSendS >= maxsendcon)) {
                        if ((System.currentTimeMillis() - waittime) > (mainctimeout * 1000L)) {
                            Statics.logger.printError("TcpSendSocketPiper: " + messageIdS + " connection timeout (exceeded max concurrent connections " + maxsendcon + ")");
                            socket.close();
                            return;
                        }
                        try {
                            ProxyManager.mutex.wait(1000);
                        } catch (Exception e) {
                            if (Statics.stdout) e.printStackTrace();
                        }
                        continue;
                    }
                    // Both counters rise together here; each is later decremented by a different
                    // pump task, so neither increment may be dropped.
                    ProxyManager.currentConnSendS++;
                    ProxyManager.currentConnSendR++;
                    slotTaken = true;
                    if (Statics.stdout) System.out.println("#TCP proxyPort=" + portTcp + " max=" + maxsendcon + " sendS=" + ProxyManager.currentConnSendS + " sendR=" + ProxyManager.currentConnSendR);
                    // Wakes other pipers waiting on the mutex so they recheck the count.
                    ProxyManager.mutex.notifyAll();
                }

                // starts sending connection to the next relay host
                relayConnection = new RelayConnection(recvId, messageIdS, messageIdR, relayVersion, destConnTimeout);
                // If the relay connection cannot be started, the slot is given back here, clamped
                // at zero, and the client is closed; this return bypasses the catch block, so the
                // counters are not released twice.
                if (!relayConnection.start(socket)) {
                    synchronized (ProxyManager.mutex) {
                        ProxyManager.currentConnSendS--;
                        ProxyManager.currentConnSendR--;
                        if (ProxyManager.currentConnSendS < 0) ProxyManager.currentConnSendS = 0;
                        if (ProxyManager.currentConnSendR < 0) ProxyManager.currentConnSendR = 0;
                        ProxyManager.mutex.notifyAll();
                    }
                    try {
                        socket.close();
                    } catch (Exception e) {
                        if (Statics.stdout) e.printStackTrace();
                    }
                    return;
                }
                BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
                BufferedOutputStream bout = new BufferedOutputStream(socket.getOutputStream());
                // Registers the client socket and its buffered streams under messageIdS; the
                // returned DataSet carries the MessageStore that buffers data read from the
                // client.
                relaySocketInfo = RelaySocketManager.addRelaySocketInfoProxyToHost("send_host", messageIdS, socket, bin, bout);

                // starts threads
                MessageStore messageStoreS = null;
                // Each MESSAGE entry is read while holding the monitor of the DataSet it belongs
                // to.
                synchronized (relaySocketInfo) {
                    messageStoreS = (MessageStore) relaySocketInfo.getObject("MESSAGE");
                }
                // Client-side connection built from the registered socket info, while
                // relayConnection is the link to the relay host.
                RelayConnection relayConnectionSend = new RelayConnection(messageIdS, messageIdS, messageIdR, relaySocketInfo);
                DataSet relaySocketInfoRelay = relayConnection.getRelaySocketInfo();
                MessageStore messageStoreR = null;
                synchronized (relaySocketInfoRelay) {
                    messageStoreR = (MessageStore) relaySocketInfoRelay.getObject("MESSAGE");
                }
                // Keys and nonces for each direction arrive as strings in the relay socket info;
                // ISO8859_1 maps each char from 0 to 255 to one byte, so byte values pass through
                // unchanged. The S pair goes to the reader of client data, the R pair to the
                // reader of relay data.
                byte[] keyS = Util.toText(relaySocketInfoRelay.getString("SECRET_KEY_S")).getBytes("ISO8859_1");
                byte[] nonceS = Util.toText(relaySocketInfoRelay.getString("NONCE_S")).getBytes("ISO8859_1");
                byte[] keyR = Util.toText(relaySocketInfoRelay.getString("SECRET_KEY_R")).getBytes("ISO8859_1");
                byte[] nonceR = Util.toText(relaySocketInfoRelay.getString("NONCE_R")).getBytes("ISO8859_1");
                // Reads client data (logged SEND<-dest) into messageStoreS via receiveDest. Its
                // finally block runs on both success and exception, drops the random entry for
                // messageIdS and gives back one unit of currentConnSendR.
                RelayReceiver relayReceiver = new RelayReceiver(messageStoreS, keyS, nonceS, relayVersion) {
                    public void execute() {
                        RelaySender relaySender = (RelaySender) values[0];
                        RelayConnection relayConnection = (RelayConnection) values[1];
                        RelayConnection relayConnectionRelay = (RelayConnection) values[2];
                        long size = 0;
                        try {
                            size = receiveDest(relaySender, relayConnection, relayConnectionRelay);
                        } catch (Exception e) {
                            if (Statics.stdout) e.printStackTrace();
                            return;
                        } finally {
                            RelaySender.removeRandom(TcpSendSocketPiper.this.messageIdS);
                            // Parsing messageIdS only enriches the notice; a parse failure leaves
                            // it empty and the log line is still written.
                            String notice = "";
                            try {
                                Message message = new Message(TcpSendSocketPiper.this.messageIdS);
                                notice = Statics.notice("[" + Statics.idPrefix(message.recvId) + "] client sending end " + message.protocolType.toUpperCase() + ":" + portTcp + "(" + message.port + ") size:" + size);
                            } catch (Exception e) {
                            }
                            Statics.logger.printNotice("SEND<-dest: " + TcpSendSocketPiper.this.messageIdS + " end R:" + size + notice);
                            synchronized (ProxyManager.mutex) {
                                ProxyManager.currentConnSendR--;
                                if (ProxyManager.currentConnSendR < 0) ProxyManager.currentConnSendR = 0;
                                ProxyManager.mutex.notifyAll();
                            }
                        }
                    }
                };
                // Drains messageStoreS to the relay host (SEND->relay) through sendRelay; this
                // task releases no counter.
                RelaySender relaySender = new RelaySender(messageStoreS) {
                    public void execute() {
                        RelayReceiver relayReceiver = (RelayReceiver) values[0];
                        RelayConnection relayConnection = (RelayConnection) values[1];
                        long size = 0;
                        try {
                            size = sendRelay(relayReceiver, relayConnection, true);
                        } catch (Exception e) {
                            if (Statics.stdout) e.printStackTrace();
                            return;
                        } finally {
                            Statics.logger.printNotice("SEND->relay: " + TcpSendSocketPiper.this.messageIdS + " end W:" + size);
                        }
                    }
                };
                // Reads the relay's reply (SEND<-relay) into messageStoreR via receiveRelay,
                // passing null as its third argument.
                RelayReceiver relayReceiverR = new RelayReceiver(messageStoreR, keyR, nonceR, relayVersion) {
                    public void execute() {
                        RelaySender relaySender = (RelaySender) values[0];
                        RelayConnection relayConnection = (RelayConnection) values[1];
                        long size = 0;
                        try {
                            size = receiveRelay(relaySender, relayConnection, null);
                        } catch (Exception e) {
                            if (Statics.stdout) e.printStackTrace();
                            return;
                        } finally {
                            Statics.logger.printNotice("SEND<-relay: " + TcpSendSocketPiper.this.messageIdS + " end R:" + size);
                        }
                    }
                };
                // Writes relay data back to the client (SEND->dest) via sendDest and, in its
                // finally block, gives back one unit of currentConnSendS.
                RelaySender relaySenderR = new RelaySender(messageStoreR) {
                    public void execute() {
                        RelayReceiver relayReceiver = (RelayReceiver) values[0];
                        RelayConnection relayConnection = (RelayConnection) values[1];
                        Socket socket = (Socket) values[2];
                        long size = 0;
                        try {
                            size = sendDest(relayReceiver, relayConnection);
                        } catch (Exception e) {
                            if (Statics.stdout) e.printStackTrace();
                            return;
                        } finally {
                            // When ProxyManager.tcpHalfClose allows it for this socket,
                            // shutdownOutput sends a TCP FIN so the client sees end of stream
                            // while its own sending direction stays open.
                            if ((ProxyManager.tcpHalfClose(socket)) && (socket != null)) {
                                try {
                                    socket.shutdownOutput();
                                } catch (Exception ee) {
                                    if (Statics.stdout) ee.printStackTrace();
                                }
                            }
                            String notice = "";
                            try {
                                Message message = new Message(TcpSendSocketPiper.this.messageIdS);
                                notice = Statics.notice("[" + Statics.idPrefix(message.recvId) + "] client receiving end " + message.protocolType.toUpperCase() + ":" + portTcp + "(" + message.port + ") size:" + size);
                            } catch (Exception e) {
                            }
                            Statics.logger.printNotice("SEND->dest: " + TcpSendSocketPiper.this.messageIdS + " end W:" + size + notice);
                            synchronized (ProxyManager.mutex) {
                                ProxyManager.currentConnSendS--;
                                if (ProxyManager.currentConnSendS < 0) ProxyManager.currentConnSendS = 0;
                                ProxyManager.mutex.notifyAll();
                            }
                        }
                    }
                };
                // Each task gets its peer and the connection it works on before any of them is
                // handed over; relaySenderR also gets the client socket for the half-close.
                relayReceiverR.init(new Object[] {relaySenderR, relayConnection});
                relaySenderR.init(new Object[] {relayReceiverR, relayConnectionSend, socket});
                relayReceiver.init(new Object[] {relaySender, relayConnectionSend, relayConnection});
                relaySender.init(new Object[] {relayReceiver, relayConnection});
                // Cleared before the tasks are added, because from here on the counters belong to
                // the finally blocks of relayReceiver and relaySenderR.
                slotTaken = false;
                Statics.sockets.add(relayReceiverR);
                Statics.sockets.add(relaySenderR);
                Statics.sockets.add(relayReceiver);
                Statics.sockets.add(relaySender);
                // One successful setup ends the task here. The pump tasks then own the socket and
                // release the counters themselves; an exception before that gives them back below.
                return;
            }
        } catch (Exception e) {
            // Reached by exceptions anywhere above, including the lookups before any slot was
            // taken; in that case only the error is logged.
            if (Statics.stdout) e.printStackTrace();
            Statics.logger.printError("TcpSendSocketPiper: " + messageIdS + " " + e);
            // A slot taken before the pump tasks were added is given back, and the sockets are closed.
            if (slotTaken) {
                synchronized (ProxyManager.mutex) {
                    ProxyManager.currentConnSendS--;
                    ProxyManager.currentConnSendR--;
                    ProxyManager.mutex.notifyAll();
                }
                // Closes the relay link and unregisters the client socket info, each only if it
                // was created before the failure.
                if (relayConnection != null) relayConnection.closeRelaySocketInfo();
                if (relaySocketInfo != null) RelaySocketManager.removeRelaySocketInfo(relaySocketInfo);
                try {
                    ((Socket) values[0]).close();
                } catch (Exception ee) {
                    if (Statics.stdout) ee.printStackTrace();
                }
            }
        }
    }
}
