/*
 * Turns incoming multi-user chat traffic into app broadcasts, stored messages and file downloads.
 * processPacket drops a packet whose id equals the previous packet's id, then hands the message to
 * fireGroupMessageReceivedBroadcast. That method classifies it: room status notices raise a
 * room-joined broadcast, receipts set a report type, a fixed text starts a group avatar download,
 * and file messages get a local URI and a FileDownloader job on the executor. It then sends an
 * ordered chat event broadcast. Invitations auto-join the room, post a notification, store a
 * message and broadcast. Subject changes are stored under the bare room address.
 */
package com.landeto.app.im.muc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.DownloadGroupAvatarUrlTask;
import com.landeto.app.task.FileDownloader;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.SystemServicesUtil;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.SeenReceipt;

/**
 * One instance serves as packet, invitation, subject and user-status listener. The user-status
 * callbacks either do nothing or only log.
 */
public class MUCPacketListener implements PacketListener , InvitationListener , SubjectUpdatedListener , UserStatusListener
{

	private MultiUserChat _muc;
	private String _roomName;

	/**
	 * Static, so the duplicate check compares against the last packet seen by any instance. Only
	 * back-to-back repeats are caught: ids A, B, A all pass.
	 */
	private static String lastPacketID = null;

	public MUCPacketListener() {
		_muc = null;
		_roomName = "";
		// Each instance owns its own 20-thread pool, which runs the file downloads started in
		// fireGroupMessageReceivedBroadcast.
		executor = Executors.newFixedThreadPool(20);
	};

	public MUCPacketListener( MultiUserChat muc ) {
		_muc = muc;
		_roomName = muc.getRoom();
		executor = Executors.newFixedThreadPool(20);
	};
	
	/**
	 * Public and reassigned in fireGroupMessageReceivedBroadcast when the pool has been shut down.
	 */
	public ExecutorService executor = null;

	@Override
	public void processPacket( Packet packet ) {
		
			Logger.xgr("--MUCprocessPacket--"+packet.toXML());

			// For the very first packet lastPacketID is null, so nothing is compared and the
			// packet is processed.
			if ( lastPacketID != null ) {
				if ( lastPacketID.equals( packet.getPacketID() ) ) {
					Logger.i( "Found duplicate, ignoring" );
					return;
				}
			}
			lastPacketID = packet.getPacketID();
			

			// Packets reaching this listener must be Message instances, otherwise this cast throws
			// ClassCastException.
			Message message = ( Message )packet;
			fireGroupMessageReceivedBroadcast( message );
	};
	
	private String _number = "0";
	private Date _lastDate = new Date( 0 );
	/**
	 * Extras in the final broadcast: sender bare address, receiver prefixed with "+", packet id
	 * (empty if null), report type, time, inbox flag, chat type and room number.
	 */
	public void fireGroupMessageReceivedBroadcast( Message msg )
	{
		String msgText = msg.getBody();
		String displayFrom = msg.getFrom(), displayTo = msg.getTo() ;
		
		
		// A message carrying neither receipt, and with no body or one of three server status
		// texts, only signals that the room was joined. No chat event follows it.
		if ( !( msg.getExtension(DeliveryReceipt.NAMESPACE) instanceof DeliveryReceipt ) && 
				!( msg.getExtension("urn:xmpp:receipts") instanceof SeenReceipt ) &&
				( msgText == null ||
				msgText.equalsIgnoreCase("this room is not anonymous.") ||
				msgText.equalsIgnoreCase("This room is now unlocked.") ||
				msgText.equalsIgnoreCase("this room is locked from entry until configuration is confirmed.") )
				) 
			
		{
					Intent intent = new Intent( "com.landeto.app.notification_room_joined_event" );
					Zaldatia.getMainApplciationContext().sendBroadcast( intent );
					return;
		}


		String groupMsgFrom = displayFrom.substring( displayFrom.indexOf( "/" ) + 1 );
		String groupMsgTo = "";
		if( displayTo.indexOf("/") > -1 )
			groupMsgTo = displayTo.substring( 0, displayTo.indexOf( "/" ) );
		// Drops messages whose sender contains the recipient's bare address. If displayTo has no
		// '/', groupMsgTo stays empty and contains("") is true, so the message is dropped too.
		if( displayFrom.contains(	groupMsgTo ) )
			return;


		// True when the message carries a jabber:event:inbox extension.
		boolean messageType = msg.getExtension( "jabber:event:inbox" ) != null;
		String messageTpe = msg.getType().name();

		String msgFrom = displayFrom;

		DelayInformation inf = ( DelayInformation )msg.getExtension( "jabber:x:delay" );
		String sPacketId = msg.getPacketID();

		String sender = msgFrom;
		if ( msgFrom.indexOf( '/' ) > -1 ) {
			sender = msgFrom.substring( 0, msgFrom.indexOf( '/' ) );
		}
		long timeOfReceival = System.currentTimeMillis();

		// A delay stamp marks history or offline delivery, so its time replaces the local receive
		// time.
		if ( inf != null ) {
			timeOfReceival = inf.getStamp().getTime();
		}

		// 0: plain message, 1: delivery receipt, 2: seen receipt
		int type = 0;

		if ( msg.getExtension( DeliveryReceipt.NAMESPACE ) instanceof DeliveryReceipt || msg.getExtension( "urn:xmpp:receipts" ) instanceof SeenReceipt ) {
			// Receipts count only on groupchat messages. On any other type, type stays 0 and
			// sPacketId keeps the message's own id.
			if ( messageTpe.equalsIgnoreCase( "groupchat" ) ) {
				if ( msg.getExtension( DeliveryReceipt.NAMESPACE ) instanceof DeliveryReceipt ) {
					DeliveryReceipt dr = ( DeliveryReceipt )msg.getExtension( DeliveryReceipt.NAMESPACE );
					if ( dr != null ) {
						type = 1;
						// From here sPacketId names the acknowledged message, not this receipt
						// packet.
						sPacketId = dr.getId();
					}

				}
				else if ( msg.getExtension( "urn:xmpp:receipts" ) instanceof SeenReceipt ) {
					SeenReceipt dr = ( SeenReceipt )msg.getExtension( "urn:xmpp:receipts" );
					if ( dr != null ) {
						type = 2;
						sPacketId = dr.getId();
					}
				}
			}
		}
		else {
			if ( msgText.equalsIgnoreCase( "Group Image updated" ) ) {
				Context mContext = Zaldatia.getMainApplciationContext();
				if ( displayFrom.indexOf( "/" ) > -1 ) {
					displayFrom = displayFrom.substring( 0, displayFrom.indexOf( "/" ) );
				}

				DownloadGroupAvatarUrlTask task = new DownloadGroupAvatarUrlTask( mContext ,displayFrom );
				task.execute();
				return;
			}

			if ( msgText != null ) {
				if ( msgText.startsWith( Zaldatia.getMainApplciationContext().getString(R.string.file_qualifier)  ) ) {
					
					String url = "";
					String filename = "";
					int num = 0;
					// token 1 is the download url, token 2 the file name
					StringTokenizer st = new StringTokenizer( msgText, "|" );
					while ( st.hasMoreElements() ) {
						if ( num == 1 ) {
							url = ( st.nextElement().toString() );
							num++;
						}
						else if ( num == 2 ) {
							filename = ( st.nextElement().toString() );
							break;
						}
						else {
							st.nextElement().toString();
							num++;
						}

					}

					String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String modifiedFilename = "";
					try {
						modifiedFilename = getValidatedReceivedFilename( dirPath ,filename );
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// When a file of that name already exists, the numbered name replaces it in
					// the text too, so the stored message points at the file actually written.
					if ( !modifiedFilename.equalsIgnoreCase( filename ) ) {
						msgText = msgText.replace( filename, modifiedFilename );
						filename = modifiedFilename;
					}

					Uri fileUri = Uri.parse( ( "file://" + dirPath + File.separator+ "Landeto World App"+File.separator+"media"+File.separator + filename ) );
					// The local URI is appended as one more '|' field, after the url and file
					// name.
					msgText = msgText + "|" + fileUri;
					try {
						if ( JivePropertiesManager.getProperty( msg, "retry" ) != null ) {
							// Retried messages carry their original time, in milliseconds, as the
							// subject text.
							timeOfReceival = Long.parseLong( msg.getSubject() );
						}
						if (executor.isShutdown() || executor == null) {
							executor = Executors.newFixedThreadPool(20);
						}
						
						// The download runs on the pool, off the listener thread. Failures to
						// schedule are only printed and the chat broadcast is still sent.
						executor.execute(new FileDownloader( Zaldatia.getMainApplciationContext() , url , filename , msg , fileUri , msgText , timeOfReceival ));
					}
					catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}
		
		Intent intent = new Intent("com.landeto.app.chat.message.EVENT");
			intent.putExtra( "messageText", msgText );
			intent.putExtra( "messageSender", sender );
			intent.putExtra( "messageReceiver", "+"+displayTo );
			if(sPacketId == null)
				sPacketId = "";
			intent.putExtra( "messagePacketId", sPacketId );
			intent.putExtra( "messageReportType", type );
			intent.putExtra( "messageTime", timeOfReceival );
			intent.putExtra( "extra_message_type", messageType );
			intent.putExtra( "extra_message_chat_type" , messageTpe );
			String roomNum = groupMsgFrom;
			// Removes the im_server text and the one character before it, e.g. "123@server" gives
			// "123".
			if(groupMsgFrom.indexOf(Zaldatia.context.getString(R.string.im_server)) > -1){
				roomNum = groupMsgFrom.substring(0, (groupMsgFrom.indexOf(Zaldatia.context.getString(R.string.im_server)) - 1));
			}
			intent.putExtra("group_message_from", roomNum);

		// Ordered, so receivers run in priority order and a receiver can stop further delivery.
		Zaldatia.getMainApplciationContext().sendOrderedBroadcast( intent, null );

	};

	 /**
	  * Finds a free name in the media folder by appending a counter to the base name. If "a.jpg"
	  * exists it tries "a0.jpg", then "a1.jpg", and so on. Only the name is returned, not the
	  * path.
	  */
	 private String getValidatedReceivedFilename( String dirPath, String fileName )throws Exception
		{
			String filepath = dirPath+"/Landeto World App/media/"+fileName;
			File receivedFile =new File( filepath );
			String baseName = FilenameUtils.getBaseName( fileName );
			final String extension = FilenameUtils.getExtension( fileName );
			int i = 0;
			while( receivedFile.exists( ) )
			{
				receivedFile =new File( dirPath+"/Landeto World App/media/"+baseName+i+"."+extension );
				i++;
			}

			return receivedFile.getName() ;
		}

	
	/**
	 * Builds the text from the inviter's contact name, or the part before '@' when no name is
	 * known. It joins the room, shows a notification, saves the invitation as a room message and
	 * broadcasts a message event.
	 */
	public void invitationReceived( String room, String inviter, String reason, String password, Message message ) {
		Logger.v( "group invitation received->>>>"+room+" inviter->>>"+inviter+" subject->>>"+reason );

		Context mContext = Zaldatia.getMainApplciationContext();

		CharSequence notificationTitle  = "";

		int icon = R.drawable.notf_incoming_message;

		// inviter must contain '@'. Otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		ContactData contactData = ServiceFactory.getInstance().getContactsContentService().getContactData( Zaldatia.getMainApplciationContext(),"+"+inviter.substring( 0,inviter.indexOf( "@" ) ) );
		CharSequence messagee = "";
		String notificationBody = "";
		if ( contactData != null && contactData.getContactName() != null ) {
			 messagee = contactData.getContactName()+" "+mContext.getString(R.string.room_invitation);
			notificationBody = contactData.getContactName()+" "+mContext.getString(R.string.room_invitation);
		}
		else {
			 messagee = inviter.substring( 0,inviter.indexOf( "@" ) )+" "+mContext.getString(R.string.room_invitation);
			notificationBody = inviter.substring( 0,inviter.indexOf( "@" ) )+" "+mContext.getString(R.string.room_invitation);
		}

		try {
			// If the connection is down, the join failure is printed and the notification and
			// stored message still follow.
			MUCUtil.joinRoom(room);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		
		
		NotificationManager nm = SystemServicesUtil.getInstance().getNotificationManager();
		CharSequence text = mContext.getString(R.string.group_inv);
		final long when = System.currentTimeMillis();

		final Notification notification = new Notification( icon, text, when );
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent myIntent = new Intent( mContext, ZaldatiaMain.class );
		myIntent.putExtra( "open_chat_tab", true );
		myIntent.putExtra( "is_chat" , true );
		// The request code comes from the current time, so each invitation gets a separate
		// PendingIntent.
		PendingIntent mainIntent = PendingIntent.getActivity( mContext, (int)System.currentTimeMillis() ,
																myIntent, PendingIntent.FLAG_IMMUTABLE );

		final String subject = reason;

		notification.setLatestEventInfo( mContext, notificationTitle,messagee, mainIntent );
		// The fixed id 101 means a newer invitation replaces the earlier notification.
		nm.notify(101, notification);

		String roomWithPlus = "+"+room;
		if(roomWithPlus.indexOf("/") > -1)
			roomWithPlus.substring(0, roomWithPlus.indexOf("/"));
			
		DelayInformation inf = ( DelayInformation )message.getExtension( "jabber:x:delay" );
		long timeOfReceival = System.currentTimeMillis();
		if ( inf != null ) {
			timeOfReceival = inf.getStamp().getTime();
		}
		ChatORMManager.RemadeMessage chatMessage = new ChatORMManager.RemadeMessage( -1, notificationBody, room, subject, false, true, "", timeOfReceival, timeOfReceival, 0, "0", true,inviter,0,false );
		
		ChatORMManager.getInstance().addMessage( room, chatMessage, 1 , true);

		Intent intent = new Intent("com.landeto.app.notification_message_event");
		mContext.sendBroadcast( intent , null);


	}
	
	@Override
	public void subjectUpdated( String subject, String from ) {
	    Logger.xv("room Subject update:"+subject);
	    Logger.xv("room Subject update by:"+from);
	    
	    if( from.indexOf("/") > -1)
	    	from = from.substring( 0, from.indexOf("/") );
	    ChatORMManager.getInstance().roomSubjectChanged( from, subject);
	}
	@Override
	public void invitationReceived( XMPPConnection conn, String room, String inviter,
									final String reason, String password, Message message ) {
		Logger.xgr(message.toXML().toString());
		// handle (and auto join) only invitations to rooms not known yet
		if(ChatORMManager.getInstance().getChatORM( room,0 ) == null)
		invitationReceived(room, inviter, reason, password, message);

	}


	/**
	 * Kick, ban, voice and membership changes are ignored.
	 */
	public void kicked( String actor, String reason ) {

	}

	public void voiceGranted() {

	}

	public void voiceRevoked() {

	}

	public void banned( String actor, String reason ) {

	}

	public void membershipGranted() {

	}

	public void membershipRevoked() {

	}

	/**
	 * Role and affiliation changes below are only logged.
	 */
	public void moderatorGranted() {
		Logger.xgr("moderatorGranted()");
	}

	public void moderatorRevoked() {
		Logger.xgr("moderatorRevoked()");
	}

	public void ownershipGranted() {
		Logger.xgr("ownershipGranted()");
	}

	public void ownershipRevoked() {
		Logger.xgr("ownershipRevoked()");
	}

	public void adminGranted() {
		Logger.xgr("adminGranted()");
	}

	public void adminRevoked() {
		Logger.xgr("adminRevoked()");
	}

}
