/*
 * Keeps one process-wide XMPP connection built with Smack and routes chat messages, file sending,
 * roster changes, gateway registration, presence and vCard profiles through it. login builds the
 * configuration, tears down any earlier connection and its packet listener, registers providers,
 * then connects, authenticates and attaches one XmppPacketListener. After that,
 * onSuccessfullAuthentication notifies the IPresenceImListener and starts a background thread that
 * sends available presence. Incoming events arrive through the IMXmppListener callbacks and are
 * passed on to that IPresenceImListener, so setListner has to be called before login. Failures in
 * login and in the gateway methods, and connection failure or closing, end in clean, which
 * disconnects and nulls the connection for later calls.
 */
package com.landeto.app.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.landeto.app.data.beans.ProfileInformation;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.im.xmpp.IMXmppListener;
import com.landeto.app.im.xmpp.XmppConnectionListener;
import com.landeto.app.im.xmpp.XmppPacketListener;
import com.landeto.app.log.Logger;
import com.landeto.app.task.FileUploadTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.SeenReceipt;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Receives callbacks from the XmppPacketListener and XmppConnectionListener it creates in login,
 * because it implements both listener interfaces and passes itself to them.
 */
public class IMCommunicationHandler
	implements IMXmppListener, IConnectionClosed
{

	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile IMCommunicationHandler imCommunicationHandler = null;
	private XMPPConnection connection;
	private ConnectionConfiguration config;
	/**
	 * Joined with imHost as "service.imHost" to address the gateway in prepareRegistration, and
	 * passed as the service argument by addContact, logOut and the register methods.
	 */
	private String service = "vsip";
	/**
	 * The credentials are kept after login because GatewayRegisterExtension writes them into the
	 * registration form each time it is serialized.
	 */
	private String username;
	private String password;
	private static String TAG = "IMCommunicationHandler";
	/**
	 * Every incoming event callback and clean call this directly, so it must be set through
	 * setListner before login.
	 */
	private IPresenceImListener presenceImListener;

	/**
	 * One object serves as packet filter, packet listener, roster listener and chat listener;
	 * login creates a new one and clean removes it.
	 */
	private XmppPacketListener xmppPacketListener;
	/**
	 * Appended to bare ids by getFullId, getUserAvatar and getUserProfile, and used to build the
	 * gateway address.
	 */
	private String imHost;
	private String imPort;

	public static IMCommunicationHandler getInstance()
	{

		// The unlocked check skips synchronization once the instance exists; the second check
		// inside the lock stops two racing threads from each creating one.
		if (imCommunicationHandler == null)
		{
			synchronized (IMCommunicationHandler.class)
			{
				if (imCommunicationHandler == null)
				{
					imCommunicationHandler = new IMCommunicationHandler();
				}
			}
		}
		return imCommunicationHandler;
	}

	private IMCommunicationHandler()
	{

	}

	public void login(
			String username,
			String password,
			String host,
			String port,
			boolean debugable)
	{
		this.imHost = host;
		this.imPort = port;

		this.username = username;
		this.password = password;

		// Global Smack reply timeout of 20000 ms; isAlreadySubscribed and the gateway methods read
		// it back as their wait limit.
		SmackConfiguration.setDefaultPacketReplyTimeout(20000);

		// parseInt runs outside any try block, so a non-numeric port throws NumberFormatException
		// to the caller before the old connection is touched.
		config = new ConnectionConfiguration(host, Integer.parseInt(port));
		config.setReconnectionAllowed(true);
		config.setRosterLoadedAtLogin(true);
		// Presence is not sent automatically at login; sendOnlinePresence sends it afterwards with
		// retries.
		config.setSendPresence(false);
		config.setDebuggerEnabled(debugable);

		config.setSecurityMode(
				ConnectionConfiguration.SecurityMode.enabled);

		try
		{
			// A repeated login replaces the previous connection; errors while tearing it down are
			// only printed, so a new connection is still built.
			if (connection != null && connection.isConnected())
			{
				connection.disconnect();
			}
			if (connection != null)
			{
				if (xmppPacketListener != null)
				{
					connection.removePacketListener(xmppPacketListener);
				}
			}
			connection = null;

		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
		// A new connection object is created on every login, so managers and listeners tied to the
		// old one are not reused.
		connection = new XMPPTCPConnection(config);
		try
		{
			// getInstance returns this same singleton, so packet events come back to this object.
			xmppPacketListener = new XmppPacketListener(getInstance());
			// Smack accepts incoming subscription requests on its own, so onSubscribeEvent only
			// has to add the sender to the roster.
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

			// Providers are registered in the global ProviderManager again on every login, so
			// incoming vCard, receipt and receipt-request elements are parsed into their packet
			// classes.
			ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
			ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
			ProviderManager.addExtensionProvider("seen", "urn:xmpp:receipts", new SeenReceipt.Provider());
			ProviderManager.addExtensionProvider("request", new DeliveryReceiptRequest().getNamespace(),
					new DeliveryReceiptRequest.Provider());

			// Order matters: connect first, then set up MUC and the receipt and last-activity
			// managers for this connection, then authenticate with the fixed resource, and only
			// then attach the listeners.
			connection.connect();

			MUCUtil.configureMUC();

			DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
			LastActivityManager.getInstanceFor(connection).enable();
			// The same resource string is exposed as RESOURCE, appended to recipients in the first
			// sendFile, and checked in getFullId.
			connection.login(username, password, "zaldatia");
			connection.addConnectionListener(new XmppConnectionListener(this));
			connection.addPacketListener(xmppPacketListener, xmppPacketListener);
			connection.getRoster().addRosterListener(xmppPacketListener);
			ChatManager.getInstanceFor(connection).addChatListener(xmppPacketListener);
			Thread.sleep(1400);
			// login blocks: connecting, authenticating and the 1400 ms pause all run on the
			// caller's thread before the presence listener hears onAuthentication.
			onSuccessfullAuthentication();
		}
		catch (XMPPException e)
		{
			e.printStackTrace();
			// All three catch blocks do the same: print, then clean, which disconnects and reports
			// logout to the presence listener.
			clean();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			clean();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			clean();
		}
	}

	public void setListner(IPresenceImListener presenceImListener)
	{
		this.presenceImListener = presenceImListener;
	}

	/**
	 * Adds a delivery-receipt request and returns the id Smack assigned, so the caller can match
	 * the receipt that later refers to this message.
	 */
	public String sendMessage(String jid, String msg, String chatThreadId)
			throws SmackException.NotConnectedException
	{
		Message message = new Message(jid, Message.Type.chat);
		message.setBody(msg);

		DeliveryReceiptRequest receiptRequest = new DeliveryReceiptRequest();
		message.addExtension(receiptRequest);

		Logger.x(">>>>" + message.toXML());

		// A null connection and an IllegalStateException from sending are both turned into
		// NotConnectedException, so callers handle one exception type.
		try
		{
			if (connection != null)
			{
				connection.sendPacket(message);
			}
			else
			{
				throw new SmackException.NotConnectedException();
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			throw new SmackException.NotConnectedException();
		}
		catch (SmackException.NotConnectedException ex)
		{
			throw new SmackException.NotConnectedException();
		}
		return message.getPacketID();
	}

	/**
	 * Same as the overload above, except the caller supplies the message id, so the id used before
	 * sending is the one that receipts refer to.
	 */
	public String sendMessage(String jid, String msg, String chatThreadId, String messageId)
			throws SmackException.NotConnectedException
	{
		Message message = new Message(jid, Message.Type.chat);
		message.setPacketID(messageId);
		message.setBody(msg);

		DeliveryReceiptRequest receiptRequest = new DeliveryReceiptRequest();
		message.addExtension(receiptRequest);

		Logger.x(">>>>" + message.toXML());

		try
		{
			if (connection != null)
			{
				connection.sendPacket(message);
			}
			else
			{
				throw new SmackException.NotConnectedException();
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			throw new SmackException.NotConnectedException();
		}
		catch (SmackException.NotConnectedException ex)
		{

			ex.printStackTrace();
			throw new SmackException.NotConnectedException();
		}
		return message.getPacketID();
	}

	/**
	 * Blocking transfer on the caller's thread; the outcome is only logged and every exception is
	 * printed and swallowed.
	 */
	public void sendFile(String recipient, String fileName, com.landeto.app.interfaces.FileTransferListener listener)
	{

		FileTransferManager manager = new FileTransferManager(connection);

		File file = new File(fileName);
		try
		{
			FileTransferNegotiator.getInstanceFor(connection);

			// Create the outgoing file transfer
			OutgoingFileTransfer outTransfer = manager.createOutgoingFileTransfer(recipient + "/zaldatia");

			// Send the file
			outTransfer.sendFile(file, "");

			outTransfer.getStreamID();

			// Polls once a second with no time limit, so it returns only when Smack marks the
			// transfer done or an exception is thrown.
			while (!outTransfer.isDone())
			{
				Thread.sleep(1000);
			}
			if (outTransfer.isDone())
			{

				Log.v(TAG, "Status: " + outTransfer.getStatus());

				if (outTransfer.getStatus() == FileTransfer.Status.error || outTransfer.getStatus() == FileTransfer.Status.cancelled || outTransfer.getStatus() == FileTransfer.Status.refused)
				{
					Log.v(TAG, "Status:(1) Error or refused");
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the file on the shared executor and then sends its link as a chat or group message.
	 * The listener gets onSendingFile at once, then onFileSent with status -1 on the send path or
	 * 3 on any failure. The id "jsi_" + timestamp, for example "jsi_42" for timestamp 42, is
	 * shared by both callbacks and the sent message.
	 */
	public void sendFile(final String recipient, final String fileName, final String previewImageBase64Data, final
	com.landeto.app.interfaces.FileTransferListener listener, final long timestamp, final Context invokercontext
			, final String mimeType, final int fileType)
	{
		final File file = new File(fileName);
		listener.onSendingFile("jsi_" + timestamp, Uri.fromFile(file), previewImageBase64Data, timestamp, fileType);
		ITaskListener<String> taskListener = new ITaskListener<String>()
		{

			@Override
			public void onPreExecute()
			{


			}

			@Override
			public void onTaskResult(String data, Exception e)
			{
				try
				{
					if (e == null)
					{
						// Success needs the response to be JSON whose ResponseCode equals the
						// srvr_code_ok string resource, ignoring case; any other code reports
						// status 3.
						JSONObject response = new JSONObject(data);
						if (response.optString("ResponseCode", "").equalsIgnoreCase(
								invokercontext.getString(AppVenderResource.string.srvr_code_ok)))
						{
							JSONObject resp = response.getJSONObject("Response");
							String fileUrl = resp.optString("file_url", "");
							// Builds the file_qualifier prefix followed by
							// url|name|mimeType|byteLength|preview. For url "u", name "a.jpg",
							// mime "image/jpeg" and 2048 bytes, the text after the prefix is
							// "u|a.jpg|image/jpeg|2048|" plus the preview.
							String message =
									(invokercontext.getString(AppVenderResource.string.file_qualifier)) + fileUrl + "|" + file
											.getName() + "|" + mimeType + "|" + file.length() + "|" + previewImageBase64Data;
							// A recipient containing the MUC domain is sent a group message
							// through MUCUtil; anyone else gets a one-to-one message with the same
							// id.
							if (recipient.contains(MUCUtil.MUC_DOMAIN))
							{
								listener.onFileSent("jsi_" + timestamp, -1, Uri.fromFile(file), timestamp, fileType);
								MUCUtil.sendMucFileMessage(recipient, message, "jsi_" + timestamp);
							}
							else
							{
								try
								{
									// onFileSent with -1 is reported before sending, so if the
									// connection is down the listener gets a second call with 3
									// for the same id.
									listener.onFileSent("jsi_" + timestamp, -1, Uri.fromFile(file), timestamp, fileType);
									sendMessage(recipient, message, "", "jsi_" + timestamp);
								}
								catch (SmackException.NotConnectedException e1)
								{
									MUCUtil.showImDisconnectToast();
									listener.onFileSent("jsi_" + timestamp, 3, Uri.fromFile(file), timestamp, fileType);
								}
							}
						}
						else
						{
							listener.onFileSent("jsi_" + timestamp, 3, Uri.fromFile(file), timestamp, fileType);
						}
					}
					else
					{
						Log.d("UPLOAD", "uploading error");
						e.printStackTrace();
						listener.onFileSent("jsi_" + timestamp, 3, Uri.fromFile(file), timestamp, fileType);
					}
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
					listener.onFileSent("jsi_" + timestamp, 3, Uri.fromFile(file), timestamp, fileType);
				}
			}
		};
		try
		{
			// The executor owned by PresenceIMHandler is created with 20 threads when absent, or
			// replaced when shut down, before the upload task is queued.
			if (PresenceIMHandler.getInstance().executor == null ||
					PresenceIMHandler.getInstance().executor.isShutdown())
			{
				PresenceIMHandler.getInstance().executor = Executors.newFixedThreadPool(20);
			}
			PresenceIMHandler.getInstance().executor.execute(
					new FileUploadTask(invokercontext, fileName, taskListener, fileType));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A failure to queue the upload, for example a rejected task, reports status 3 so the
			// caller is not left waiting.
			listener.onFileSent("jsi_" + timestamp, 3, Uri.fromFile(file), timestamp, fileType);
		}

	}

	/**
	 * Returns true only when the packet was handed to the connection; a null connection or
	 * NotConnectedException gives false.
	 */
	public boolean sendMessage(Message packet)
	{
		if (connection != null)
		{
			try
			{
				connection.sendPacket(packet);
				return true;
			}
			catch (SmackException.NotConnectedException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Logger.d(packet.getBody() + "was not sent. Connection is null");
		}
		return false;
	}

	/**
	 * Unlike the Message overload, failures here are only printed and nothing tells the caller
	 * whether the packet went out.
	 */
	public void sendMessage(Packet packet)
	{
		if (connection != null)
		{
			try
			{
				connection.sendPacket(packet);
			}
			catch (SmackException.NotConnectedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the roster entry with no sender and the instance's service value.
	 */
	public void addContact(String contact, String name)
	{
		Logger.x("(addContact)>>>>>>>>" + contact);
		addContact(contact, name, null, service);
	}

	/**
	 * Replays every roster entry through onContactEvent with empty status and image, then signals
	 * the end; it needs a live, non-null connection.
	 */
	public void loadRoster()
	{
		Roster roster = connection.getRoster();
		for (RosterEntry entry : roster.getEntries())
		{
			onContactEvent(entry.getUser(), entry.getName(), "", "");
		}
		onContactOverEvent();
	}

	/**
	 * Appends "@" + imHost whenever username is "V", ignoring case, even if Id already has an '@'.
	 * With the fixed resource as username, it appends only to ids without '@'. Example with host
	 * h: ("alice","V") gives "alice@h", ("bob@x","V") gives "bob@x@h", and ("bob","other") gives
	 * "bob".
	 */
	public String getFullId(String Id, String username)
	{
		String retStr = "";
		if (username.equalsIgnoreCase("V") || (username.equalsIgnoreCase("zaldatia") && Id.indexOf('@') < 0))
		{
			retStr = Id + "@" + imHost;
		}
		else
		{
			retStr = Id;
		}
		return retStr;
	}

	/**
	 * Sends a registration GET to the gateway and reads the reply with the same packet id; the
	 * collector exists before sending, so the reply cannot be missed. A timeout gives a null
	 * reply, whose use throws, which ends up as false. True only when the reply's username
	 * attribute is non-empty.
	 */
	public boolean isAlreadySubscribed()
	{
		try
		{
			Registration reg = prepareRegistration(IQ.Type.GET);
			PacketFilter giFilter = new PacketIDFilter(reg.getPacketID());
			PacketCollector pc = connection.createPacketCollector(giFilter);
			connection.sendPacket(reg);
			IQ iq = (IQ) pc.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			pc.cancel();
			reg = (Registration) iq;
			Map<String, String> xVal = reg.getAttributes();
			if (xVal.get("username") != null && xVal.get("username").length() > 0)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private Registration prepareRegistration(IQ.Type type)
	{
		// For host "im.h" the gateway address becomes the service value, a dot, then "im.h".
		String zaldatiaServer = service + "." + imHost;
		Registration registration = new Registration();
		registration.setType(type);
		registration.setTo(zaldatiaServer);
		return registration;
	}

	/**
	 * Waits 1500 ms first; an interruption is only printed and registration still goes ahead using
	 * the stored credentials.
	 */
	public void subscribeService(String userNameHost, String username, String serviceId)
	{
		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			Registration registration = prepareRegistration(IQ.Type.SET);
			registration.addExtension(new GatewayRegisterExtension());
			PacketFilter giFilter = new PacketIDFilter(registration.getPacketID());
			PacketCollector pc = connection.createPacketCollector(giFilter);

			Logger.x("subscribeservice-----" + connection.isConnected());
			// The registration XML carries the password, so only its id is logged.
			Logger.x("subscribeservice1-----" + registration.getPacketID());

			connection.sendPacket(registration);

			// Returns null after the default reply timeout, in which case nothing more is sent; an
			// ERROR reply is ignored as well.
			IQ iq = (IQ) pc.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			pc.cancel();

			if (iq != null && iq.getType() != IQ.Type.ERROR)
			{
				// A RESULT means the gateway accepted the registration, so a subscribe presence is
				// sent to the same gateway address.
				if (iq.getType() == IQ.Type.RESULT)
				{
					Presence subscribe = new Presence(Presence.Type.subscribe);
					subscribe.setTo(registration.getTo());
					connection.sendPacket(subscribe);
					Logger.x("subscribeservice2-----" + iq.toXML());
				}
				else if (iq.getType() == IQ.Type.SET)
				{
					// Acknowledge the gateway's SET request with a RESULT.
					final IQ result = IQ.createResultIQ(iq);
					result.setType(IQ.Type.RESULT);
					connection.sendPacket(result);
					Logger.x("subscribeservice3-----" + result.toXML());
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception here drops the whole XMPP connection through clean, not just the
			// registration.
			clean();
		}
	}

	/**
	 * Sends a SET carrying the remove element to the gateway; an ERROR reply is only logged and a
	 * timeout is ignored.
	 */
	public void unSubscribeService(String userNameHost)
	{
		try
		{
			Registration registration = prepareRegistration(IQ.Type.SET);
			registration.addExtension(new GatewayUnregisterExtension());
			Logger.x("unSubscribeService-----" + registration.toXML());

			PacketFilter giFilter = new PacketIDFilter(registration.getPacketID());
			PacketCollector pc = connection.createPacketCollector(giFilter);
			if (connection != null)
			{
				connection.sendPacket(registration);
			}

			IQ iq = (IQ) pc.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			pc.cancel();

			if (iq != null && iq.getType() == IQ.Type.ERROR)
			{
				Logger.x(">>" + iq.toXML());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			clean();
		}
	}

	/**
	 * An entry is created in the "Friends" group when the contact is absent from the roster or
	 * sits in no group; otherwise it is renamed and added to that group.
	 */
	public void addContact(String contact, String name, String from, String service)
	{
		boolean createEntry = true;
		String xmppContact = contact;
		String defaultGroupName = "Friends";
		String[] groups = new String[]
				{
						defaultGroupName
				};

		// Set nick name and create entry in Roster.
		Roster roster = connection.getRoster();
		RosterEntry rosterEntry = roster.getEntry(xmppContact);
		if (rosterEntry != null)
		{
			// An existing entry that already has groups is moved into the default group instead.
			Collection<RosterGroup> groupList = rosterEntry.getGroups();
			if (groupList.size() == 0)
			{
				createEntry = true;
			}
			else
			{
				createEntry = false;
			}
		}
		if (createEntry)
		{
			try
			{
				roster.createEntry(xmppContact, name,
						new String[]
								{
										defaultGroupName
								});
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("Unable to add new entry " + xmppContact, e.getMessage());
			}
		}

		else
		{
			try
			{
				// The default group is created on demand, so adding an entry to it does not fail
				// when the group does not exist yet.
				RosterGroup rosterGroup = roster.getGroup(defaultGroupName);
				if (rosterGroup == null)
				{
					rosterGroup = roster.createGroup(defaultGroupName);
				}

				if (rosterEntry == null)
				{
					roster.createEntry(xmppContact, name, groups);
					roster.getEntry(xmppContact);
				}
				else
				{
					rosterEntry.setName(name);
					rosterGroup.addEntry(rosterEntry);
				}

				roster.getEntry(xmppContact);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Log.e("Unable to add new entry info group"
						+ xmppContact, ex.getMessage());
			}
		}
	}

	@Override
	public void onUnsubscribeEvent(String from)
	{
	}

	@Override
	public void onConnFailed(String reason)
	{
		// A connection failure reported by the connection listener tears everything down and
		// reports logout.
		clean();
	}

	@Override
	public void onSuccessfullAuthentication()
	{
		Logger.x("onSuccessfullAuthentication");
		// The presence listener hears about authentication before presence is sent, and sending
		// then happens on its own thread.
		presenceImListener.onAuthentication();

		sendOnlinePresence(null);
	}

	public void sendOnlinePresence(String statusText)
	{
		if(statusText != null && statusText.length() == 0)
		{

		}

		if (connection != null)
		{
			config.setSendPresence(true);

		}

		// The retry loop runs on a new thread, so login returns without waiting for presence
		// confirmation.
		Thread presenceThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				sendOnlinePresenceAndRetry5Times();
			}
		});
		presenceThread.start();
	}

	/**
	 * Makes up to 5 attempts, each sending available presence with priority 1 and then asking
	 * PresenceIMHandler for the last activity of our own bare JID. It stops early on "online",
	 * ignoring case, when no data plan is available, or when the connection is null. An attempt
	 * that throws still counts; with no delay between tries, a status stuck at "offline" ends
	 * after the fifth send.
	 */
	private void sendOnlinePresenceAndRetry5Times()
	{
		Presence availabiltyPresence = new Presence(Presence.Type.available);
		availabiltyPresence.setPriority(1);
		availabiltyPresence.setStatus("Online");
		String myOnlineStatus = "offline";
		int myOnlineStatusCheckCount = 0;
		do
		{
			try
			{

				if (!NetworkUtils.isDataPlanAvailable() || myOnlineStatusCheckCount >= 5 || connection == null)
				{
					return;
				}
				connection.sendPacket(availabiltyPresence);
				String myjid = getInstance().getXmppConnection().getUser();
				// Removes the resource, turning "a@h/r" into "a@h", before asking for last
				// activity.
				if (myjid.indexOf("/") > -1)
					myjid = myjid.substring(0, myjid.indexOf("/"));
				myOnlineStatus = PresenceIMHandler.getInstance().getLastActivity(getInstance()
						.getXmppConnection(), myjid);
			}
			catch (Exception ex)
			{
			}
			myOnlineStatusCheckCount++;
		}
		while (!myOnlineStatus.equalsIgnoreCase("online") && myOnlineStatusCheckCount < 5);
	}

	/**
	 * Runs gateway registration with the stored service and credentials.
	 */
	public void registerService()
	{
		subscribeService(service, username, password);
	}

	public void unRegisterService()
	{
		unSubscribeService(service);
	}

	@Override
	public void onAuthenticationFailed(String reason, String payload, boolean temporaryFailure)
	{
	}

	@Override
	public void onMessageEvent(Message message)
	{
		presenceImListener.onMessageReceived(message);
	}

	@Override
	public void onContactEvent(String users, String username, String status, String img)
	{

		// Keeps the part before the first '@': "bob@host" gives "bob"; with no '@', or with '@' at
		// index 0, the whole string is kept.
		String jidname = (users.indexOf('@') > 0) ? users.substring(0, users.indexOf('@')) : users;
		presenceImListener.onContactEvent(users, jidname);
		Logger.x("(onContactEvent)------------------" + users);
	}

	@Override
	public void onContactOverEvent()
	{
		Logger.x("onContactOverEvent---------------");
	}

	@Override
	public void onStatusEvent(Presence presence)
	{
		presenceImListener.onStatusEvent(presence);

	}

	/**
	 * Unregisters from the gateway only while connected, then always runs clean.
	 */
	public void logOut()
	{
		try
		{
			if (connection != null && connection.isConnected())
			{
				unSubscribeService(service);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		clean();
	}

	/**
	 * Disconnects, removes the packet listener, reports logout and nulls the connection;
	 * exceptions are printed, and one thrown by onLogOut happens before the connection is nulled.
	 */
	private void clean()
	{
		try
		{
			if (connection != null && connection.isConnected())
			{
				connection.disconnect();
			}
			if (connection != null)
			{
				connection.removePacketListener(xmppPacketListener);
				xmppPacketListener = null;
			}
			presenceImListener.onLogOut();
			connection = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onVcardEvent(String users, String image, String type)
	{
	}

	@Override
	public void connectionClosed()
	{
		clean();
	}

	/**
	 * Stores the full name as the vCard nickname and, when present, the image as a JPEG at quality
	 * 70; returns true only if the save completed.
	 */
	public boolean saveUserProfile(ProfileInformation profile)
	{
		boolean flag = false;
		try
		{
			VCard vCard = new VCard();
			vCard.setNickName(profile.getUserFullName());

			if (profile.getUserImage() != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				profile.getUserImage().compress(
						Bitmap.CompressFormat.JPEG, 70, baos);
				vCard.setAvatar(baos.toByteArray());
			}
			vCard.save(connection);
			flag = true;

		}
		catch (Exception e)
		{
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * A null argument loads our own vCard; otherwise the bare id plus "@" + imHost is loaded.
	 * Returns null when not connected and authenticated, when there is no avatar, or on any error.
	 */
	public Bitmap getUserAvatar(String from)
	{
		Bitmap image = null;
		if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			try
			{

				VCard vCard = new VCard();
				if (from == null)
				{
					vCard.load(connection);
				}
				else
				{
					vCard.load(connection, from + "@" + imHost);
				}

				byte[] bAvatar = vCard.getAvatar();
				if (bAvatar != null)
					image = BitmapFactory.decodeByteArray(bAvatar, 0,
							bAvatar.length);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * Maps nickname to full name and the TITLE field to status; the image type comes from the TYPE
	 * field only when an avatar exists. Returns null when not connected, not authenticated, or on
	 * any error.
	 */
	public ProfileInformation getUserProfile(String from)
	{
		ProfileInformation profileInformation = null;

		if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			try
			{
				VCard vCard = new VCard();
				if (from == null)
				{
					vCard.load(connection);
				}
				else
				{
					vCard.load(connection, from + "@" + imHost);
				}
				profileInformation = new ProfileInformation();
				profileInformation.setUserFullName(vCard.getNickName());
				profileInformation.setUserStatus(vCard.getField(FIELD_USER_STATUS));

				byte[] bAvatar = vCard.getAvatar();

				if (bAvatar != null)
				{
					Bitmap bitmapImage = BitmapFactory.decodeByteArray(
							bAvatar, 0, bAvatar.length);
					profileInformation.setUserImage(bitmapImage);
					profileInformation.setUserImageType(vCard
							.getField(FIELD_USER_IMAGE_TYPE));
				}

				Logger.x("Profile for " + from + " = " + vCard.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				profileInformation = null;
			}
		}

		return profileInformation;
	}

	public XMPPConnection getXmppConnection()
	{
		return connection;
	}

	/**
	 * vCard field names read by getUserProfile for status and image type.
	 */
	private final String FIELD_USER_STATUS = "TITLE";
	private final String FIELD_USER_GENDER = "GENDER";
	private final String FIELD_USER_AGE = "AGE";
	private final String FIELD_USER_IMAGE_TYPE = "TYPE";
	/**
	 * Same resource string that login authenticates with.
	 */
	public final String RESOURCE = "zaldatia";

	/**
	 * On subscribe, adds the sender with an empty name and a group named "" unless already in the
	 * roster; subscribed is only logged, and other types are ignored.
	 */
	@Override
	public void onSubscribeEvent(Presence packet)
	{
		String contact = packet.getFrom();
		Presence.Type type = packet.getType();

		Roster roster = connection.getRoster();

		if (type == Presence.Type.subscribe)
		{
			Logger.x("subscribe::" + contact);

			if (!roster.contains(contact))
			{
				try
				{
					roster.createEntry(contact, "", new String[]{""});
					Logger.x("Added in Roster");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Logger.x("Already in Roster");
			}
		}
		else if (type == Presence.Type.subscribed)
		{
			Logger.x("subscribed::" + contact);
		}
	}

	/**
	 * Returns true only when a new entry was created; an existing contact, a null connection, or a
	 * failure gives false.
	 */
	public boolean addInRoster(String userID)
	{
		boolean isContactAdded = false;
		if (connection != null)
		{
			Roster roster = connection.getRoster();
			if (!roster.contains(userID))
			{
				try
				{
					roster.createEntry(userID, "", new String[]{""});
					Logger.x("Added in Roster");
					isContactAdded = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return isContactAdded;
	}

	/**
	 * Forwards each incoming file transfer request to the presence listener.
	 */
	public FileTransferListener listener = new FileTransferListener()
	{
		@Override
		public void fileTransferRequest(FileTransferRequest request)
		{
			presenceImListener.onFileRequestReceived(request);
		}
	};


	/**
	 * Data form of type submit with a text-single username field and a text-private password
	 * field, read from the outer fields and XML-escaped each time toXML runs.
	 */
	class GatewayRegisterExtension implements PacketExtension
	{

		@Override
		public String getElementName()
		{
			return "x";
		}

		@Override
		public String getNamespace()
		{
			return "jabber:x:data";
		}

		@Override
		public String toXML()
		{
			final StringBuilder buf = new StringBuilder();
			buf.append("<")
					.append(getElementName())
					.append(" xmlns=\"")
					.append(getNamespace())
					.append("\"")
					.append(" type=\"submit\">")
					.append(
							"<field type=\"text-single\" var=\"username\" >")
					.append("<value>" + StringUtils.escapeForXML(username) + "</value></field>")
					.append(
							"<field type=\"text-private\" var=\"password\" >")
					.append("<value>" + StringUtils.escapeForXML(password) + "</value></field>")
					.append("</x>");
			return buf.toString();
		}

	}

	/**
	 * toXML writes only a bare remove element, so the element name and namespace returned by the
	 * getters do not appear in the output.
	 */
	class GatewayUnregisterExtension implements PacketExtension
	{

		@Override
		public String getElementName()
		{
			return "x";
		}

		@Override
		public String getNamespace()
		{
			return "jabber:x:data";
		}

		@Override
		public String toXML()
		{
			final StringBuilder buf = new StringBuilder();
			buf.append("<").append("remove").append("/>");
			return buf.toString();
		}

	}

}
