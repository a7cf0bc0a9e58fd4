/*
 * Moves relayed bytes into a MessageStore in two directions, with an optional XOR stream and
 * per-block tags when a key is set. receiveDest reads from a destination connection, XORs each
 * byte with the current block from Encrypt.blockCC20, and adds the result to the store. After
 * every PORY1305_TARGET_DATA_SIZE bytes it computes a tag with Encrypt.tagPory1305 and writes it
 * to the other connection. receiveRelay reads the relay stream, handles control bytes (escape,
 * noop, reset, terminate), and checks or forwards the 16-byte tag that follows each block. Both
 * methods finish by setting closed, stopping the store and notifying its waiters under the store's
 * monitor, which is also the lock closed() and terminated() read under.
 */
package ralvovan.core.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.serv.Task;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;

/**
 * Runs as a Task, but execute does nothing; callers drive it through receiveDest or receiveRelay,
 * whichever matches the side of the relay it serves.
 */
public class RelayReceiver extends Task implements ParamNames, CoreTypes{

  /**
   * Shared with the sender side; its monitor guards closed and terminated, and the stream counters
   * and tag writes go through it.
   */
  protected MessageStore messageStore;
  protected boolean closed = false;
  /**
   * Set only by receiveRelay when a CTRL_CODE_TERMINATE byte arrives, and passed on to closeInput
   * when the relay input closes.
   */
  protected boolean terminated = false;

  /**
   * When null, no XOR or tag work is done and payload bytes pass through unchanged.
   */
  protected byte[] key = null;
  protected float recvVersion;
  /**
   * Current XOR block, indexed by the running byte count br modulo its length. counterCC20 is the
   * counter for the next block to derive.
   */
  protected byte[] blockCC20 = null;
  protected int counterCC20 = 0;
  protected byte[] nonceCC20 = null;  
  /**
   * Extra data mixed into every tag. Both directions build it in the constructor from the same
   * header fields.
   */
  protected byte[] aadCC20 = null;
  /**
   * Tag for the final partial block, or the tag received at the end, returned by getAuthTag.
   */
  protected byte[] tagCC20End = null;

  /**
   * Only derives the nonce, the first block and the aad when a key is given. The first block uses
   * counter 0 and leaves counterCC20 at 1, so the receive loops fetch the next block with counter
   * 1 after 64 bytes.
   */
  public RelayReceiver(MessageStore messageStore, byte[] key, byte[] nonceCC20
      , float recvVersion) throws IOException {
    super();
    this.messageStore = messageStore;
    this.key = key;
    this.recvVersion = recvVersion;

    if (this.key != null) {
      Message header = new Message(messageStore.getMessageId());
      String linkData = header.id + "_" + header.host + "_" + header.port + "_" + header.recvId + "_" + header.destHost + "_" + header.destPort + "_" + header.timestamp + "_" + header.random;

        this.nonceCC20 = nonceCC20;

        blockCC20 = Encrypt.blockCC20(key, counterCC20++, this.nonceCC20);
        // The aad joins the string forms of the header's port and timestamp. For example, port
        // 8080 and timestamp 123 give the bytes of "8080123" in ISO-8859-1.
        aadCC20 = (""+header.port + header.timestamp).getBytes("ISO8859_1");    
    }
  }

  public void execute() {
  }

  /**
   * Relays bytes read from relayConnection into the store, XORed when a key is set, and sends one
   * tag per full block to relayConnectionEX. It returns the store's total once input ends or
   * fails.
   */
  public long receiveDest(RelaySender sender, RelayConnection relayConnection, RelayConnection relayConnectionEX) {
    try {
      InputStream is = relayConnection.getInputStream();

      int dataSize = Statics.conf.getInteger("SERVER_CONF", "DATA_SIZE");
      // A configured size of 0 falls back to DEFAULT_DATA_SIZE.
      if (dataSize == 0) { dataSize = DEFAULT_DATA_SIZE; }
      byte[] data = new byte[dataSize];
      int n = -1;
      long relayBytes = 0;
      // Total bytes XORed so far. It picks the position inside the current block and decides when
      // a new block or a tag is due.
      long br = 0;
      // Start of the current one-second window for reporting throughput by relay type.
      long nextTime = System.currentTimeMillis();

      int blockSize = PORY1305_TARGET_DATA_SIZE;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();      
      // baos collects the bytes for the next tag and is cleared after each full block. baosBak
      // collects the bytes to store.
      ByteArrayOutputStream baosBak = new ByteArrayOutputStream();    

      while ((n = is.read(data, 0, data.length)) != -1) {
        // Stop reading once the sender side has closed.
        if (sender.closed()) { break; }
        if (n == 0) {
          continue;
        }
        // Per-read throttle chosen by relay type; a positive delay pauses before the bytes are
        // processed.
        long delay = RelayConnection.getSpeedDelayTime(messageStore.getRelayType());
        if (delay > 0) { 
          Thread.sleep(delay); 
        }

        relayConnection.updateInput();

        if (key != null) {
          OutputStream os = relayConnectionEX.getOutputStream();
          for (int i = 0; i < n; i++) {
            int b1 = (data[i] & 0xFF);
            int b2 = (blockCC20[(int)(br%blockCC20.length)] & 0xFF);
            int b = b1 ^ b2;
            baos.write(b);
            baosBak.write(b);            
            br++;
            // br turns negative only if the long counter wraps, and then the relay is aborted.
            if (br < 0) { 
              throw new IOException("Exceeded maximum size " + Long.MAX_VALUE); 
            }
            // After every 64 bytes the next block is derived. For example, after br reaches 64 the
            // block with counter 1 replaces the one with counter 0.
            if (br % 64 == 0) {
              blockCC20 = Encrypt.blockCC20(key, counterCC20++, nonceCC20);
            }

            // Only a full block of blockSize bytes gets a tag here. A partial block at the end of
            // the stream is tagged after the loop as tagCC20End.
            if (br % blockSize == 0) {
              byte[] contentBytes = baos.toByteArray();
              baos.reset();
              byte[] tagCC20 = Encrypt.tagPory1305(key, nonceCC20, contentBytes, 0, contentBytes.length, aadCC20);

              if (Statics.stdout) { System.out.println("#receiveDest tagCC20=" + Util.toHex(new String(tagCC20, "8859_1"))); }

              contentBytes = baosBak.toByteArray();
              baosBak.reset();

              // The block's bytes are added to the store before its tag is written to
              // relayConnectionEX.
              messageStore.add(contentBytes);
              relayBytes += contentBytes.length;

              messageStore.writeWaitFor(os, tagCC20);
            }  
          }

          // Bytes of an unfinished block are still added to the store at the end of each read.
          // Their tag waits for the block to fill up or for the stream to end.
          if (baosBak.size() > 0) { 
            byte[] contentBytes = baosBak.toByteArray();
            baosBak.reset();

            messageStore.add(contentBytes);
            relayBytes += contentBytes.length;
          }

        } else {
          // Without a key, each read is copied to a new array of exactly n bytes and stored
          // unchanged.
          byte[] contentBytes = new byte[n];
          System.arraycopy(data, 0, contentBytes, 0, contentBytes.length);
          messageStore.add(contentBytes);
          relayBytes += n;
        }

        // Once at least a whole second has passed, the bytes counted in this window are reported
        // and the count restarts.
        if ((System.currentTimeMillis() - nextTime)/1000 > 0) {
          RelayConnection.addInputDataSize(messageStore.getRelayType(), relayBytes);
          relayBytes = 0;
          nextTime = System.currentTimeMillis();
        }
      }

      // The end tag covers only the bytes since the last full block. With none left it is 16 zero
      // bytes, the same value receiveRelay expects in that case.
      if (key != null) {
        if (baos.size() > 0) { 
          byte[] contentBytes = baos.toByteArray();
          baos.reset();

          tagCC20End = Encrypt.tagPory1305(key, nonceCC20, contentBytes, 0, contentBytes.length, aadCC20);
        } else {
          tagCC20End = new byte[16];        
        }                
      }
      RelayConnection.addInputDataSize(messageStore.getRelayType(), relayBytes);

    } catch (Exception e) {
      if (Statics.stdout) { e.printStackTrace(); }
    } finally {
      // Setting closed and stopping the store under its monitor, then calling notifyAll, wakes
      // threads waiting on the store so they see the end.
      synchronized (messageStore) {
        closed = true;
        messageStore.stop();
        messageStore.notifyAll();
      }      
      // This path never reports termination to closeInput.
      relayConnection.closeInput(false);
    }
    return messageStore.getTotal();
  }

  /**
   * Returns null if no end tag was produced, which happens with no key in receiveDest or before a
   * terminate arrives in receiveRelay.
   */
  public byte[] getAuthTag() {
    try {
      if (tagCC20End != null) {
        if (Statics.stdout) { System.out.println("#getAuthTag tagCC20End=" + Util.toHex(new String(tagCC20End, "8859_1"))); }
      }      
    } catch (Exception e) {
      if (Statics.stdout) { e.printStackTrace(); }
    }
    return tagCC20End;
  }

  /**
   * Reads the relay stream from relayConnectionA and stores the payload. On read failures it
   * reconnects until readTimeout seconds pass with no processed read. It returns the store's
   * total.
   */
  public long receiveRelay(RelaySender sender, RelayConnection relayConnectionA, RelayConnection relayConnectionEX) {
    byte[] terminateBytes = null;
    try {
      long relayStartTime = System.currentTimeMillis();

      int readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");

      int dataSize = Statics.conf.getInteger("SERVER_CONF", "DATA_SIZE");
      if (dataSize == 0) { dataSize = DEFAULT_DATA_SIZE; }
      byte[] data = new byte[dataSize];

      int b, n = -1;
      boolean isEscaped = false;
      boolean isError = false;
      // resetMode holds CTRL_CODE_RESET while the offset text is being collected. pendingReset
      // counts the payload bytes still to skip after a reset.
      int resetMode = 0;
      long pendingReset = 0;
      String resetBuf = "";
      long br = 0;
      int blockSize = PORY1305_TARGET_DATA_SIZE;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayOutputStream baosBak = new ByteArrayOutputStream();

      InputStream is = null;

      // Each pass uses the connection's current input stream, so after a reconnect the next pass
      // reads from the new stream. The codec state and buffers carry over between passes.
      while (true) {
        is = null;
        try {
          is = relayConnectionA.getInputStream();
          if (is == null) { break; }

          n = -1;
          long relayBytes = 0;
          long nextTime = System.currentTimeMillis();

          while ((n = is.read(data, 0, data.length)) != -1) {
            if (sender.closed()) { break; } 
            if (n == 0) {
              continue;
            }

            long delay = RelayConnection.getSpeedDelayTime(messageStore.getRelayType());
            if (delay > 0) { 
              Thread.sleep(delay); 
            }

            relayConnectionA.updateInput();

            for (int i = 0; i < n; i++) {
              b = (data[i] & 0xFF);
              // After CTRL_CODE_ESCAPE, the next byte is treated as payload even if it equals a
              // control code.
              if (!isEscaped) { 
                if (resetMode == CTRL_CODE_RESET) {
                  // reset info is the resend offset, terminated by a newline
                  if (b == '\n') {
                    int resetOffset = Util.toInteger(resetBuf);
                    // The skip count is the bytes already received past the sender's resend
                    // offset. For example, with a total of 1000 and an offset of 900, the next 100
                    // payload bytes are dropped.
                    pendingReset = messageStore.getCurrentTotal() - resetOffset;

                    if (resetOffset > messageStore.getCurrentTotal()) {
                      Statics.logger.printError("RelayReceiver: invalid resetOffset. " + messageStore.getMessageId() + " " + resetOffset + " > " + messageStore.getCurrentTotal());
                      isError = true;
                      break;
                    }

                    resetMode = 0;
                    resetBuf = "";
                    if (Statics.stdout) { System.out.println("#RelayReceiver: reset start " + messageStore.getMessageId() + " resetOffset=" + resetOffset + " total=" + messageStore.getCurrentTotal() + " skip=" + pendingReset); }
                    continue;
                  }
                  resetBuf += new String(new char[]{(char)b});

                  // Offset text longer than 64 characters is rejected as an error.
                  if (resetBuf.length() > 64) {
                    Statics.logger.printError("RelayReceiver: invalid resetInfo. " + messageStore.getMessageId() + " " + resetBuf);
                    isError = true;
                    break;
                  }
                  continue;
                } else if (b == CTRL_CODE_ESCAPE) {
                  if (Statics.stdout) { System.out.println("#CTRL_CODE_ESCAPE"); }
                  isEscaped = true;
                  continue;
                } else if (b == CTRL_CODE_NOOP) {
                  if (Statics.stdout) { System.out.println("#CTRL_CODE_NOOP"); }
                  continue;
                } else if (b == CTRL_CODE_RESET) {
                  if (Statics.stdout) { System.out.println("#CTRL_CODE_RESET"); }
                  if (Statics.stdout) { System.out.println("#RelayReceiver: reset receive " + messageStore.getMessageId() + " total=" + messageStore.getCurrentTotal()); }
                  resetMode = CTRL_CODE_RESET;
                  continue;
                } else if (b == CTRL_CODE_TERMINATE) {
                  if (Statics.stdout) { System.out.println("#CTRL_CODE_TERMINATE"); }
                  // Any bytes after the terminate code in this read are kept as the start of the
                  // final 16-byte tag.
                  if ((i+1) < n) {
                    terminateBytes = new byte[n-(i+1)];
                    System.arraycopy(data, i+1, terminateBytes, 0, terminateBytes.length);
                  }
                  terminated = true;
                  break;
                }
              }
              isEscaped = false;

              // Skipped resent bytes never reach the XOR state, the counters or the store, so the
              // stream position stays where it was before the resend.
              if (pendingReset > 0) {
                pendingReset--;
                continue;
              }

              if (key != null) {
                // With a key, baosBak keeps the bytes as received, and the tag is computed over
                // them. baos gets the XORed bytes that go to the store.
                baosBak.write(b);                

                int b1 = b;
                // This must match the sender's br positions exactly; a byte lost or counted twice
                // desynchronises both the XOR and the tags.
                int b2 = (blockCC20[(int)(br%blockCC20.length)] & 0xFF);
                int v = b1 ^ b2;

                br++;
                baos.write(v);
                messageStore.setCurrentTotal(messageStore.getCurrentTotal()+1);

                if (br < 0) { 
                  throw new IOException("Exceeded maximum size " + Long.MAX_VALUE); 
                }
                if (br % 64 == 0) {
                  blockCC20 = Encrypt.blockCC20(key, counterCC20++, nonceCC20);
                }

                if (br % blockSize == 0) {
                  // the decrypted bytes of this read stay in baos until the tag is checked
                  byte[] contentBytes = baosBak.toByteArray();
                  baosBak.reset();

                  byte[] tagCC20 = Encrypt.tagPory1305(key, nonceCC20, contentBytes, 0, contentBytes.length, aadCC20);

                  if (Statics.stdout) { System.out.println("#receiveRelay tagCC20A1=" + Util.toHex(new String(tagCC20, "8859_1"))); }

                  byte[] tagCC20Bak = new byte[16];
                  // The 16 tag bytes follow the block directly in the stream. tagCC20L is how many
                  // of them are already in this read.
                  int tagCC20L = n - (i+1);

                  if (tagCC20L >= tagCC20Bak.length) {
                    for (int j = 0; j < tagCC20Bak.length; j++) {
                      tagCC20Bak[j] = data[(i+1)+j];
                    }

                    if (Statics.stdout) { System.out.println("#receiveRelay tagCC20B1=" + Util.toHex(new String(tagCC20Bak, "8859_1"))); }

                    if (!Util.equalsBytes(tagCC20, 0, tagCC20.length, tagCC20Bak, 0, tagCC20Bak.length)) {
                      String emsg = "Authenticated tag mismatch";                      
                      isError = true;
                      Statics.logger.printError("RelayReceiver: " + relayConnectionA.getMessageId() + Statics.error(emsg));
                      // A mismatch aborts the pass. Because isError is set, the outer handler
                      // gives up instead of reconnecting.
                      throw new IOException(emsg);
                    }

                    // This skips the tag bytes so they are neither parsed as control codes nor
                    // counted as payload. For example, with a boundary at i=10, the tag occupies
                    // 11 to 26 and the loop resumes at 27.
                    i += tagCC20Bak.length;
                    relayBytes -= tagCC20Bak.length;

                  } else {
                    for (int j = 0; j < tagCC20L; j++) {
                      tagCC20Bak[j] = data[(i+1)+j];
                    }
                    // The tag spans two reads, so the missing bytes are read one at a time from
                    // the stream. For example, with 4 bytes present, 12 more are read.
                    int readStart = tagCC20Bak.length - tagCC20L;
                    for (int j = 0; j < readStart; j++) {
                      b = is.read();
                      tagCC20Bak[tagCC20L + j] = (byte)b;
                    }

                    if (Statics.stdout) { System.out.println("#receiveRelay tagCC20B2=" + Util.toHex(new String(tagCC20Bak, "8859_1"))); }

                    if (!Util.equalsBytes(tagCC20, 0, tagCC20.length, tagCC20Bak, 0, tagCC20Bak.length)) {
                      String emsg = "Authenticated tag mismatch";                      
                      isError = true;
                      Statics.logger.printError("RelayReceiver: " + relayConnectionA.getMessageId() + Statics.error(emsg));
                      throw new IOException(emsg);
                    }

                    relayBytes -= tagCC20Bak.length;
                    // Nothing after the tag is left in this buffer, so the byte loop ends.
                    break;
                  }
                }  

              } else {
                // Without a key, tags are not checked; each one is forwarded to relayConnectionEX
                // after its block is added to the store.
                OutputStream os = relayConnectionEX.getOutputStream();

                br++;
                baosBak.write(b);
                baos.write(b);
                messageStore.setCurrentTotal(messageStore.getCurrentTotal()+1);

                if (br < 0) { 
                  throw new IOException("Exceeded maximum size " + Long.MAX_VALUE); 
                }

                if (br % blockSize == 0) {
                  byte[] contentBytes = baos.toByteArray();
                  baos.reset();

                  messageStore.add(contentBytes);
                  relayBytes += contentBytes.length;

                  contentBytes = baosBak.toByteArray();
                  baosBak.reset();

                  byte[] tagCC20Bak = new byte[16];
                  int tagCC20L = n - (i+1);

                  if (tagCC20L >= tagCC20Bak.length) {
                    for (int j = 0; j < tagCC20Bak.length; j++) {
                      tagCC20Bak[j] = data[(i+1)+j];
                    }

                    if (Statics.stdout) { System.out.println("#receiveRelay tagCC20C1=" + Util.toHex(new String(tagCC20Bak, "8859_1"))); }

                    messageStore.writeWaitFor(os, tagCC20Bak);

                    i += tagCC20Bak.length;
                    relayBytes -= tagCC20Bak.length;

                  } else {
                    for (int j = 0; j < tagCC20L; j++) {
                      tagCC20Bak[j] = data[(i+1)+j];
                    }
                    int readStart = tagCC20Bak.length - tagCC20L;
                    for (int j = 0; j < readStart; j++) {
                      b = is.read();
                      tagCC20Bak[tagCC20L + j] = (byte)b;
                    }

                    if (Statics.stdout) { System.out.println("#receiveRelay tagCC20C2=" + Util.toHex(new String(tagCC20Bak, "8859_1"))); }

                    messageStore.writeWaitFor(os, tagCC20Bak);

                    relayBytes -= tagCC20Bak.length;
                    break;
                  }
                }
              }
            }

            // On an error, the bytes of this read still waiting in baos are not stored.
            if (isError) { break; }

            // Both branches store whatever baos holds at the end of a read. With a key, this is
            // where decrypted bytes reach the store, after any tag in the read has matched.
            if (key != null) {
              if (baos.size() > 0) { 
                byte[] contentBytes = baos.toByteArray();
                baos.reset();                

                messageStore.add(contentBytes);
                relayBytes += contentBytes.length;
              }                 
            } else {
              if (baos.size() > 0) { 
                byte[] contentBytes = baos.toByteArray();
                baos.reset();                

                messageStore.add(contentBytes);
                relayBytes += contentBytes.length;
              }                 
            }

            try {
              if ((System.currentTimeMillis() - nextTime)/1000 > 0) {
                RelayConnection.addInputDataSize(messageStore.getRelayType(), relayBytes);
                relayBytes = 0;
                nextTime = System.currentTimeMillis();
              }
            } catch (Exception e) {
              if (Statics.stdout) { e.printStackTrace(); }
              isError = true;
            }

            // Marks the last successful read, which the timeout check in the handler below
            // compares against.
            relayStartTime = System.currentTimeMillis();
            if (isError) { break; }
            if (terminated) { break; }
          }

          if (terminated && !isError) {
            try {
              RelayConnection.addInputDataSize(messageStore.getRelayType(), relayBytes);
            } catch (Exception e) {
              if (Statics.stdout) { e.printStackTrace(); }
            }
          }

          byte[] tagCC20Bak = new byte[16];

          // A pass that ends without a terminate code reads no end tag.
          if (terminated) {
            if (key != null) {
              byte[] tagCC20 = null;
              // The expected end tag covers the received bytes since the last full block, or is 16
              // zero bytes if there are none, matching what receiveDest produces.
              if (baosBak.size() > 0) { 
                byte[] contentBytes = baosBak.toByteArray();
                baosBak.reset(); 
                tagCC20 = Encrypt.tagPory1305(key, nonceCC20, contentBytes, 0, contentBytes.length, aadCC20);
              } else {
                tagCC20 = new byte[16];
              }

              if (Statics.stdout) { System.out.println("#receiveRelay END tagCC20A=" + Util.toHex(new String(tagCC20, "8859_1"))); }

              int readStart = 0;

              // The received end tag is made of the bytes left after the terminate code plus as
              // many stream reads as are needed to reach 16. Anything beyond 16 is ignored.
              if (terminateBytes != null) {
                readStart = tagCC20Bak.length - terminateBytes.length;

                for (int j = 0; j < tagCC20Bak.length; j++) {
                  if (j == terminateBytes.length) break;
                  tagCC20Bak[j] = terminateBytes[j];
                }
                if (readStart > 0) {
                  for (int j = 0; j < readStart; j++) {
                    b = is.read();
                    tagCC20Bak[terminateBytes.length + j] = (byte) b;
                  }
                }

              } else {
                readStart = tagCC20Bak.length;

                for (int j = 0; j < readStart; j++) {
                  b = is.read();
                  tagCC20Bak[j] = (byte) b;
                }
              }

              if (Statics.stdout) { System.out.println("#receiveRelay END tagCC20B=" + Util.toHex(new String(tagCC20Bak, "8859_1"))); }

              if (!Util.equalsBytes(tagCC20, 0, tagCC20.length, tagCC20Bak, 0, tagCC20Bak.length)) {
                String emsg = "Authenticated tag mismatch";                      
                isError = true;
                Statics.logger.printError("RelayReceiver: " + relayConnectionA.getMessageId() + Statics.error(emsg));
                throw new IOException(emsg);
              }

            } else {
              if (terminateBytes != null) {
                int readStart = tagCC20Bak.length - terminateBytes.length;

                for (int j = 0; j < tagCC20Bak.length; j++) {
                  if (j == terminateBytes.length) break;
                  tagCC20Bak[j] = terminateBytes[j];
                }
                if (readStart > 0) {
                  for (int j = 0; j < readStart; j++) {
                    b = is.read();
                    tagCC20Bak[terminateBytes.length + j] = (byte) b;
                  }
                }

              } else {

                int readStart = tagCC20Bak.length;

                for (int j = 0; j < readStart; j++) {
                  b = is.read();
                  tagCC20Bak[j] = (byte) b;
                }
              }
              // Without a key, the received end tag is kept for getAuthTag so it can be passed on.
              tagCC20End = tagCC20Bak;
            }
          }

          // Leaving after one complete pass; only the exception path below loops for a reconnect.
          break;

        } catch (Exception e) {
          if (Statics.stdout) { e.printStackTrace(); }

          // The relay is given up once readTimeout seconds have passed since the last processed
          // read.
          if (System.currentTimeMillis() - relayStartTime > 1000L*readTimeout) {
            relayConnectionA.closeRelaySocketInfo();
            break;
          }

          if (isError) break;

          // The lock and the identity check make sure only the thread still holding the failed
          // stream asks for a reconnect. If the stream was already replaced, the loop simply picks
          // up the new one.
          synchronized (relayConnectionA) {
            if (is == relayConnectionA.getInputStream()) {
              if (!relayConnectionA.reconnect(messageStore)) {
                break;
              }
            }
          }
        }
      }

    } catch (Exception e) {
      if (Statics.stdout) { e.printStackTrace(); }
    } finally {
      synchronized (messageStore) {
        closed = true;
        messageStore.stop();     
        messageStore.notifyAll();
      }      
      // Tells the connection whether the input ended with a terminate code.
      relayConnectionA.closeInput(terminated);
    }
    return messageStore.getTotal();
  }

  /**
   * Reads the flag under the store's monitor, the same lock the receive methods hold when they set
   * it.
   */
  public boolean closed() { 
    boolean b = false;
    synchronized (messageStore) {
      b = closed;
    }
    return b; 
  }

  public boolean terminated() { 
    boolean b = false;
    synchronized (messageStore) {
      b = terminated;
    }
    return b; 
  }
}
