/*
 * Builds and parses message IDs made of '_'-separated parts at fixed positions, optionally
 * followed by '#' and ';'-separated name=value connection attributes. The constructor splits an ID
 * into the public fields, with host parts written as host$port. Ctrl IDs use a shorter layout with
 * id and count at positions 2 and 3. The create methods write the same layouts, passing ids and
 * hosts through escape, and the parser decodes them again. getMaskMessageId reparses an ID and
 * rebuilds it with host names replaced by fixed placeholders.
 */
package ralvovan.core.socket;

import java.io.IOException;

import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;

public class Message implements ParamNames,CoreTypes
{
  public String messageId = null;

  public String protocolType = null;

  public String socketType = null;
  public int count = 0;

  public String host = null;
  public int port = 0;

  public String destHost = null;
  public int destPort = 0;

  public String id = null;
  public String recvId = null;

  public long timestamp = 0;

  public String random = null;
  public String connAttr = null;

  public byte[] bytes = null;
  public long offset = 0;

  /**
   * Positions of the parts in a send or recv ID; ARRAY_NUM_MESSAGE_ID is their count.
   */
  public static final int MESSAGE_ID_INDEX_PROTOCOL_TYPE = 0;
  public static final int MESSAGE_ID_INDEX_SOCKET_TYPE   = 1;
  public static final int MESSAGE_ID_INDEX_ID            = 2;
  public static final int MESSAGE_ID_INDEX_HOST          = 3;
  public static final int MESSAGE_ID_INDEX_RECV_ID       = 4;
  public static final int MESSAGE_ID_INDEX_DEST_HOST     = 5;
  public static final int MESSAGE_ID_INDEX_TIMESTAMP     = 6;
  public static final int MESSAGE_ID_INDEX_RANDOM        = 7;
  public static final int MESSAGE_ID_INDEX_COUNT         = 8;
  public static final int ARRAY_NUM_MESSAGE_ID           = 9;

  /**
   * In a ctrl ID the count sits where a send or recv ID has its host part.
   */
  public static final int MESSAGE_ID_INDEX_CTRL_ID       = 2;
  public static final int MESSAGE_ID_INDEX_CTRL_COUNT    = 3;

  public Message(){}

  public Message(String messageId) throws IOException
  {
    // A null ID leaves every field at its default.
    if (messageId == null) return;
    parseMessageId(messageId);
  }
 
  private void parseMessageId(String messageId) throws IOException
  {
    try
    {
      this.messageId = messageId;
      if (this.messageId != null)
      {
        // Only the last '#' splits off the attributes, so the attribute text itself cannot contain
        // '#'.
        int index = messageId.lastIndexOf("#");
        if (index != -1)
        {
          connAttr = messageId.substring(index + 1,messageId.length());
          this.messageId = messageId.substring(0,index);
        }
      }

      String[] values = new String[Message.ARRAY_NUM_MESSAGE_ID];
      values = Util.split(values,"_",this.messageId);

      this.protocolType = values[Message.MESSAGE_ID_INDEX_PROTOCOL_TYPE];
      this.socketType = values[Message.MESSAGE_ID_INDEX_SOCKET_TYPE];
      this.id = values[Message.MESSAGE_ID_INDEX_ID];

      // The host part has the form host$port, so h1$8080 gives host h1 and port 8080; without a
      // '$' both stay unset.
      if (values[Message.MESSAGE_ID_INDEX_HOST] != null)
      {
        int index1 = values[Message.MESSAGE_ID_INDEX_HOST].indexOf("$");
        if (index1 != -1)
        {
          this.host = values[Message.MESSAGE_ID_INDEX_HOST].substring(0,index1);
          this.port = Util.toInteger(values[Message.MESSAGE_ID_INDEX_HOST].substring(index1 + 1,values[Message.MESSAGE_ID_INDEX_HOST].length()));
        }
      }

      this.recvId = values[Message.MESSAGE_ID_INDEX_RECV_ID];

      if (values[Message.MESSAGE_ID_INDEX_DEST_HOST] != null)
      {
        int index2 = values[Message.MESSAGE_ID_INDEX_DEST_HOST].indexOf("$");
        if (index2 != -1)
        {
          this.destHost = values[Message.MESSAGE_ID_INDEX_DEST_HOST].substring(0,index2);
          this.destPort = Util.toInteger(values[Message.MESSAGE_ID_INDEX_DEST_HOST].substring(index2 + 1,values[Message.MESSAGE_ID_INDEX_DEST_HOST].length()));
        }
      }

      // Parsed in GMT to match the formatting in createMessageId.
      this.timestamp = Util.parseDate(values[Message.MESSAGE_ID_INDEX_TIMESTAMP],"GMT");
      this.random = values[Message.MESSAGE_ID_INDEX_RANDOM];
      this.count = Util.toInteger(values[Message.MESSAGE_ID_INDEX_COUNT]);

      // For ctrl the fields are read again from the shorter layout, so tcp_ctrl_abc_3 gives id abc
      // and count 3.
      if ((socketType != null) && (socketType.equals("ctrl")))
      {
        this.id = values[Message.MESSAGE_ID_INDEX_CTRL_ID];
        this.count = Util.toInteger(values[Message.MESSAGE_ID_INDEX_CTRL_COUNT]);
      }
      // Decoding comes last so the ctrl id is decoded as well.
      this.id = Util.decodeHexEscape(this.id,'%');
      this.host = Util.decodeHexEscape(this.host,'%');
      this.recvId = Util.decodeHexEscape(this.recvId,'%');
      this.destHost = Util.decodeHexEscape(this.destHost,'%');
    }
    catch (Exception e){ throw new IOException(e); }
  }

  /**
   * Finds name= at the start of connAttr or right after a ';' and returns the decoded text up to
   * the next ';'. With a=1;b=2; the name b gives 2, but a pair with no ';' after it, as b in
   * a=1;b=2, gives the empty string.
   */
  public String getSendAttr(String name)
  {
    if ((connAttr == null) || (connAttr.length() == 0)) return "";

    String str = name + "=";
    int index1 = -1;
    int index2 = -1;
    if (connAttr.startsWith(str)) index1 = 0;
    else
    {
      index1 = connAttr.indexOf(";" + str);
      // Step past the ';' so index1 points at the name.
      if (index1 != -1) index1++;
    }

    String value = "";
    if (index1 != -1)
    {
      index2 = connAttr.indexOf(";",index1 + str.length());
      if (index2 != -1) value = connAttr.substring(index1 + str.length(),index2);
    }
    return Util.decodeHexEscape(value,'%');
  }

  public static String createCtrlMessageId(String id,int count)
  {
    return createMessageId("tcp","ctrl",count,0,null,id,null,0,"",null,0,null);
  }

  public static String createSendMessageId(String protocolType,long timestamp,String random,String id,String host,int port,String recvId,String destHost,int destPort,String connAttr)
  {
    return createMessageId(protocolType,"send",0,timestamp,random,id,host,port,recvId,destHost,destPort,connAttr);
  }

  public static String createRecvMessageId(String protocolType,long timestamp,String random,String id,String host,int port,String recvId,String destHost,int destPort,String connAttr)
  {
    return createMessageId(protocolType,"recv",0,timestamp,random,id,host,port,recvId,destHost,destPort,connAttr);
  }

  private static String createMessageId(String protocolType,String socketType,int count,long timestamp,String random,String id,String host,int port,String recvId,String destHost,int destPort,String connAttr)
  {
    // Random is written only when a host is given.
    String ran = ((host != null) && (host.length() > 0)) ? random : "";
    // In a ctrl ID empty parts are dropped together with their '_', which makes it come out as
    // tcp_ctrl_<id>_<count>; send and recv IDs keep an empty part, so each part stays at its
    // position. A negative count is left out.
    String none = socketType.equals("ctrl") ? "" : "_";
    // For example, a send ID with port 1, an empty recvId, no destHost, timestamp 0, random r and
    // count 0 comes out as tcp_send_<id>_<host>$1____r_0, with escaped id and host, keeping
    // positions 4 to 6 empty among its nine parts.
    String str = protocolType + "_" + socketType + "_"
               + ((id != null) && (id.length() > 0) ? escape(id) + "_" : none)
               + ((host != null) && (host.length() > 0) ? escape(host) + "$" + port + "_" : none)
               + ((recvId != null) && (recvId.length() > 0) ? escape(recvId) + "_" : none)
               + ((destHost != null) && (destHost.length() > 0) ? escape(destHost) + "$" + destPort + "_" : none)
               + ((timestamp > 0) ? Util.formatDate(timestamp,"GMT") + "_" : none)
               + ((ran != null) && (ran.length() > 0) ? ran + "_" : none)
               + ((count > -1) ? "" + count : "");
    String messageId = null;
    // The attribute text is appended unescaped after '#', where the constructor splits it off
    // again.
    if ((connAttr != null) && (connAttr.length() > 0)) messageId = str + "#" + connAttr;
    else                                               messageId = str;
    return messageId;
  }

  public static String escape(String str)
  {
    return Util.encodeHexEscape(str,'%',new char[]{'.','-',' ',',','[',']','<','>'});
  }

  /**
   * Host names become SEND_HOST and RECV_HOST while ports and the other parts are kept; if parsing
   * fails the empty string is returned.
   */
  public static String getMaskMessageId(String messageId)
  {
    String str = "";
    try
    {
      Message message = new Message(messageId);
      String none = "ctrl".equals(message.socketType) ? "" : "_";
      str = message.protocolType + "_" + message.socketType + "_"
                 + ((message.id != null) && (message.id.length() > 0) ? escape(message.id) + "_" : none)
                 + ((message.host != null) && (message.host.length() > 0) ? "SEND_HOST$" + message.port + "_" : none)
                 + ((message.recvId != null) && (message.recvId.length() > 0) ? escape(message.recvId) + "_" : none)
                 + ((message.destHost != null) && (message.destHost.length() > 0) ? "RECV_HOST$" + message.destPort + "_" : none)
                 + ((message.timestamp > 0) ? Util.formatDate(message.timestamp,"GMT") + "_" : none)
                 + ((message.random != null) && (message.random.length() > 0) ? message.random + "_" : none)
                 + ((message.count > -1) ? "" + message.count: "");
      if ((message.connAttr != null) && (message.connAttr.length() > 0)) str = str + "#" + message.connAttr;
    }
    catch (Exception e){ if (Statics.stdout) e.printStackTrace(); }
    return str;
  }

}
