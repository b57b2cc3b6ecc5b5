/*
 * Runs a background thread that takes outgoing sync messages and file transfers from one blocking
 * queue, sends each over HTTP, reads and parses the server's reply, and reports every outcome as a
 * numeric state to a listener. The public send methods run on the caller's thread: they enqueue a
 * message stamped with the current user, device and sequence ids, then block in waitForState until
 * run() records the awaited state through reportState or notifyState, or until a failure state
 * above 300 arrives. A single HttpConnection and its streams live in shared fields; openConnection
 * creates them and closeConnection tears them down after each read or error. XML tag names are
 * shortened on write and expanded on read through two mirrored maps. File data moves in 10 KB
 * chunks through the serializer's cipher, and both upload and download resume from a partial
 * offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.MediaException;

/**
 * Send methods only get their replies while run() is taking items from the queue, so the thread
 * must be started before they are called.
 */
public class SyncProtocol extends Thread
{
	private String serverHost;
	private String fileServerHost;
	/**
	 * Set by the setters or from an activation response (type 4) in run(); stamped into every
	 * built message and into file URLs.
	 */
	private long userId;
  private long deviceId;
  /**
   * Overwritten in the constructor; sent in the registration and used as the localizer key there.
   */
  public static int serviceId=0;

	/**
	 * Holds SignedMessage and FileObjectRecord items; run() leaves its loop only when it takes an
	 * EmptyMarker.
	 */
	BlockingQueue queue;
	/**
	 * Connection state shared by every send and read path; closeConnection closes all three and
	 * sets them to null so the next openConnection builds a fresh connection.
	 */
	private HttpConnection httpConnection = null;
	private OutputStream outputStream = null;
	/**
	 * Besides XML, supplies the cipher used for file bytes and URL checksums; it is reset before
	 * each parse.
	 */
	private XmlDocument serializer = new XmlDocument();
	private InputStream inputStream = null;
	/**
	 * Last reported state; written in notifyState and read by waitForState, both under this
	 * object's monitor.
	 */
	private int state;
	public static String imei=null;
	public static String deviceModel;
	public static String mobileCountryCode = System.getProperty("com.sonyericsson.net.mcc");
	public static String mobileNetworkCode = System.getProperty("com.sonyericsson.net.mnc");
	/**
	 * Falls back from the model property to the platform property, then to the literal
	 * "MIDPDevice".
	 */
	static
	{
		deviceModel=System.getProperty("device.model");
		deviceModel=deviceModel==null?System.getProperty("microedition.platform"):deviceModel;
		deviceModel=deviceModel==null?"MIDPDevice":deviceModel;
	}

	/**
	 * Every put here is paired with the reverse put in tagFullNames, so a new tag must be added to
	 * both, and its short name must not already be used or reading would expand it to the wrong
	 * tag.
	 */
	public static final Hashtable tagShortNames = new Hashtable();

	public static final Hashtable tagFullNames = new Hashtable();
	static
	{
		tagShortNames.put("shozu","s");
		tagFullNames.put("s","shozu");
		tagShortNames.put("head","h");
		tagFullNames.put("h","head");
		tagShortNames.put("activate","ad");
		tagFullNames.put("ad","activate");
		tagShortNames.put("activate-response","ar");
		tagFullNames.put("ar","activate-response");
		tagShortNames.put("deactivate","da");
		tagFullNames.put("da","deactivate");
		tagShortNames.put("deactivateresponse","dr");
		tagFullNames.put("dr","deactivateresponse");
		tagShortNames.put("time","t");
		tagFullNames.put("t","time");
		tagShortNames.put("encoding","ec");
		tagFullNames.put("ec","encoding");
		tagShortNames.put("type","y");
		tagFullNames.put("y","type");
		tagShortNames.put("device-reference","rf");
		tagFullNames.put("rf","device-reference");
		tagShortNames.put("tickle-type","tt");
		tagFullNames.put("tt","tickle-type");
		tagShortNames.put("tickle-address","ta");
		tagFullNames.put("ta","tickle-address");
		tagShortNames.put("version","v");
		tagFullNames.put("v","version");
		tagShortNames.put("serviceid","si");
		tagFullNames.put("si","serviceid");
		tagShortNames.put("configid","ci");
		tagFullNames.put("ci","configid");
		tagShortNames.put("username","un");
		tagFullNames.put("un","username");
		tagShortNames.put("password","ps");
		tagFullNames.put("ps","password");
		tagShortNames.put("device-capabilities","dc");
		tagFullNames.put("dc","device-capabilities");
		tagShortNames.put("integrity","i");
		tagFullNames.put("i","integrity");
		tagShortNames.put("seqid","q");
		tagFullNames.put("q","seqid");
		tagShortNames.put("userid","u");
		tagFullNames.put("u","userid");
		tagShortNames.put("deviceid","d");
		tagFullNames.put("d","deviceid");
		tagShortNames.put("class","cs");
		tagFullNames.put("cs","class");
		tagShortNames.put("classid","c");
		tagFullNames.put("c","classid");
		tagShortNames.put("smart-property","sp");
		tagFullNames.put("sp","smart-property");
    tagShortNames.put("size","z");
    tagFullNames.put("z","size");
	tagShortNames.put("changelog","l");
	tagFullNames.put("l","changelog");
	tagShortNames.put("changelogresponse","r");
	tagFullNames.put("r","changelogresponse");
	tagShortNames.put("property","p");
	tagFullNames.put("p","property");
	tagShortNames.put("object","o");
	tagFullNames.put("o","object");
	tagShortNames.put("objectid","j");
	tagFullNames.put("j","objectid");
	tagShortNames.put("state","x");
	tagFullNames.put("x","state");
		tagShortNames.put("natural","n");
		tagFullNames.put("n","natural");
		tagShortNames.put("integer","m");
		tagFullNames.put("m","integer");
		tagShortNames.put("string","f");
		tagFullNames.put("f","string");
		tagShortNames.put("typedstring","g");
		tagFullNames.put("g","typedstring");
		tagShortNames.put("array","a");
		tagFullNames.put("a","array");
		tagShortNames.put("el","e");
		tagFullNames.put("e","el");
		tagShortNames.put("id","b");
		tagFullNames.put("b","id");
		tagShortNames.put("ack","k");
		tagFullNames.put("k","ack");
	}

	/**
	 * Receives every state passed to reportState; notifyState throws when this is null.
	 */
	private ResponseHandler protocolListener;
	/**
	 * Last outgoing sequence number. Each builder except the ack builder advances it through
	 * setSeqId(seqId+1).
	 */
	private long seqId;
  /**
   * Sequence id of the most recently parsed reply; run() overwrites it for each reply, so the last
   * one wins.
   */
  private long ackSeqId;
  /**
   * Milliseconds that waitForState waits (120000 = two minutes), except for states 11 and 50,
   * which wait with no limit.
   */
  public static int waitTimeout =  120000;

	/**
	 * Fills imei from three system properties in turn and uses "NOTAVAILABLE" when none is set.
	 */
	public SyncProtocol(String host, String fileHost)
	{
		serverHost = host;
		fileServerHost = fileHost;
		// Outgoing tags are written in short form and incoming short tags are expanded back, so
		// the parsing in readPdu can search for full names such as "ack".
		serializer.setWriteNameMap(tagShortNames);
		serializer.setReadNameMap(tagFullNames);
		serviceId=Integer.parseInt("5025");
		imei=System.getProperty("com.siemens.IMEI");
		if(imei==null)imei=System.getProperty("com.nokia.mid.imei")==null?null:System.getProperty("com.nokia.mid.imei");
		if(imei==null)imei=System.getProperty("com.sonyericsson.imei")==null?"NOTAVAILABLE":System.getProperty("com.sonyericsson.imei");
		// Whenever "IMEI" occurs anywhere in the value, the first four characters are removed and
		// the rest trimmed, so "IMEI 12" becomes "12".
		if (imei.indexOf("IMEI") > -1)
    {
			imei = imei.substring("IMEI".length()).trim();
    }
		queue = new BlockingQueue();

	}

	/**
	 * Each pass takes one item: an incoming file record is downloaded, an outgoing one uploaded, a
	 * message posted. After a pause the server's reply is read, and each parsed message is
	 * reported as its type plus 100. A failed transfer sleeps 1000 ms on device types 1 and 9 and
	 * 300 ms on the rest, then moves on; the failing method has already cleared the queue and
	 * reported a failure state.
	 */
	public void run()
	{
		SignedMessage pdu=null;
		FileObjectRecord fileObject=null;
		Vector acks=new Vector();
		while(true)
		{
			try
			{
				Object obj=queue.takeFirst();
				if(obj instanceof EmptyMarker )break;
				// Ack ids are collected per reply, so last pass's ids must not be resent.
				acks.setSize(0);

				if(obj instanceof FileObjectRecord)
				{
					fileObject=(FileObjectRecord)obj;
					pdu=null;

					if(fileObject.isIncoming())
					{
						// A failed download has already reported 305 or 301 inside readFilePdu.
						if(!readFilePdu(fileObject))
						{
							if(CogSyncService.getDeviceType()!=1&&
									CogSyncService.getDeviceType()!=9)
							{
								Thread.sleep(300); // wait a delicate time
							}
							else
							{
								Thread.sleep(1000);
							}
							continue;
						}
                        else
                        {
                 			// State 150 is set with useHandler false, which wakes readFiles
                 			// without calling the listener. The loop continues because readFilePdu
                 			// closes its connection in finally, so there is no reply left to read.
                 			notifyState(150,"",false);
                            continue;
                        }
					}
					else
					{
						if(!sendFile(fileObject))
						{
							if(CogSyncService.getDeviceType()!=1&&
									CogSyncService.getDeviceType()!=9)
							{
								Thread.sleep(300); // wait a delicate time
							}
							else
							{
								Thread.sleep(1000);
							}
							continue;						
						}
            else
            {
              // After a successful upload the POST connection is still open, so control falls
              // through to readPdu to collect the server's reply.
              reportState(50,"");
              fileObject=null;
            }
					}
				}
				else
				{
					pdu=(SignedMessage)obj;
					fileObject=null;
					if(!sendPdu(pdu))
					{
						if(CogSyncService.getDeviceType()!=1&&
								CogSyncService.getDeviceType()!=9)
						{
							Thread.sleep(300); // wait a delicate time
						}
						else
						{
							Thread.sleep(1000);
						}
						continue;						
					}
          else
          {
            // Reports the sent message's own type, e.g. 11 for an object, which releases the first
            // waitForState(11) in sendObject.
            reportState(pdu.getType(),"");
	  					// these states expect no response to be read
	  					if((getProtocolState()==17)||
	  							(getProtocolState()==22)||
	  							(getProtocolState()==200))
	  					{
	  						continue;
	  					}
          }
				}
				// Pause before reading the reply: 1000 ms on device types 1 and 9, 500 ms
				// otherwise.
				if(CogSyncService.getDeviceType()!=1&&
							 CogSyncService.getDeviceType()!=9)
			      Thread.sleep(500); // wait a delicate time
				else
					Thread.sleep(1000);

      			Vector newPdus;
				// A null result means readPdu already reported a read error (301) or a server
				// error (303).
				if((newPdus=readPdu())!=null)
				{
				  for(int i=0;i<newPdus.size();i++)
				  {
					  SignedMessage reply=(SignedMessage)newPdus.elementAt(i);
					  setAckSeqId(reply.getSeqId());
					  // The activation response carries the ids that every later builder and file
					  // URL uses.
					  if(reply.getType()==4)
					  {
						  //store deviceId
						  deviceId =reply.getDeviceId();
						  // store userid
						  userId =reply.getUserId();
					  }
	              	  // Types 15 and 6 are reported with the current outgoing seqId instead of the
	              	  // reply. All others pass the reply itself, e.g. a changelog delete (13)
	              	  // becomes 113.
	              	  if((reply.getType()!=15)&&
	              			(reply.getType()!=6))
	              	  {
	              		  int type=reply.getType()+100;
	              		  // Changelog objects (111), deletes (113), updates (114) and settings
	              		  // (124) each need an ack; getAckSeqId() here is this reply's seq id, set
	              		  // just above.
	              		  if(type==111
                            ||type==113
                            ||type==114
	              				||type==124)
					      {
					          acks.addElement(new Long(getAckSeqId()));
	              		  }

	              		  reportState(type,reply);
	              	  }
	              	  else
	              	  {
	              		  reportState(reply.getType()+100,new Long(getSeqId()));
	  				  }
	  			  }
				  // All acks from one reply go out as one message on a later pass of this loop.
				  if(acks.size()>0)
				      queue.enqueue(buildAckPdu(acks));
				}
				// Second pause before the next item, with the same device-based delays.
				if(CogSyncService.getDeviceType()!=1&&
							 CogSyncService.getDeviceType()!=9)
			      Thread.sleep(500); // wait a delicate time
				else
					Thread.sleep(1000);
			}
			catch (Throwable t)
			{
				// Errors are logged and the loop keeps going, so only an EmptyMarker ends the
				// thread.
				CogSyncService.getLogger().logError(this,"run()",t);
			}
		}

	}

	public void shutdown()
  {
		queue.reset();
    closeConnection();
  }

	/**
	 * Waits for the send echo (20) and then the deactivate response (23+100). A failure state ends
	 * the waits early without rethrowing, and state 200 is reported in every case.
	 */
	public void sendDeactivate()
	{
		try
		{
	  	queue.enqueue(buildDeactivatePdu());
    	waitForState(20);
	    waitForState(123);
		}
		catch (InterruptedException e)
		{
		}
    	try { reportState(200,""); } catch( Exception ignored ) {}
	}

	/**
	 * Waits for the send echo (11, no timeout) and the ack (115), then uploads one record per
	 * non-empty attachment, waiting for 50 (upload done) and 115 after each. An exception from any
	 * wait is logged and the remaining files are skipped.
	 */
	public void sendObject(CogObject co)
	{
		try
		{
			queue.enqueue(buildObjectPdu(co.getObjectId(),co.getClassId(),co));
     	waitForState(11);
     	waitForState(115);
			Vector pdus=createFileTransfers(co.getObjectId(),co.getClassId(),co);
			for(int i=0;i<pdus.size();i++)
			{
					queue.enqueue(pdus.elementAt(i));
					waitForState(50);
					waitForState(115);
			}
			pdus=null;
		}
		catch (Exception e)
		{
			CogSyncService.getLogger().logError(this,"sendObject()",e);
		}
	}

	/**
	 * Waits for the send echo 14 and then the ack 115.
	 */
	public void sendUpdateObject(CogObject co)
	{
		try
		{
			queue.enqueue(buildUpdatePdu(co));
     	waitForState(14);
     	waitForState(115);
		}
		catch (Exception e)
		{
			CogSyncService.getLogger().logError(this,"sendUpdateObject()",e);
		}
	}

	/**
	 * Waits for the send echo 13 and then the ack 115; the delete carries the object's encoded
	 * time.
	 */
	public void sendDeleteObject(CogObject co)
	{
		try
		{
			queue.enqueue(buildDeletePdu(co.getObjectId(),co.getClassId(),co.getEncodedTime()));
     	waitForState(13);
     	waitForState(115);
		}
		catch (Exception e)
		{
			CogSyncService.getLogger().logError(this,"sendDeleteObject()",e);
		}
	}
	/**
	 * Any exception from the changelog exchange is discarded here.
	 */
	public void sendChangelog()
	{
		try
		{
			requestChangelog();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Detaching the listener means any later reportState or notifyState throws until a new
	 * listener is set.
	 */
	public void reset()
	{
		closeConnection();
		queue.clear();
		queue.pushSignal();
		setProtocolListener(null);
	}

	/**
	 * Waits for echo 10 and ack 115; failures are swallowed without logging.
	 */
	public void sendClass(CogObject co)
	{
		try
		{
     	queue.enqueue(buildClassPdu(co));
     	waitForState(10);
     	waitForState(115);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Waits for echo 3, then 104, which run() reports only after it has stored the device and user
	 * ids from the reply.
	 */
	public void sendRegistration(ActivationInfo info)
	{
		try
		{
			queue.enqueue(buildRegistrationPdu(info));
			waitForState(3);
			waitForState(104);
		}
		catch (InterruptedException e)
		{
		}
	}
	/**
	 * Trace: the request echoes 16. A response with three objects reports 111 three times and
	 * queues one ack message. Sending that ack sets state 15, which triggers a fresh request. The
	 * loop ends only when an empty changelogresponse is reported as 116. waitForState returns
	 * after one wakeup or timeout with whatever the state is, which is why the loop checks each
	 * value.
	 */
	public void requestChangelog()
	{
		try
		{
			queue.enqueue(buildChangelogRequest());
			int pduType=waitForState(16);
			while((pduType=waitForState(116))!=116)
			{
				//If we got an ack (for some of the objects in the changelog) we
				// need to request the changelog again.
				if(pduType==15)
					queue.enqueue(buildChangelogRequest());
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Uploads in two requests. A GET to the upload URL at offset 0 returns, as text, how many
	 * bytes the server already has, with 0 if the text isn't a number. A POST then sends the rest
	 * from that offset. Example: size 50000 and a reply of 20480 give a Content-Length of 29520,
	 * sent as chunks of 10240, 10240 and 9040.
	 */
	private boolean sendFile(FileObjectRecord pdu)
	{
		InputStream is = null;
		StorageConnection sc=null;
		try
		{
			CogSyncService.getLogger().log(3,fileServerHost+buildFileUrlPath(true,pdu,0));
			openConnection(-1, fileServerHost,buildFileUrlPath(true,pdu,0), "GET", false);
			if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				CogSyncService.getLogger().log(1,"Error Code:"+httpConnection.getResponseCode()+"\nError Message:"+httpConnection.getResponseMessage());
        throw new Exception("Error reading message");
      }
    	if (httpConnection!=null)
    	{
				inputStream=httpConnection.openInputStream();
			  CogSyncService.getLogger().log(3,"Sent file get ok...................");
				StringBuffer sb=new StringBuffer();
				int ch=0;
				try
				{
					// Read errors simply end the loop, leaving whatever text was collected so far.
					while ((ch = inputStream.read()) != -1)
					{
			        		sb.append((char)ch);
					}
				}
				catch(Exception e){
				}
				long partialStreamIndex=0l;
				try
				{
    			partialStreamIndex = Long.parseLong(sb.toString());
    	  }
    	  catch (NumberFormatException e2)
    		{

				}

				CogSyncService.getLogger().log(3,"partialStreamIndex:"+sb);
				CogSyncService.getLogger().log(3,"FileSize:"+pdu.getProperty().getFileSize());
				closeConnection();

        	CogSyncService.getLogger().log(3,"Start post");
				// The POST uses keep-alive and octet-stream headers and stays open after success
				// so run() can read the reply.
				openConnection(pdu.getProperty().getFileSize()-partialStreamIndex, fileServerHost, buildFileUrlPath(true,pdu,partialStreamIndex),"POST",true);
        try
        {
            // Any problem opening the local file becomes a MediaException, which the catch below
            // reports as 305.
            sc=(StorageConnection)StorageLocations.openConnection(pdu.getProperty().getPath()+pdu.getProperty().getName(),Connector.READ);
        }
        catch(Exception e)
        {
			throw new MediaException();
        }
        if(!sc.exists())
        {
					throw new MediaException();
        }
        is=sc.openInputStream();

        byte[] bytes=new byte[10*1024];
        int length=0;

        if (partialStreamIndex > 0)
        {
          CogSyncService.getLogger().log(3,"skipping:"+partialStreamIndex);
    			// Device type 12 reads the skipped bytes into a throwaway buffer of the offset's
    			// size instead of calling skip.
    			if (CogSyncService.getDeviceType() != 12)
    			{
              is.skip(partialStreamIndex);
    			}
    			else
    			{
     				byte[] tempBytes = new byte[(int)partialStreamIndex];
            CogSyncService.getLogger().log(3,"skipped:"+is.read(tempBytes,0,(int)(partialStreamIndex)));
           	bytes = new byte[10*1024];
    			}
          CogSyncService.getLogger().log(3,"skipped complete");
        }
      	// Reset so each transfer starts from the cipher's initial state.
      	serializer.getCipher().reset();

        // Stops once the offset reaches the recorded file size or the local file hits end of
        // stream.
        while(partialStreamIndex<pdu.getProperty().getFileSize())
		    {
  				//read in file
  			  length=is.read(bytes,0,bytes.length);
   			  if (length==-1)
  				{
            break;
          }

 				  // Encrypts the first length bytes of the buffer in place before writing.
 				  serializer.getCipher().crypt(bytes,length,false);
			    outputStream.write(bytes,0,length);
          partialStreamIndex+=length;
    			// Device types 2 and 17 skip the per-chunk flush and rely on the single flush
    			// after the loop.
    			if(CogSyncService.getDeviceType()!=2&&
							 CogSyncService.getDeviceType()!=17)
						{
	         		outputStream.flush();
						}
	      }
        bytes=null;
        outputStream.flush();
  		  CogSyncService.getLogger().log(3,"Sent File PDU OK ****************************************************");
				return true;
   }
   else
    throw new IOException("Exception: Couldn't open connection");
	}
	catch (Throwable t)
	{
		// On any failure the connection is closed and the queue cleared. 305 is reported for
		// MediaException, 302 for everything else.
		closeConnection();
		CogSyncService.getLogger().logError(this,"sendFilePDU()",t);
		queue.clear();
		if(t instanceof MediaException )
		{
			try { reportState(305,""); } catch( Exception ignored ) {}
		}
		else
		{
			try { reportState(302,""); } catch( Exception ignored ) {}
		}
		return false;
	}
    finally
	{
        if(is!=null)
        {
            try{is.close();}catch(IOException ioe){}
            is=null;
        }
        if(sc!=null)
        {
            try{sc.close();}catch(Exception e){}
            sc=null;
        }
		// Runs after every attempt, successful or not, once the local file handles are closed.
		System.gc();
	}
}

	/**
	 * Example: an upload of object 100, property 3, file 55 at offset 0 by user 7 on device 9
	 * gives "/u/7/9/100/3/55/0/" followed by the checksum. "d" replaces "u" for downloads.
	 */
	private String buildFileUrlPath(boolean outgoing , FileObjectRecord pdu,long partIndex)
	{
		StringBuffer sb=new StringBuffer();
		sb.append("/").append(outgoing?"u":"d");
		sb.append("/").append(userId);
		sb.append("/").append(deviceId);
		sb.append("/").append(pdu.getObjectId());
		sb.append("/").append(pdu.getProperty().getId());
		sb.append("/").append(pdu.getProperty().getFileId());
		sb.append("/").append(partIndex);
		sb.append("/").append(computeFileHash(pdu,partIndex));
		return (sb.toString());
	}

	/**
	 * Joins the record's ids and the offset with slashes, appends both cipher seed arrays as
	 * strings, and checksums the result. It uses the record's user and device ids while the path
	 * uses this object's; the records built here copy them, so the two match.
	 */
	private long computeFileHash(FileObjectRecord file,long partIndex)
	{
		StringBuffer sb=new StringBuffer();
		sb.append(file.getUserId()).append('/');
		sb.append(file.getDeviceId()).append('/');
		sb.append(file.getObjectId()).append('/');
		sb.append(file.getProperty().getId()).append('/');
		sb.append(file.getProperty().getFileId()).append('/');
		sb.append(partIndex).append('/');
		sb.append(new String(Rc4Cipher.seedBytes)).append(new String(Rc4Cipher.seedBytesAlt));
		return(serializer.getCipher().checksum(sb.toString()));
	}

	/**
	 * The body is serialized once, so the single retry, made after a 1 s pause on a fresh
	 * connection, sends identical bytes. If the retry fails too, the queue is cleared and 302
	 * "senderror" is reported, with the first error logged.
	 */
	private boolean sendPdu(SignedMessage pdu)
	{
		pdu.setSigner(serializer);
		pdu.setVersion(CogSyncService.getAppVersion());
		CogSyncService.getLogger().log(3,"Starting to Send PDU Type:"+pdu.getType());
		byte[] body=pdu.toString().getBytes();
		try
				{
						CogSyncService.getLogger().log(3,new String(body));
						writePdu(body);
						return true;
				}
				catch (Throwable t)
				{
					CogSyncService.getLogger().log(3,"Send Retry ****************************************************");
					closeConnection();
					try{Thread.sleep(1000);}catch(Exception ignore){}
					try
					{
						writePdu(body);
						return true;
					}
					catch (Throwable t2)
					{
						closeConnection();
			CogSyncService.getLogger().logError(this,"sendPDU()",t);
			queue.clear();
			try { reportState(302,"senderror"); } catch( Exception ignored ) {}
					}
				}
		return false;
	}

	/**
	 * Posts to the server host with an empty path. The connection is left open for readPdu, and
	 * the flush is skipped on device types 5 and 13.
	 */
	private void writePdu(byte[] pdu)throws Throwable
	{

    openConnection(pdu.length,serverHost, "", "POST", false);
    outputStream.write(pdu);
		if(CogSyncService.getDeviceType()!=5&&
				CogSyncService.getDeviceType()!=13)
		{
      outputStream.flush();
		}
		CogSyncService.getLogger().log(3,"Sent PDU OK ****************************************************");
	}

	/**
	 * Does nothing when a connection already exists, so callers must call closeConnection before
	 * switching host, path or method. followsFile selects keep-alive with octet-stream; otherwise
	 * "Connection: close" with text/xml. The length is only sent as Content-Length for POST, so
	 * GET callers pass -1.
	 */
	private void openConnection(long length,String host,String path, String method,boolean followsFile)throws Throwable
	{
		if (httpConnection == null)
    	  {
			StringBuffer sb=new StringBuffer();
			sb.append("http://");
			sb.append(host);
			sb.append(path);
			httpConnection = (HttpConnection)Connector.open(sb.toString(),Connector.READ_WRITE,true);
			CogSyncService.getLogger().log(3,"Opening connection:"+sb);
			sb=null;
			httpConnection.setRequestMethod(method);
			httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

			if(!followsFile)
			{
					httpConnection.setRequestProperty("Connection", "close");
			}
			else
			{
					httpConnection.setRequestProperty("Connection", "keep-alive");
			}

			if (method.equals("POST"))
			{
                		httpConnection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
                		httpConnection.setRequestProperty("Cache-Control", "no-cache, no-transform");
			  if(followsFile)
			  {
					httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			  }
			  else
			  {
					httpConnection.setRequestProperty("Content-Type", "text/xml");
      		httpConnection.setRequestProperty("Content-Language", "en-US");
			  }
			  httpConnection.setRequestProperty("Content-Length",Long.toString(length));
			}

			if (httpConnection==null)
			{
				throw new IOException("Exception: Couldn't open connection");
      }
			// Only POST gets an output stream, opened after all request headers are set.
			if (method.equals("POST"))
			{
			  	CogSyncService.getLogger().log(3,"opening output Stream");
        outputStream=httpConnection.openOutputStream();
      }

    }
  }

  /**
   * Each close has its own try, so a failure closing one stream still lets the others and the
   * connection be closed.
   */
  private void closeConnection()
  {
  	try
  	{
    	if (inputStream != null)
    	{
        	inputStream.close();
    	}
    }
    catch (Exception e) {}

    try
    {
        if (outputStream!=null)
        {
            outputStream.close();
        }
    }
    catch (Exception e) {}

    try
    {
        if (httpConnection != null)
        {
            httpConnection.close();
        }
    }
    catch (Exception e) {}
    inputStream=null;
    outputStream=null;
    httpConnection=null;

  }

	/**
	 * Requires HTTP 200. It buffers the whole body, using the declared length when positive and
	 * reading byte by byte to end of stream otherwise, and closes the connection before parsing.
	 * The first matching child decides the result: ack, changelogresponse, error,
	 * activate-response, deactivateresponse. With no match it returns an empty Vector.
	 */
	private Vector readPdu()
	{
		ByteArrayInputStream bais = null;

		CogSyncService.getLogger().log(3,"Read PDU start ****************************************************");
    	try
    	{
			if (httpConnection != null&&httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				CogSyncService.getLogger().log(1,"Read PDU Http Respose Error Code:"+httpConnection.getResponseCode()+" Error Message:"+httpConnection.getResponseMessage());
				throw new Exception("Error reading message");
			}

        	if(httpConnection!=null)
        	{
            	CogSyncService.getLogger().log(3,"opening input Stream");
            	inputStream=httpConnection.openInputStream();
            	CogSyncService.getLogger().log(3,"Read content-type:"+httpConnection.getType());

				int length= (int) httpConnection.getLength();

				if(length>0)
				{
						CogSyncService.getLogger().log(3,"Read length:"+length);
								int bytesRead=0;
						int bytesRecentlyRead=0;
						byte[] data = new byte[length];
            // Stops when the declared length is filled or the stream reports end.
            while(bytesRead!=length&&
									bytesRecentlyRead!=-1)
						{
										bytesRecentlyRead=inputStream.read(data,bytesRead,length-bytesRead);
										bytesRead+=bytesRecentlyRead;
						}
						bais=new ByteArrayInputStream(data);
            data=null;
				}
				else
				{
			  	CogSyncService.getLogger().log(3,"No read length");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int inByte;
					while ((inByte=inputStream.read()) != -1)
					{
							baos.write(inByte);
					}
					bais=new ByteArrayInputStream(baos.toByteArray());
          baos=null;
        }
        closeConnection();

				// Parses the buffered bytes, expanding short tag names through the read map.
				serializer.reset();
        serializer.read(bais,true,true);

			bais=null;
          XmlNode node=serializer.getRoot();
				XmlNode nodeAck=null;
				XmlNode nodeChangelog=null;
				XmlNode error=null;
				XmlNode nodeDeactivate=null;
				XmlNode nodeActivate=null;
				SignedMessage pdu=null;
				Vector temp=new Vector();
          if((nodeAck=node.findChild("ack"))!=null)
          {
						temp.addElement(new SignedMessage(15,nodeAck));
						return temp;
          }
					else if((nodeChangelog=node.findChild("changelogresponse"))!=null)
					{
						Vector tempPdus=null;
						if((tempPdus=nodeChangelog.findChildren("object"))!=null)
						{
							for(int i=0;i<tempPdus.size();i++)
							{
								// Objects (11) and updates (14) may carry attachments, so their
								// file downloads are handed to the listener as they are parsed.
								pdu=new SignedMessage(11,((XmlNode)tempPdus.elementAt(i)));
								temp.addElement(pdu);
								queueFileDownloads(pdu);
							}

						}
						if((tempPdus=nodeChangelog.findChildren("update"))!=null)
						{
							for(int i=0;i<tempPdus.size();i++)
							{
								pdu=new SignedMessage(14,((XmlNode)tempPdus.elementAt(i)));
								temp.addElement(pdu);
								queueFileDownloads(pdu);
							}
						}
						if((tempPdus=nodeChangelog.findChildren("delete"))!=null)
						{
							for(int i=0;i<tempPdus.size();i++)
							{
								pdu=new SignedMessage(13,((XmlNode)tempPdus.elementAt(i)));
								temp.addElement(pdu);
							}
						}
						if((tempPdus=nodeChangelog.findChildren("setting"))!=null)
						{
							for(int i=0;i<tempPdus.size();i++)
							{
								pdu=new SignedMessage(24,((XmlNode)tempPdus.elementAt(i)));
								temp.addElement(pdu);
							}
						}
						// A response with no children at all becomes a single 16 message, reported
						// as 116, which ends requestChangelog's loop.
						if(nodeChangelog.getChildren()==null)
						{
							temp.addElement(new SignedMessage(16,nodeChangelog));
						}
						return temp;
					}
					else if((error=node.findChild("error"))!=null)
					{
						pdu=new SignedMessage(19,error);
						CogSyncService.getLogger().log(1,"Received Error PDU TYPE:"+pdu.getReasonCode());
						XmlNode description=error.findChild("description");
						if(description!=null)
							CogSyncService.getLogger().log(1,"Error description:"+description.getValue());
						// A server error drops all queued work and reports 303 with the reason
						// code; null tells run() there is nothing to report.
						queue.clear();
						reportState(303,new Long(pdu.getReasonCode()));
						return null;
					}
					else if((nodeActivate=node.findChild("activate-response"))!=null)
					{
						temp.addElement(new SignedMessage(4,nodeActivate));
						return temp;
					}
					else if((nodeDeactivate=node.findChild("deactivateresponse"))!=null)
					{
						temp.addElement(new SignedMessage(23,nodeDeactivate));
					}
					return temp;

        	}
        	else
        	{
            	throw new IOException("Exception: Couldn't open connection");
        	}
        }
        catch (Throwable t)
        {
			// Read failures, including a missing listener during file handling, clear the queue
			// and report 301 "readerror".
			closeConnection();
			CogSyncService.getLogger().logError(this,"readPDU()",t);
			queue.clear();
			try { reportState(301,"readerror"); } catch( Exception ignored ) {}
        }
	finally
	{
	  closeConnection();
	}
	return null;
	}

	/**
	 * Runs on the caller's thread and waits up to waitTimeout for the 150 that run() sets after a
	 * successful download.
	 */
	public void readFiles(FileObjectRecord pdu)
	{
		try
		{
			queue.enqueue(pdu);
			waitForState(150);
		}
		catch (Exception e)
		{
			CogSyncService.getLogger().logError(this,"ReadFiles()",e);
		}
	}

	/**
	 * For each property with a "file" child whose attachment is marked follows-file, builds an
	 * incoming record with the current ids and gives it to the listener as state 151 instead of
	 * queuing it. With no listener it throws, which sends readPdu to its 301 path.
	 */
	private void queueFileDownloads(SignedMessage pdu) throws Exception
	{
		Vector properties=pdu.getBody().findChildren("property");
		if(properties==null)
			return;
    	FileAttachment file=null;
		FileObjectRecord rec=null;
		XmlNode temp=null;
		for(int i=0;i<properties.size();i++)
		{
			temp=(XmlNode)properties.elementAt(i);
			if(temp.hasChild("file"))
			{
				file=new FileAttachment(temp);
				if(file.isFollowsFile())
				{
					rec=new FileObjectRecord();
					rec.setUserId(userId);
					rec.setDeviceId(deviceId);
					rec.setProperty(file);
					rec.setObjectId(pdu.getObjectId());
					rec.setClassId(pdu.getClassId());
					rec.setIncoming(true);
	        		if (protocolListener != null)
    	    		{
  	        			protocolListener.handle(151,rec);
    				}
    				else
    				{
    					throw new Exception("readFiles():protocolListener is null");
        			}
  				}
			}
		}
	}

	/**
	 * Returns true at once if the target file already exists. Otherwise it downloads into "<name
	 * before the first dot>.prt" in the same directory, resuming from that part file's size:
	 * "photo.jpg" with 20480 bytes in "photo.prt" requests offset 20480 and appends. On completion
	 * the part file is renamed to the real name and unhidden.
	 */
	private boolean readFilePdu(FileObjectRecord pdu)
	{
		OutputStream fos=null;
        StorageConnection sc=null;
        StorageConnection partFile=null;
        CogSyncService.getLogger().log(3,"path:"+pdu.getProperty().getPath());
        // nothing to download when the file is already there
        try
        {
        	sc=(StorageConnection)StorageLocations.openConnection(pdu.getProperty().getPath()+pdu.getProperty().getName(),Connector.READ);
            if(sc.exists())
            {
				return true;
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
             if(sc!=null)
             {
                 try{sc.close();}catch(Exception e){};
                 sc=null;
             }
        }
        try
	    {
            long partialStreamIndex=0l;
      	    try
      	    {
      	    	// Directory creation errors are only logged; a real problem surfaces when the part
      	    	// file is opened.
      	    	FileStore.mkdir(pdu.getProperty().getPath(),true);
      	    }
      	    catch(Exception e)
      	    {
      	  		CogSyncService.getLogger().logError(this,"readFilePDU():mkDir",e);
      	    }
			String name=pdu.getProperty().getName();
			if(name.indexOf(".")>-1)
				name=name.substring(0,name.indexOf("."));
            String partName=name+".prt";


			partFile=(StorageConnection)StorageLocations.openConnection(pdu.getProperty().getPath()+partName,Connector.READ_WRITE);



        	if(!partFile.exists())
        	{
     		    partFile.create();
				fos=partFile.openOutputStream();
			}
			else
			{
				partialStreamIndex=partFile.fileSize();
				fos=partFile.openOutputStreamAt(partialStreamIndex);
			}


			CogSyncService.getLogger().log(3,
  	  			      fileServerHost+buildFileUrlPath(false,pdu,partialStreamIndex));
			openConnection(-1, fileServerHost,buildFileUrlPath(false,pdu,partialStreamIndex), "GET", false);
			if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				CogSyncService.getLogger().log(1,"Error Code:"+httpConnection.getResponseCode()+"\nError Message:"+httpConnection.getResponseMessage());
        		throw new Exception("Error reading message");
      		}
    		if (httpConnection==null)
				throw new IOException("Exception: Couldn't open connection");
			CogSyncService.getLogger().log(3,"opening input Stream");
			inputStream=httpConnection.openInputStream();

            CogSyncService.getLogger().log(3,"Partial Stream Index:"+partialStreamIndex);
            CogSyncService.getLogger().log(3,"Filesize:"+pdu.getProperty().getFileSize());
			CogSyncService.getLogger().log(3,"Http Filesize:"+httpConnection.getLength());
			serializer.getCipher().reset();

			byte[] data=new byte[10*1024];
			int length=0;
				// Reads until the offset reaches the recorded size. End of stream is an error
				// except on device type 5, where the loop keeps reading.
				while (partialStreamIndex < pdu.getProperty().getFileSize())
				{
					try
					{
					   length=inputStream.read(data);
					}
					catch(Exception e)
					{
						CogSyncService.getLogger().logError(this,"readFilePDU():is.read",e);
						throw e;
					}
		          		if (length==-1)
		          		{
		          			if (CogSyncService.getDeviceType()!=5)
		          			{
        						Exception e=new Exception("Error reading file from server, EOF received");
  								CogSyncService.getLogger().logError(this,"readFilePDU():is.read",e);
			  					throw e;
			  				}
		  					else
		  					{
		  						CogSyncService.getLogger().log(3,"received -1 length:");
		  						continue;
		  					}
	        		}
	        		serializer.getCipher().crypt(data,length,false);
	        		try
	        		{
					fos.write(data,0,length);
				partialStreamIndex+=length;
            }

            catch(Exception e)
            {
                // Local write failures become MediaException so they are reported as 305 rather
                // than 301.
                throw new MediaException(e.toString());
            }
			}
		    fos.flush();
			try
			{
    			partFile.rename(pdu.getProperty().getName());
			    // setHidden(false) keeps the download listed
			    partFile.setHidden(false);
            }
            catch(Exception e)
            {
                // If the rename fails, the existing target is deleted and the rename retried once
                // on a freshly opened part file.
                try
                {
					FileStore.deleteFile(pdu.getProperty().getPath()+pdu.getProperty().getName());
					if(partFile!=null)
                    {
                      partFile.close();
                      partFile=null;
                    }
                    partFile=(StorageConnection)StorageLocations.openConnection(pdu.getProperty().getPath()+partName,Connector.READ_WRITE);
        		    partFile.rename(pdu.getProperty().getName());
     			    partFile.setHidden(false);
                }
                catch(Exception ex)
                {
				    throw new MediaException(ex.toString());
                }
            }
    		CogSyncService.getLogger().log(3,"Read File PDU OK ****************************************************");
	  		return true;
		}
		catch (Throwable t)
		{
		  	// The queue is cleared and 305 reported for MediaException, 301 otherwise. The part
		  	// file is kept so a later attempt resumes from its size.
		  	CogSyncService.getLogger().logError(this,"readFilePDU()",t);
			queue.clear();
			if(t instanceof MediaException )
			{
				try { reportState(305,""); } catch( Exception ignored ) {}
			}
			else
			{
				try { reportState(301,""); } catch( Exception ignored ) {}
			}
			return false;
		}
	    finally
	    {
			closeConnection();
	  		if (fos!=null)
	  		{
	  			try{fos.close();}catch(Exception e){}
	  			fos=null;
	  		}

			if(partFile!=null)
            {
                try{partFile.close();}catch(Exception e){}
                partFile=null;
            }

		}
	}

	/**
	 * Advances seqId and asks for a changelog with batchsize 15.
	 */
	private SignedMessage buildChangelogRequest()
	{
		SignedMessage pdu=new SignedMessage(16,setSeqId(seqId+1));
		pdu.setUserId(userId);
		pdu.setDeviceId(deviceId);
		pdu.stampTime();
		XmlNode body=new XmlNode("changelog");
		body.addChild(new XmlNode("batchsize",null,new Long(15),null));
		pdu.setBody(body);
		return pdu;
	}

	/**
	 * Reuses the current seqId without advancing it. Each collected id becomes an "ack" child
	 * holding a "seqid", set as children rather than as a body.
	 */
	private SignedMessage buildAckPdu(Vector acks)
	{
		SignedMessage pdu=new SignedMessage(15,seqId);
		pdu.setUserId(userId);
		pdu.setDeviceId(deviceId);
		pdu.stampTime();
		XmlNode node;
		Vector children=new Vector();
		for(int i=0;i<acks.size();i++)
		{
			node=new XmlNode("ack");
			node.addChild(new XmlNode("seqid",null,(Long)acks.elementAt(i),null));
			children.addElement(node);
		}
		pdu.setChildren(children);
		return pdu;
	}


  private SignedMessage buildClassPdu(CogObject co)
  {
    SignedMessage pdu = new SignedMessage(10,setSeqId(seqId + 1));
    pdu.setBody((co.toXmlClass()));
    pdu.stampTime();
    pdu.setDeviceId(deviceId);
    pdu.setUserId(userId);
    return pdu;
  }
	private SignedMessage buildDeactivatePdu()
	{
		SignedMessage pdu=new SignedMessage(20,setSeqId(seqId+1));
		pdu.stampTime();
		pdu.setDeviceId(deviceId);
		pdu.setUserId(userId);
		pdu.setBody(new XmlNode("deactivate"));
		return pdu;
	}

	/**
	 * Fills the activation info with version, encoding 3, imei and key/value capability pairs,
	 * with "N/A" for unknown network codes, and type 1 when the type is -1. Unlike the other
	 * builders, no user or device id is set on the message.
	 */
	private SignedMessage buildRegistrationPdu(ActivationInfo info)
  {
		info.setVersion(CogSyncService.getAppVersion());
		info.setEncoding(3);
		info.setDeviceReference(imei);
		Vector capabilities = new Vector();
		capabilities.addElement(new String[]{"OS","java"});
		capabilities.addElement(new String[]{"DT",deviceModel});

		capabilities.addElement(new String[]{"LP",ShoZu.localizer.getString(Integer.toString(serviceId))});
		capabilities.addElement(new String[]{"SC","0"});
        capabilities.addElement(new String[]{"ZC","0"});
        capabilities.addElement(new String[]{"DV",CogSyncService.getDownloadVariant()});
        capabilities.addElement(new String[] {"CC",mobileCountryCode==null?"N/A":mobileCountryCode});
   		capabilities.addElement(new String[] {"NC",mobileNetworkCode==null?"N/A":mobileNetworkCode});

		info.setDeviceCapabilities(capabilities);
		info.setType(info.getType()==-1?1:info.getType());
		info.setServiceId(serviceId);
		info.setTrickleType(1);
		SignedMessage signed=new SignedMessage(3,setSeqId(seqId+1));
		signed.setBody(info.toActivateElement());
		signed.stampTime();
		return signed;
	}

	/**
	 * Only FileAttachment properties with a size above zero get a record, in property order;
	 * sendObject uploads them one at a time.
	 */
	private Vector createFileTransfers(long objectId,long classId,CogObject c)
	{
		Vector pdus=new Vector();
		FileObjectRecord rec=null;
		for(int i=0;i<c.getProperties().length;i++)
		{
			if(c.getProperties()[i] instanceof FileAttachment)
			{
				FileAttachment temp=(FileAttachment)c.getProperties()[i];
				if(temp.getFileSize()>0)
				{
					rec=new FileObjectRecord();
					rec.setDeviceId(deviceId);
					rec.setUserId(userId);
					rec.setObjectId(objectId);
					rec.setClassId(classId);
					rec.setProperty(temp);
					rec.setIncoming(false);
					pdus.addElement(rec);
				}
			}
		}
		return pdus;
	}

	private SignedMessage buildObjectPdu(long objectId,long classId,CogObject c)
	{
		SignedMessage pdu=new SignedMessage(11,setSeqId(seqId+1));
		pdu.stampTime();
		pdu.setDeviceId(deviceId);
		pdu.setUserId(userId);
		pdu.setObjectId(objectId);
		pdu.setClassId(classId);
		pdu.setBody((c.toXml()));
		return pdu;
	}

	/**
	 * Sends state and encoded time plus only the dirty properties whose smart type is not 4.
	 */
	private SignedMessage buildUpdatePdu(CogObject c)
	{
		SignedMessage pdu=new SignedMessage(14,setSeqId(seqId+1));
		pdu.stampTime();
		pdu.setUserId(userId);
		pdu.setDeviceId(deviceId);
		pdu.setClassId(c.getClassId());
		pdu.setObjectId(c.getObjectId());
		XmlNode body=new XmlNode("update");
		body.addChild(new XmlNode("state",null,new Long(c.getState()),null));
		body.addChild(new XmlNode("time",null,new Long(c.getEncodedTime()),null));
		for(int i=0;i<c.getPropertyCount();i++)
		{
      if(c.getProperty(i).isDirty()&&c.getProperty(i).getSmartType() != 4L)
      {
			  body.addChild(c.getProperty(i).getRecord());
      }
		}
		pdu.setBody(body);
		return pdu;
	}

	private SignedMessage buildDeletePdu(long objectId,long classId,long time)
	{
		SignedMessage pdu=new SignedMessage(13,setSeqId(seqId+1));
    pdu.stampTime();
		pdu.setUserId(userId);
    pdu.setDeviceId(deviceId);
		pdu.setObjectId(objectId);
		pdu.setClassId(classId);
		XmlNode body=new XmlNode("delete");
		body.addChild(new XmlNode("time",null,new Long(time),null));
		pdu.setBody(body);
		return pdu;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}
	public void setDeviceId(long deviceId)
	{
		this.deviceId = deviceId;
	}

	/**
	 * Same as notifyState with the listener call enabled.
	 */
	public synchronized void reportState(int state,Object o) throws Exception
	{
		notifyState(state,o,true);

	}

	/**
	 * Stores the state and wakes all waiters, then calls the listener while the monitor is still
	 * held, so woken waiters resume only after the listener returns. With no listener it throws
	 * even when useHandler is false, though the state is already stored by then.
	 */
	public synchronized void notifyState(int state,Object o,boolean useHandler) throws Exception
	{
		this.state=state;
		notifyAll();
		if(protocolListener!=null&&useHandler)
			protocolListener.handle(state,o);
		else if(protocolListener==null) {
			throw new Exception("setState():protocolListener is null");
		}
	}
	public void setProtocolListener(ResponseHandler listener)
	{
		this.protocolListener=listener;
	}

	/**
	 * Returns the id so builders can store and use it in one expression.
	 */
	public long setSeqId(long id)
	{
		seqId=id;
		return id;
	}

  public void setAckSeqId(long id)
	{
		this.ackSeqId=id;
	}


	/**
	 * Returns at once if the state already matches. Otherwise it waits once, up to waitTimeout or
	 * with no limit for 11 and 50, and returns the state at that moment, which may not be the
	 * target. A state above 300, e.g. 302 from a failed send, clears the queue, closes the
	 * connection and throws.
	 */
	public synchronized int waitForState(int targetState) throws InterruptedException
	{
		if(getProtocolState()!=targetState)
		{
		  if((targetState != 11) && (targetState != 50))
      {
        wait(waitTimeout);
      }
		  else
      {
        wait();
      }

	    // states above 300 signal a failure
	    if(getProtocolState()>300)
		  {
        queue.clear();
        closeConnection();
        throw new InterruptedException("Exception in protocol:waitOn");
		  }
		  return getProtocolState();
		}
		else
		{
			return getProtocolState();
		}
	}

	public long getUserId()
	{
		return userId;
	}

  public long getDeviceId()
	{
		return deviceId;
	}
	public synchronized int getProtocolState()
	{
		return state;
	}

	public long getSeqId()
	{
		return seqId;
	}

	public long getAckSeqId()
	{
		return ackSeqId;
	}



}
