/*
 * Manages the client's XMPP multi-user chat rooms through Smack. A singleton holds two static
 * maps, one from bare room JID to its MultiUserChat and one from room JID to its
 * MUCPacketListener, plus an instance list of room JIDs treated as joined. Rooms come in through
 * createRoom or joinRoom, which both end in addMUC; that attaches listeners, maps the room and
 * records it in the list. leaveRoom and removeRoomInfo undo these steps in the order listeners,
 * map, then list. A background task fetches the user's joined rooms over HTTP, adds them to the
 * list and the chat store, then starts IM, and joinAllCachedRooms rejoins every listed room.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.Zaldatia;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.log.Logger;
import com.landeto.app.task.DownloadGroupAvatarUrlTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.disco.packet.DiscoverItems.Item;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.SeenReceipt;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONArray;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class MUCUtil 
{
	/**
	 * Read without a lock by getInstance's first check; volatile makes a fully built instance
	 * visible to other threads.
	 */
	private static volatile MUCUtil mucManager = null;
	public static boolean needToStopIM = false;
	
	public static Map<String,MultiUserChat> mucMap;//multiuser chat like group chat
	/**
	 * Holds at most one listener per room key. setMUCListeners replaces the entry and
	 * removeAllPacketListenersToRoom detaches and drops it.
	 */
	public static Map<String,MUCPacketListener> mucPacketListenerMap;
	
	/**
	 * Configuration form field names. createRoom takes one as its role argument to choose which
	 * list receives the creator, and setConfig uses ROLE_ADMIN.
	 */
	public static String ROLE_OWNER    = "muc#roomconfig_roomowners";
	public static String ROLE_ADMIN  = "muc#roomconfig_roomadmins";
	
	/**
	 * Built when the class is loaded, so the application's static context must already be set
	 * before MUCUtil is first touched.
	 */
	public static String MUC_DOMAIN = "conference."+Zaldatia.context.getString(AppVenderResource.string.im_server);
	public static String ROOM_JID = "roomjid";
	public static String ROOM_NAME = "room";
	public static String ROOM_IS_NEWGROUP = "isNewGroup?";
	public static String ROOM_CONTACTS = "contacts";
	public static String ROOM_SUBJECT = "groupSubject";
	
	/**
	 * Five worker threads. The joined-rooms task uses them to queue group avatar downloads off the
	 * main thread.
	 */
	public ExecutorService executorService = null;
	
	/**
	 * Bare room JIDs in insertion order. addRoomInJoinedRoom keeps out duplicates, and the list
	 * outlives network disconnects so joinAllCachedRooms can rejoin the rooms.
	 */
	ArrayList <String> joinedRoomsInDB ;
	
	/**
	 * Cache from contact number to display name, filled by setConactName.
	 */
	HashMap<String, String> contactNameNumberMap;
	
	/**
	 * Double-checked locking: the unlocked null test avoids synchronizing once the instance
	 * exists, and the second test under the class lock stops two threads from each building one.
	 */
	public static MUCUtil getInstance() {
		if(mucManager == null) {
			synchronized (MUCUtil.class) {
				if(mucManager != null) {
					return mucManager;
				}
				mucManager = new MUCUtil();				
			}			
		}
		return mucManager;
	}
		
	/**
	 * Assigns the static maps, so static methods that read mucMap or mucPacketListenerMap rely on
	 * an instance having been created first. A second instance would replace them with empty maps.
	 */
	public MUCUtil(){
		mucMap = new HashMap<String, MultiUserChat>();
		mucPacketListenerMap = new HashMap<String, MUCPacketListener>();
		joinedRoomsInDB = new ArrayList <String>();
		contactNameNumberMap= new HashMap <String, String>();
		//Lets create an Executor with five thread to run tasks in parallel
		executorService = Executors.newFixedThreadPool(5);
	}

	/**
	 * Returns the live field, so callers that change this list change the joined-room record
	 * itself.
	 */
	public ArrayList<String> getAllJoinedRoomlist(){
		return joinedRoomsInDB;
	}
	
	/**
	 * Only the first registration for a key takes effect. If a MultiUserChat is already mapped to
	 * the room, the new one is ignored: no listeners, no map entry and no list entry.
	 */
	public static void addMUC(String room, MultiUserChat muc){
		Logger.xgr("addMuc:"+muc.getSubject());
		MultiUserChat oldMuc = mucMap.get(room);
		if(oldMuc == null){
			setMUCListeners(muc, room);
			mucMap.put(room, muc);		
			MUCUtil.getInstance().addRoomInJoinedRoom(room);
		}
	}
	
	/**
	 * Returns null both before the maps exist and when the key is absent. The key must match
	 * exactly, so "room@conf/nick" does not find "room@conf".
	 */
	public static MultiUserChat getRoom(String room)   {
         MultiUserChat muc;
		if(mucMap != null)
			muc = mucMap.get(room);
		else return null;
		
		if(muc == null)
			return null;
		
		return muc;
	}

	/**
	 * Copies the room's current subject into the given record's contactName. The record is left
	 * unchanged when the room is not mapped or getSubject throws.
	 */
	public static void setRoomSubject(final ChatORM chatorm, final String roomjid)
	{
		ChatORM orm = chatorm;
 		MultiUserChat mMultiUserChat = getRoom(roomjid);
	   	   if(mMultiUserChat != null)
	   	   {
		   	   String subject;
				try {
					subject = mMultiUserChat.getSubject();
					orm.contactName = subject;
				} catch (Exception e) {
					e.printStackTrace();
				}
	   	   }
	}
	
	/**
	 * Returns the packet ID of the sent groupchat message. It returns "" after a toast when logged
	 * out, or when sending fails with an XMPP or illegal-state error. It throws
	 * NotConnectedException when the connection drops or the room is missing or no longer joined.
	 */
	public static String sendMucMessage(String room, String msg) throws NotConnectedException
	{
		String msgId="";
		if(!PresenceIMHandler.getInstance().isImLoggedIn())
		{
			ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_chat_server_not_connected));
			return msgId;
		}
		String roomjid = room;
		// A full JID such as "room@conf/nick" is cut to "room@conf" for the map lookup. roomjid
		// keeps the original value.
		if(room.indexOf("/")>-1)
		{
			room = room.substring(0, room.indexOf("/"));
		}
 		MultiUserChat muc = mucMap.get(room);
 		if(muc != null && muc.isJoined())
	   	   {
 			try 
 			{
 				// The message is addressed to the bare room JID and marked as sent from our own
 				// bare JID, which has its resource cut off the same way.
 				Message message = new Message(room,Message.Type.groupchat);
 				String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
					if(myjid.indexOf("/")>-1)
						myjid = myjid.substring(0, myjid.indexOf("/"));				
					// Asks recipients for delivery receipts; configureMUC registers the parsers
					// for the replies.
					message.addExtension( new DeliveryReceiptRequest() );	
					message.setFrom(myjid);
					message.setBody(msg);
					Logger.x(">>>>"+message.toXML());
					muc.sendMessage(message);	    				
					// The ID is read after the send, so it stays "" if sendMessage throws.
					msgId = message.getPacketID();
					
			} 
			catch (XMPPException e) {
				e.printStackTrace();
			} 
			catch (NotConnectedException e) {
				e.printStackTrace();
				// The logged-in flag is cleared so later sends stop at the check at the top with a
				// toast instead of trying the dead connection.
				PresenceIMHandler.getInstance().setImLoggedIn(false);
				throw new NotConnectedException();
			} catch (IllegalStateException ie) {
				ie.printStackTrace();
	        }
 		}
	   	 else 
	   	 {
	   		Logger.d("MUCUtil.sendMucMessage -> muc = null, room =" + room);
	   		// A room that is still mapped but no longer joined is dropped, with its list entry
	   		// kept because true is passed, and then rejoined. The caller still gets
	   		// NotConnectedException, so this message is not sent now. joinRoom's own
	   		// NotConnectedException can also escape from here.
	   		if(muc != null && !muc.isJoined())
	   		{
	   			MUCUtil.getInstance().removeRoomInfo(room, true);
	   			joinRoom(room);
	   		}
	   		throw new NotConnectedException();	   		
	   	 }
 		return msgId;
	}	
	
	/**
	 * Unlike sendMucMessage, this sends even if the room is not joined and only prints send
	 * errors. The caller's id becomes the packet ID, so on success the returned value equals id,
	 * for example "abc" in gives "abc" out. It returns "" if the send throws and the current time
	 * in milliseconds as a string when the room is unknown.
	 */
	public static String sendMucFileMessage(String room, String msg, String id)
	{
		String msgid= "";
		if(!PresenceIMHandler.getInstance().isImLoggedIn())
		{
			ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_chat_server_not_connected));
			return msgid;
		}
		if(room.indexOf("/")>-1)
		{
			room = room.substring(0, room.indexOf("/"));
		}
		MultiUserChat muc = mucMap.get(room);
		if(muc!=null)
		{
			try 
			{
				Message message = new Message(room,Message.Type.groupchat);
				String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
	  			if(myjid.indexOf("/")>-1)
						myjid = myjid.substring(0, myjid.indexOf("/"));
				message.setFrom(myjid);
				message.setPacketID(id);
				message.addExtension( new DeliveryReceiptRequest() );
				message.setBody(msg);
				muc.sendMessage(message);	
				msgid= message.getPacketID();
			} 
			catch (XMPPException e) {
				e.printStackTrace();
			} catch (NotConnectedException e) {
				e.printStackTrace();
			} catch (IllegalStateException ie) {
				ie.printStackTrace();
	        }
		}
		else
		{
			Logger.d("MUCUtil.sendMucMessage -> muc = null, room =" + room);
			msgid = System.currentTimeMillis() + "";
		}
		return msgid;
	}
	
	/**
	 * Advertises discovery features on the current connection, registers Smack extension parsers
	 * for MUC user data and receipt stanzas, and installs one invitation listener. ProviderManager
	 * registrations are static, so they apply to the whole process.
	 */
	public static void configureMUC()
	{
		initFeatures(IMCommunicationHandler.getInstance().getXmppConnection());
		
		ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider() );
		ProviderManager.addExtensionProvider("seen", "urn:xmpp:receipts", new SeenReceipt.Provider() );
		ProviderManager.addExtensionProvider( "request", new DeliveryReceiptRequest().getNamespace(), new DeliveryReceiptRequest.Provider() );
		MUCPacketListener xmppMUCPacketListener = new MUCPacketListener();		
		MultiUserChat.addInvitationListener(IMCommunicationHandler.getInstance().getXmppConnection(), xmppMUCPacketListener);
	}
	
	/**
	 * Walks every conference service found on the connection's service domain and collects its
	 * hosted rooms. Any exception ends the walk and returns the rooms gathered so far, or an empty
	 * list.
	 */
	public static ArrayList<MUCRoom> GetRoomAdapter()
	{
		ArrayList<MUCRoom> roomList = new ArrayList<MUCRoom>();
		try
		{
			Collection<HostedRoom> ServiceCollection ;
			List<String> col = getConferenceServices(IMCommunicationHandler.getInstance().getXmppConnection().getServiceName(), IMCommunicationHandler.getInstance().getXmppConnection());
			for(String service : col)
			{
	            
	
	            ServiceCollection = MultiUserChat.getHostedRooms(IMCommunicationHandler.getInstance().getXmppConnection(),service);
				IMCommunicationHandler.getInstance().getXmppConnection().getUser();  
	            for(HostedRoom hosterdroom : ServiceCollection)
	            {
	            	System.out.println(hosterdroom.getName() + " - " + hosterdroom.getJid());
	            	Log.v("", hosterdroom.getName() + " - " + hosterdroom.getJid());
	            	MUCRoom room = new MUCRoom(hosterdroom.getName(), hosterdroom.getJid());
	            	roomList.add(room);
					
	            }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return roomList;
	}
	
	/**
	 * Lists the hosted rooms of one service JID. On XMPP, no-response or not-connected errors it
	 * returns whatever was collected before the error.
	 */
	public static ArrayList<MUCRoom> GetRoomFromServers(String jid)
	{
		ArrayList<MUCRoom> roomList = new ArrayList<MUCRoom>();
		try
		{
		Collection<HostedRoom> ServiceCollection = null;
		 
			ServiceCollection = MultiUserChat.getHostedRooms(IMCommunicationHandler.getInstance().getXmppConnection(),jid);
		
            for(HostedRoom hosterdroom : ServiceCollection)
            {
				MUCRoom room = new MUCRoom(hosterdroom.getName(), hosterdroom.getJid());
				roomList.add(room);					
            }
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (NoResponseException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		return roomList;
	}
	
	/**
	 * Sets the discovery identity name and adds feature strings to what this client reports to
	 * other entities.
	 */
	public static void initFeatures(XMPPConnection xmppConnection)
	{
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
		 
        if (sdm == null)
        	sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);

        sdm.setIdentityName("Android_IM");
        sdm.addFeature("#info"); 
        sdm.addFeature("");
        sdm.addFeature("urn:xmpp:avatar:metadata");
        sdm.addFeature("urn:xmpp:avatar:metadata+notify");
        sdm.addFeature("urn:xmpp:avatar:data");

        sdm.addFeature("");
        sdm.addFeature("+notify");        
        sdm.addFeature("");
        sdm.addFeature("");

        sdm.addFeature("");
        sdm.addFeature("");
        sdm.addFeature("");
        sdm.addFeature("");

        sdm.addFeature("");
        sdm.addFeature("");
        
        sdm.addFeature("jabber:iq:privacy");
	}
    /**
     * Items whose entity ID starts with "conference" or "private" are kept without a further
     * query. Other items are kept only when their discovery info reports the feature tested below,
     * and an XMPP error on that query just skips the item. A failure of the initial items query
     * propagates to the caller.
     */
    public static  List<String> getConferenceServices(String server, XMPPConnection connection) throws Exception 
    {
        List<String> answer = new ArrayList<String>();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
        DiscoverItems items = discoManager.discoverItems(server);
        Iterator<Item> it = items.getItems().iterator();
        while (it.hasNext()) {
            DiscoverItems.Item item = (DiscoverItems.Item) it.next();
            if (!item.getEntityID().startsWith("conference") && !item.getEntityID().startsWith("private")) {
                try 
                {
                    if (discoManager.discoverInfo(item.getEntityID()).containsFeature("")) {
                        answer.add(item.getEntityID());
                    }
                } catch (XMPPException e) {
                    continue;
                }
            } else {
                answer.add(item.getEntityID());
            }
        }
        return answer;
    }
    
    /**
     * Returns the first affiliate from the room's owner list. It returns null when the room is not
     * mapped, showing a toast only if IM is logged out, when the list is empty, or when the query
     * fails.
     */
    public static Affiliate getOwner(String roomjid)   {
    	Affiliate affiliate = null;
    	MultiUserChat mMultiUserChat = getRoom(roomjid);
	   	   if(mMultiUserChat == null)
	   	   {
	   		   if(!PresenceIMHandler.getInstance().isImLoggedIn())
				{
	   			   ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_chat_server_not_connected));
				}
	   	   } else {
	   		   
	   		   try {
	   			   Collection<Affiliate> occupants = mMultiUserChat.getOwners();
	   			   for(Iterator<Affiliate> iterator = occupants.iterator();iterator.hasNext();){
	   				   affiliate = iterator.next();
	   				   String name = affiliate.getJid();
	   				   System.out.println("owner = "+name);
	   				   break;
	   			   }
	   		   } catch (Exception e) {
	   			   e.printStackTrace();
	   		   }
	   	   }
	   	  return affiliate;
    }
    
    /**
     * Builds the map from the room's admin affiliations, keyed by the JID part before "@", so
     * "15551234@host" is stored under "15551234". It returns null for an unmapped room and an
     * empty or partial map if the query or a key cut fails.
     */
    public static HashMap<String, Affiliate> getParticipants(String roomjid)   {
    	HashMap<String, Affiliate> participants = null;
    	MultiUserChat mMultiUserChat = getRoom(roomjid);
	   	   if(mMultiUserChat == null)
	   	   {
	   		   if(!PresenceIMHandler.getInstance().isImLoggedIn())
				{
	   			   ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_chat_server_not_connected));
				}
	   	   } else {
	   		   participants = new HashMap<String, Affiliate>();
	   		   try {
	   			   Collection<Affiliate> occupants = mMultiUserChat.getAdmins();
	   			   for(Iterator<Affiliate> iterator = occupants.iterator();iterator.hasNext();){
	   				   Affiliate  affiliate = iterator.next();
	   				   String name = affiliate.getJid();
	   				   System.out.println("participant = "+name);
	   				   participants.put(affiliate.getJid().substring(0, affiliate.getJid().indexOf("@")), affiliate);
	   			   }
	   		   } catch (Exception e) {
	   			   e.printStackTrace();
	   		   }
	   	   }
	   	  return participants;
    }
    
    /**
     * Adds the owner to the admin map under the same kind of key, so an owner who is also an admin
     * takes one entry. For an unmapped room both calls give null and null is returned.
     */
    public static HashMap<String, Affiliate> getOccupants(String roomjid)   {
    	HashMap<String, Affiliate> participants = getParticipants(roomjid);
    	Affiliate owner = getOwner(roomjid);
    	if(owner != null){
    		participants.put(owner.getJid().substring(0, owner.getJid().indexOf("@")), owner);
    	}
    	return participants;
    }
    
    /**
     * Creates and configures a persistent, public, unmoderated room owned by this user. It returns
     * null when logged out, or when creation or configuration fails with an XMPP or no-response
     * error. Any other SmackException also returns null.
     */
    public static MultiUserChat createRoom(Activity activity, String roomjid, String roomNameAsSubject, String role)
    {
    	String room = roomjid;
    	MultiUserChat mMultiUserChat = null;
    	if(!PresenceIMHandler.getInstance().isImLoggedIn())
		{
			// The toast is posted to the UI thread only while the activity is still alive, because
			// this method may run off the main thread.
			if ( activity != null && ! activity.isFinishing() ) 
			{
				activity.runOnUiThread(new Runnable() {
                     public void run() {
                    	 ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_chat_server_not_connected));
                      }
                 });			 
			}
		}
    	else
    	{
        		mMultiUserChat = new MultiUserChat(IMCommunicationHandler.getInstance().getXmppConnection(), room);
				try 
				{
		       		Logger.i("Room JID: "+roomjid);
					String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();  
		 			if(myjid.indexOf("/")>-1)
		 				myjid = myjid.substring(0, myjid.indexOf("/"));
		       		// Creates the room with our bare JID as nickname. create must succeed before
		       		// the configuration form can be fetched.
		       		mMultiUserChat.create(myjid);
		       		
		       		Form form = mMultiUserChat.getConfigurationForm();
		       		// Create a new form to submit based on the original form
		       		Form submitForm = form.createAnswerForm();
		       		// Add default answers to the submit form
		       		List<FormField> forms = form.getFields();
		       		// Every visible field with a variable gets its default as the answer first, so
		       		// the submitted form is complete and only the answers set below differ from
		       		// the server's defaults.
		       		for (Iterator<FormField> fields = forms.iterator(); fields.hasNext();) {
		       			FormField field = fields.next();
		       		    if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
		       		                // Sets the default value as the answer
		       		            submitForm.setDefaultAnswer(field.getVariable());
		       		    }
		       		}
		       		// Sets requested answers
		       		submitForm.setAnswer("muc#roomconfig_publicroom", true);
		       		submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		       		submitForm.setAnswer("muc#roomconfig_changesubject", true);
		       		submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
		       		submitForm.setAnswer("x-muc#roomconfig_canchangenick", true);
		       		submitForm.setAnswer("muc#roomconfig_allowinvites", true);
		       		
		       		// Set us as Room Owner
		       		List<String> owners = new ArrayList<String>();
		       		owners.add(myjid);
		       		
		       		// The subject is set before the configuration is submitted, using the room
		       		// name as the group's subject.
		       		mMultiUserChat.changeSubject(roomNameAsSubject);
		       		// Send our requested answers
		       		submitForm.setAnswer(role, owners); 
		       		
					// The room is registered locally only after the server accepts the
					// configuration. Any failure returns null with nothing mapped.
					mMultiUserChat.sendConfigurationForm(submitForm);
					addMUC(room, mMultiUserChat);
					
				} catch (XMPPException e) {
					e.printStackTrace();
					mMultiUserChat = null;
				} catch (NoResponseException e) {
					e.printStackTrace();
					mMultiUserChat = null;
				}catch (SmackException e) 
				{
					e.printStackTrace();
						mMultiUserChat = null;
				}

       }
    	return mMultiUserChat;
    }
    
    
    /**
     * Runs on a new thread so the caller is not blocked by the network round trip. An unmapped
     * room is ignored and errors are only printed.
     */
    public void changeSubject(final String jid, final String newGroupname) 
    {    	
    	
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				MultiUserChat mMultiUserChat = getRoom(jid);
				if(mMultiUserChat != null)
		   	    {
					try {
						mMultiUserChat.changeSubject(newGroupname);
					} catch (NoResponseException e) {
						e.printStackTrace();
					} catch (XMPPErrorException e) {
						e.printStackTrace();
					} catch (NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}
		});
    	t.start();
    }
    /**
     * For each comma-separated number it converts the number to E.164, drops a leading "+",
     * invites number@im_server and then grants that JID admin. For example "+15551234" becomes
     * "15551234@" followed by the IM server. A NotConnectedException skips the rest for that
     * contact but the loop goes on.
     */
    public static void inviteUsersToJoinChatRoom(MultiUserChat mMultiUserChat,  String roomNameAsSubject, String contactsToInvite){

		String[] contacts = contactsToInvite.split(",");
		String contact;
		for(int i= 0; i < contacts.length; i++){
			Context context = Zaldatia.getMainApplciationContext();
			String im_domain = context.getString(AppVenderResource.string.im_server);
			String number = contacts[i];
			contact = CallUtil.convertToE164(context, number );
			if(contact.startsWith("+")){
				contact = contact.substring(1);
			}
			Message msg = new Message();
			msg.setBody("invite");
			try {
				Logger.e("invite to join room "+contact);
				mMultiUserChat.invite(msg,contact +"@"+im_domain,roomNameAsSubject);
				try {
					mMultiUserChat.grantAdmin(contact +"@"+im_domain);
				} catch (XMPPErrorException e) {
					e.printStackTrace();
					Logger.x(">>>> permission grant exception"+e.getMessage());
				} catch (NoResponseException e) {
					e.printStackTrace();
					Logger.x(">>>> permission grant exception"+e.getMessage());
				}
			
			} catch (NotConnectedException e) {
				e.printStackTrace();
				Logger.x(">>>> invite exception"+e.getMessage());
			}           
		}

	}
    
    /**
     * Detaches the listeners and unmaps the room without sending a leave. With isnetworkdisconnect
     * true the list entry is kept so the room can be rejoined after reconnecting; with false it is
     * removed as well.
     */
    public void removeRoomInfo(String roomjid, boolean isnetworkdisconnect)
    {
    	MultiUserChat room = getRoom(roomjid);
    	Logger.xgr("removeRomeInfo:"+roomjid);
		if (room != null)    	{
			try{
				Logger.xgr("room subject:"+room.getSubject());
					
					removeAllPacketListenersToRoom(roomjid, room);
					mucMap.remove(roomjid);
					if(!isnetworkdisconnect)
					   MUCUtil.getInstance().removeJoinedRoomFromCache(roomjid);
			 	} catch (Exception e) {
					e.printStackTrace();
				}	
		}		    	
    }

	/**
	 * Local state is cleared before the leave is sent, so the room is forgotten locally even if
	 * leave throws.
	 */
	public static void leaveRoom(String roomjid)
    {
		MultiUserChat room = getRoom(roomjid);
		if (room != null)    	{
			try{
					removeAllPacketListenersToRoom(roomjid, room);
					mucMap.remove(roomjid);
					MUCUtil.getInstance().removeJoinedRoomFromCache(roomjid);
					room.leave();
			 	} catch (Exception e) {
					e.printStackTrace();
				}	
		}		    	
    }
    
	/**
	 * The listener map entry is removed even when no listener was stored. The room passed in
	 * should be the one the listener was attached to, since removal happens on that object.
	 */
	private static void removeAllPacketListenersToRoom(String roomjid, MultiUserChat room){
		Logger.xgr("removeAllPacketListenersToRoom:"+room.getSubject());
		try{
			if(mucPacketListenerMap != null && mucPacketListenerMap.size() > 0){
				MUCPacketListener  listener = mucPacketListenerMap.get(roomjid);
				if(listener != null){
					Logger.xgr("listener found");
					room.removeMessageListener(listener);
					room.removeSubjectUpdatedListener(listener);
					room.removeUserStatusListener(listener);
				}
				mucPacketListenerMap.remove(roomjid);
			}
		}	catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the joined list when isnetworkdisconnect is true. Otherwise each registered room is
	 * also dropped from the list.
	 */
	public void clearAllJoinedRoomsSession(boolean isnetworkdisconnect)
	{
		Logger.xgr("clearAllJoinedRoomsSession");
		if(joinedRoomsInDB != null && joinedRoomsInDB.size() > 0){
			// Walks backwards because removeRoomInfo with false deletes the current entry from
			// this same list. Going downwards keeps the lower indices still to visit in place.
			for(int i = joinedRoomsInDB.size() - 1; i >= 0; i--){
				removeRoomInfo(joinedRoomsInDB.get(i), isnetworkdisconnect);
			}
		}
	}

    /**
     * Same steps as leaveRoom(String), but it acts on the given room object rather than looking
     * one up in the map.
     */
    public static void leaveRoom(MultiUserChat room,String roomjid)    {
        if (room != null)    	{
            try{
                removeAllPacketListenersToRoom(roomjid,room);
                mucMap.remove(roomjid);
                MUCUtil.getInstance().removeJoinedRoomFromCache(roomjid);
                room.leave();
            } catch (NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Joins with our bare JID as nickname and an empty password. The history limit of zero stanzas
	 * stops the server replaying old messages, and the join waits up to Smack's default reply
	 * timeout.
	 */
	public static MultiUserChat joinRoom(String roomjid) throws NotConnectedException
	{
		Logger.xgr("joinRoom:"+roomjid);
		MultiUserChat mMultiUserChat = null;
		try 
		{
			mMultiUserChat = new MultiUserChat(IMCommunicationHandler.getInstance().getXmppConnection(), roomjid);
			String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
			if(myjid.indexOf("/")>-1)
				myjid = myjid.substring(0, myjid.indexOf("/"));
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxStanzas(0);
			mMultiUserChat.join(myjid,"", history, SmackConfiguration.getDefaultPacketReplyTimeout());
		} catch (XMPPException e) {
			e.printStackTrace();
			throw new NotConnectedException();
		} catch (NoResponseException e) {
			e.printStackTrace();
		}catch (NotConnectedException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NotConnectedException();
		}
		// Registering here adds the room to the joined list only if it is not already there, so
		// joinAllCachedRooms can call this while looping over that list.
		addMUC(roomjid, mMultiUserChat);
		return mMultiUserChat;
	}
	
	/**
	 * Returns early when the JID is already present, so each room is recorded once.
	 */
	public void addRoomInJoinedRoom(String jid){
		for(int i = 0; i < joinedRoomsInDB.size(); i++){
			if(joinedRoomsInDB.contains(jid)){
				return;
			}
		}
		joinedRoomsInDB.add(jid);
	}
	
	private void removeJoinedRoomFromCache(String jid) {
		if(joinedRoomsInDB != null && joinedRoomsInDB.size() > 0){
			joinedRoomsInDB.remove(jid);
		}
	}
	
	/**
	 * Fetches the room's form, answers every visible field with its default, makes the room public
	 * and persistent with a changeable subject, names jid as admin and submits. Any error is only
	 * printed.
	 */
	private static void setConfig(MultiUserChat multiUserChat, String jid) 
	{
		try 
		{
			Form form = multiUserChat.getConfigurationForm();
			Form submitForm = form.createAnswerForm();		
			List<FormField> forms = form.getFields();
			for (Iterator<FormField> fields = forms.iterator(); fields.hasNext();)
			{
				FormField field = fields.next();
			    if (!"hidden".equals(field.getType()) && field.getVariable() != null)
			    {
			            // Sets the default value as the answer
			        submitForm.setDefaultAnswer(field.getVariable());
			    }
			}
			submitForm.setAnswer("muc#roomconfig_publicroom", true);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", true);
			List<String> admins = new ArrayList<String>();
			admins.add(jid); 
			submitForm.setAnswer(ROLE_ADMIN, admins); 
			multiUserChat.sendConfigurationForm(submitForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any listener stored for the key is first removed from this room, so events are not handled
	 * twice. A new listener is then attached for message, subject and user-status events and
	 * stored under the key.
	 */
	public static void setMUCListeners(MultiUserChat muc, String roomjid)
	{
		Logger.xgr("Setting MUC Listner for: "+roomjid);
		MUCPacketListener chatListener = mucPacketListenerMap.get(roomjid);
		if(chatListener != null)
		{
			Logger.xgr("MUC Listner found for: "+roomjid);
			muc.removeMessageListener(chatListener);
			muc.removeSubjectUpdatedListener(chatListener);
			muc.removeUserStatusListener(chatListener);
		}
		chatListener = new MUCPacketListener(muc);
		muc.addMessageListener(chatListener);
		muc.addSubjectUpdatedListener(chatListener);
		muc.addUserStatusListener(chatListener);
		
		mucPacketListenerMap.put(roomjid, chatListener);
	}
	
	/**
	 * Stops the whole loop as soon as no data connection is available. A room whose join throws
	 * NotConnectedException is skipped and the next one is tried.
	 */
	public void joinAllCachedRooms(){
		for(int i = 0; i < joinedRoomsInDB.size(); i++){
		try {
			if(!NetworkUtils.isDataPlanAvailable()) return;
			joinRoom(joinedRoomsInDB.get(i));
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		}
		
	}
	
	/**
	 * The task runs its request off the main thread and handles the result on the main thread in
	 * onPostExecute.
	 */
	public void getMyJoinedRoomsFromServer(){
		GetJoinedRoomFromServerTask task = new GetJoinedRoomFromServerTask();
		task.execute();
	}
	
	private class GetJoinedRoomFromServerTask extends AsyncTask<Object, String, String>
	{

		
		public GetJoinedRoomFromServerTask() 
		{
			// Marks the request as in progress from construction. onPostExecute clears the flag on
			// both its failure and success branches.
			ZaldatiaPreference.putBoolean("isMyJoinedRoomRequestIsInProgress",true);
		}		

		@Override
		protected String doInBackground(Object... param) 
		{
			String resultXML = ""; 
			
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

			// Session ID and phone number come from default shared preferences, and each is "" if
			// missing.
			String sessionId = PreferenceManager.getDefaultSharedPreferences(Zaldatia.getMainApplciationContext()).getString("session_id", "");
			
			String myjid = PreferenceManager.getDefaultSharedPreferences(Zaldatia.getMainApplciationContext()).getString("fullPhoneNo", "");
			// The request JID is built as phone@im_server/zaldatia from the stored phone number.
			myjid = myjid +"@"+Zaldatia.context.getString(AppVenderResource.string.im_server) +"/zaldatia";
			
			requestParams.add(new BasicNameValuePair("userjid", myjid));
			requestParams.add(new BasicNameValuePair("sessionid", sessionId));
			
			PhoenixHttpApi httpApi = new PhoenixHttpApi();
			HttpPost httpPost;
			try 
			{
				// Posts userjid and sessionid to the joinedrooms endpoint under the configured IM
				// URL. Every listed network error replaces the result with "100600", which
				// onPostExecute checks for.
				httpPost = httpApi.createHttpPost(Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.im_domain_url)+"/joinedrooms", requestParams);
				resultXML = httpApi.doHttpRequest(httpPost);
				Logger.d("get my joined group list service response: "+resultXML);		

			} 
			catch (ConnectException e) 
			{				
				Logger.e(e.getMessage(), e);
				resultXML = "100600";
			} 
			catch (IllegalArgumentException e) 
			{				
				Logger.e(e.getMessage(), e);
				resultXML = "100600";
			} 
			catch (ConnectTimeoutException e) 
			{
				Logger.e(e.getMessage(), e);
				resultXML = "100600";
			} 
			catch (SocketTimeoutException e) 
			{
				Logger.e(e.getMessage(), e);
				resultXML = "100600";
			} 
			catch (IOException e) 
			{
				Logger.e(e.getMessage(), e);
				resultXML = "100600";
			}			
			return resultXML;
		}
		
		@Override
		protected void onPostExecute(String resultXML) 
		{
			
			if(resultXML == "100600") 
			{
				// The failure branch clears the flag and returns without starting IM.
				ZaldatiaPreference.putBoolean("isMyJoinedRoomRequestIsInProgress",false);
				return;
			}
			else
			{
				String statusString=""; 
			   
			     // parsing data
		  		try {
		  			JSONObject out = new JSONObject(resultXML);
		  			
					statusString=out.getString("statusCode");
					
					// The status is compared case-insensitively with the configured OK string. Any
					// other status adds no rooms but still clears the flag and starts IM.
					if(statusString.equalsIgnoreCase(Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.server_java_ok_resp)))
					{
						JSONArray list = out.getJSONArray("joinedRooms");
						if (list != null && list.length() > 0) 
						{
							for (int i = 0; i < list.length(); i++) 
							{
								JSONObject json = list.getJSONObject(i);
								
								String roomid = json.getString("roomName");
								String subject = json.getString("roomSubject");
								// The room name gets the conference domain appended, so "team1"
								// becomes "team1@" followed by MUC_DOMAIN. That is the same bare
								// form mucMap uses.
								roomid = roomid +"@"+MUCUtil.MUC_DOMAIN;
								String roomjid = roomid;
								MUCUtil.this.addRoomInJoinedRoom(roomid);
								// An empty subject is replaced by "group" so the new conversation
								// has a visible name.
								if(subject == null ||subject.length() == 0){
									subject = "group";
								}
								ChatORMManager chatOrmManager = ChatORMManager.getInstance();
								ChatORM orm = chatOrmManager.getChatORM(roomid, 0);
								// Only rooms with no existing conversation get a placeholder entry
								// and an avatar download. The download is queued on the pool with
								// any "/resource" cut from the room JID.
								if(orm == null){
									ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(-1, "", roomid, subject, false, true, "", 0L, 0L, 0, "0", true, "", 0, false);
									chatOrmManager.addMessage(roomid, remadeMsg, 0, true);
									executorService.execute(new Runnable() {						
										@Override
										public void run() {
											DownloadGroupAvatarUrlTask task = new DownloadGroupAvatarUrlTask(Zaldatia.getMainApplciationContext(), roomjid.indexOf("/")>-1?roomjid.substring(0, roomjid.indexOf("/")):roomjid);
											task.execute();
										}
									});
								}
								
							}
						}
						// Saved once after the loop, and only on an OK status.
						ChatORMManager.getInstance().saveDataToDB(false);
					}
		  			
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			ZaldatiaPreference.putBoolean("isMyJoinedRoomRequestIsInProgress",false);
			((Zaldatia)Zaldatia.getMainApplciationContext()).startIM();
		}
	}
	
	/**
	 * Stores or overwrites the display name for a number. getContactName returns null for a number
	 * never set.
	 */
	public void setConactName(String contactNumber, String contactName){
		contactNameNumberMap.put(contactNumber, contactName);
	}
	
	public String getContactName(String contactNumber){
		return contactNameNumberMap.get(contactNumber);	
	}
	
	/**
	 * Plain holder pairing a JID with an affiliation string; nothing in this class reads it.
	 */
	public static class Affiliation{
		String jid;
		String affilication;
		
		public Affiliation(String jid, String affilication){
			this.jid = jid;
			this.affilication = affilication;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getAffilication() {
			return affilication;
		}

		public void setAffilication(String affilication) {
			this.affilication = affilication;
		}
		
	}
	
	/**
	 * Shows the same not-connected toast the send and lookup methods show when IM is logged out.
	 */
	public static void showImDisconnectToast(){		
		ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_chat_server_not_connected));
	}
}
