/*
 * Shows the user's chat history threads in a RecyclerView and keeps the list current as messages
 * change. The list comes from ChatMatrixCursorProvider.getChatHistory and is refreshed from three
 * sources: ChatORMManager model-change callbacks, a ContentObserver on the message-info content
 * URI, and broadcasts that re-notify the adapter. The adapter reports taps and long presses back
 * through onMyItemClick and onMyItemLongClick. A tap goes to the private startActivity, which
 * resolves a display name and opens the chat window; a long press offers to delete the thread. The
 * static enableForwardFlow flag turns taps into a confirm-then-forward step, hides compose and
 * ignores long presses. The lifecycle order matters: onCreateView builds the list and registers
 * the model listener, and onActivityCreated must run next to create the adapter that most other
 * methods use; onDestroyView and onDestroy save the model and undo the registrations.
 */
package com.landeto.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatMatrixCursorProvider;
import com.landeto.app.im.muc.ChatORM;
import com.landeto.app.im.muc.ChatORMChangeListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.providers.AppContactData;
import com.landeto.app.providers.MessageInfo;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaBroadcastRegistrar;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.ImprovedChatAdapter;
import com.landeto.app.widget.ImprovedMessageHistorySeparatedListAdapter;
import com.landeto.app.widget.MessageHistorySeparatedListAdapter;
import com.landeto.app.widget.ZaldatiaDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

/**
 * Lists the chat history threads and lets the user open, forward to or delete them.
 * {@link MessageHistoryFragment#isChat} selects which history is shown.
 */
public class MessageHistoryFragment extends MessageListFragment implements
        OnQueryComplete, ZaldatiaMain.PackageListener, ChatORMChangeListener,ImprovedChatAdapter.IRecyclerViewAdapterCallback {


    RecyclerView rvChatList=null;
    public static final String KEY_SHOULD_CONNECT_IM = "key_should_connect_im";
    LinearLayoutManager mLayoutManager=null;
    private PhoenixMessageContentObserver phoenixMessageContentObserver;
    private ImprovedMessageHistorySeparatedListAdapter messageHistorySeparatedListAdapter;
    private String numberRemoveAvtar;
    private static final int MENU_ITEM_DELETE = 0;
    private final int NTHREADS = 5;
    public static final String STATE_KEY = "state_key";
    /**
     * Static, so one value is shared by every instance of this fragment and outlives any one of
     * them; setForwardFlowEnabled is the only place here that sets it.
     */
    public static boolean enableForwardFlow = false;
    public static final String NAME_KEY = "name_key";
    /**
     * Chooses the history index passed to getChatHistory: true gives 0 and false gives 1;
     * onActivityCreated sets it to true before the first read, so index 0 is used from then on.
     */
    private boolean isChat;
    /**
     * Read from a string resource in onActivityCreated; when false, onDestroy logs the user out of
     * IM instead of leaving the session running.
     */
    boolean shouldEnableIMonForeground;
    AlertDialog dialog;
    int state;
    private QueryHandler queryHandler;
    /**
     * Filled only by cursorOnQueryComplete and kept so onDestroy can close it if it is still open.
     */
    private Cursor cursor;
    private Uri uri;
    private String[] params;
    private String where;
    /**
     * Public column list for message-info queries; the first entry aliases the mi table's _id to a
     * plain _id column, so a cursor built from it exposes _id under that name.
     */
    public static final String[] common_projection = {
            "mi._id as _id",
            "contact_name",
            "contact_number",
            "unread_count",
            "dialed_number",
            "seen",
            "last_update",
            "type_messageinfo",
            "contact_id",
            "message_text",
            "message_heading",
            "type",
            "direction",
            "message_text_type",
            "groupmsg_from",
            "file_state",
    };

    /**
     * Any broadcast delivered here refreshes the visible rows through updateAdapter; onDestroy
     * unregisters it from LocalBroadcastManager.
     */
    private BroadcastReceiver updateReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("Broad received");
            updateAdapter();
        }
    };

    PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            item.getItemId();
            return false;
        }
    };

    /**
     * Posts notifyDataSetChanged to the UI thread so the RecyclerView adapter is only touched
     * there; it does nothing when the adapter is not created yet or the fragment is no longer
     * attached (getActivity() is null).
     */
    private void updateAdapter() {
        if (messageHistorySeparatedListAdapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageHistorySeparatedListAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    int firstVisibleItem,visibleItemCount,totalItemCount;
    View inflatedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create view and inflate the layout. Sets up the chat list and registers for model changes.
     *
     * @param inflater           An inflater.
     * @param container          Parent container of view.
     * @param savedInstanceState Saved bundle of persisted data.
     * @return a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; inflating into it here would add it twice.
        inflatedView = inflater.inflate(R.layout.message_history, container, false);
        rvChatList =(RecyclerView) inflatedView.findViewById(R.id.rvChatt);
        // The layout manager is built from the static app context rather than the activity, so it
        // keeps no reference to the hosting activity.
        mLayoutManager = new LinearLayoutManager(Zaldatia.context);
        rvChatList.setLayoutManager(mLayoutManager);
        // Without this call onCreateOptionsMenu is never called and the search and compose actions
        // do not appear.
        setHasOptionsMenu(true);
        // Registers for model changes before the adapter exists; this works because onORMChanged
        // skips the update while the adapter is null. removeListener in onDestroyView undoes it.
        ChatORMManager.getInstance().addListener(this);
        return inflatedView;
    }

    /**
     * Shows the search action and, unless a message is being forwarded, the compose action.
     * Search text filters the history list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_actions, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
        // The menu resource is shared with the contacts screen, so its add-contact action is
        // hidden here.
        menu.findItem(R.id.action_add_contact).setVisible(false);
        // While a message is being forwarded, starting a new conversation from here is not
        // offered, so compose is hidden.
        if (enableForwardFlow) {
            menu.findItem(R.id.action_compose).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_compose).setVisible(true);
        }
        SearchView searchview = (SearchView) MenuItemCompat.getActionView(item);
        // Looks up the SearchView's internal text field by id only to make its hint white; the
        // cast requires that view to be an EditText.
        EditText et = (EditText) searchview.findViewById(R.id.search_src_text);
        et.setHintTextColor(getResources().getColor(R.color.white));
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // Returning false lets the SearchView apply its default submit handling; filtering
                // already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each edit re-filters the adapter's rows with the whole current text, and
                // returning true marks the change as handled.
                messageHistorySeparatedListAdapter.getFilter().filter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_compose:

                // onComposeClicked does not use its view argument, so null is passed here; the
                // switch still falls through to the superclass handler.
                onComposeClicked(null);

                break;
            case R.id.action_new_group:
                onGroupchatClicked(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the message content observer, sets up the history adapter and reads whether
     * IM should stay enabled in the foreground.
     *
     * @param savedInstanceState bundle of state variables.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the first getChatHistory call so the initial list and all later refreshes
        // read history index 0.
        isChat = true;

        ContentResolver cr = getActivity().getContentResolver();
        // notifyForDescendants is true, so a change to any URI under the message-info content URI
        // reaches onChange, which reloads the list.
        cr.registerContentObserver(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
                true,
                phoenixMessageContentObserver = new PhoenixMessageContentObserver(phoenixLogHanlder));
        ChatMatrixCursorProvider chatMatrixCursorProvider = ChatMatrixCursorProvider.getInstance();
        ArrayList<ChatORMManager.RemadeMessage> chatHistory = chatMatrixCursorProvider.getChatHistory(isChat ? 0 : 1);

        // Passing this as the callback is what routes item taps and long presses back into
        // onMyItemClick and onMyItemLongClick.
        messageHistorySeparatedListAdapter = new ImprovedMessageHistorySeparatedListAdapter(
                getActivity(), chatHistory, isChat,this);
        rvChatList.setAdapter(messageHistorySeparatedListAdapter);

        PauseOnScrollListener listener = new PauseOnScrollListener(
                ImageLoader.getInstance(), true, true);

        registerForContextMenu(rvChatList);

        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case; the catch covers
            // a missing resource, and any failure means false, so onDestroy logs out of IM.
            shouldEnableIMonForeground = Boolean.parseBoolean(getString(R.string.should_enable_im_on_foreground));
        } catch (Exception e) {
            shouldEnableIMonForeground = false;
        }

    }

    private Handler phoenixLogHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered for the IM state-change action on every resume, so
        // online-status changes are shown while the screen is visible.
        ZaldatiaBroadcastRegistrar.getInstance(getActivity()).registerReceiver(imOnlineStatusNotification, new IntentFilter(
                "com.landeto.app.ui.im.STATE_CHANGED"));
        // Each resume tries to log in to IM; connectIm checks its own conditions and skips the
        // login when one already exists.
        connectIm(getActivity().getIntent());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (v != null && v.getTag() != null) {
            if(v.getTag() instanceof MessageHistorySeparatedListAdapter.MessageHistoryViewHolder)
            {
                MessageHistorySeparatedListAdapter.MessageHistoryViewHolder viewHolder
                        = (MessageHistorySeparatedListAdapter.MessageHistoryViewHolder) v.getTag();
                int comingFrom = viewHolder.getType();
            }
        }
    }


    /**
     * Reloads the chat history into the adapter.
     */
    @Override
    public void updateListView() {
        // Replaces the adapter's whole data model with a fresh history list. There is no null
        // check, so this must run only after onActivityCreated has created the adapter.
        ChatMatrixCursorProvider instance = ChatMatrixCursorProvider.getInstance();
        ArrayList<ChatORMManager.RemadeMessage> list = instance.getChatHistory(isChat ? 0 : 1);
        messageHistorySeparatedListAdapter.updateDataModel(list);
    }

    @Override
    public void cursorOnQueryComplete(Cursor cursor) {
        // Keeps the query result only so it can be closed in onDestroy; nothing else here reads
        // it.
        this.cursor = cursor;
    }

    /**
     * Invoked when model changed, if activity is foreground then query model to update view.
     */
    @Override
    public void onORMChanged() {
        // The fresh list is fetched first and applied only while attached and after the adapter
        // exists, because the listener is registered in onCreateView before the adapter is
        // created.
        ChatMatrixCursorProvider chatMatrixCursorProvider = ChatMatrixCursorProvider.getInstance();
        ArrayList<ChatORMManager.RemadeMessage> chatHistory = chatMatrixCursorProvider.getChatHistory(isChat ? 0
                : 1);
        if (getActivity() != null && messageHistorySeparatedListAdapter != null) {
            messageHistorySeparatedListAdapter.updateDataModel(chatHistory);
        }


    }

    @Override
    public void onORMChangedForNewMessage(String thisRoom, ChatORMManager.RemadeMessage message) {
    }

    @Override
    public void onPause() {
        super.onPause();
        ZaldatiaBroadcastRegistrar.getInstance(getActivity()).unregisterReceiver(imOnlineStatusNotification);
        // The progress dialog is dismissed only when the activity is finishing, so it is not left
        // on a window that is being torn down; a plain pause keeps it.
        if (getActivity().isFinishing()) {
            if (queryHandler != null) {
                queryHandler.dismissProgressDialog();
            }
        }
    }

    /**
     * Saves the chat model to the database and stops listening for model changes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the in-memory chat model when the view goes away, then stops model callbacks that
        // would otherwise refer to a destroyed view. createDialog passes true to the same call.
        ChatORMManager.getInstance().saveDataToDB(false);
        ChatORMManager.getInstance().removeListener(this);
        if (phoenixMessageContentObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(phoenixMessageContentObserver);
            phoenixMessageContentObserver = null;
        }
    }

    /**
     * Closes the cursor, logs out of IM if it should not stay on, and unregisters receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor from cursorOnQueryComplete unless it has already been closed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // IM stays logged in after this screen is destroyed only when the resource flag read in
        // onActivityCreated was true.
        if (!shouldEnableIMonForeground) {
            if (PresenceIMHandler.getInstance().isImLoggedIn()) {
                PresenceIMHandler.getInstance().logOutIm(false);
            }
        }
        if (messageHistorySeparatedListAdapter != null) {
            // The adapter owns a receiver for group avatar changes, which must be released here
            // along with the fragment.
            messageHistorySeparatedListAdapter.unRegisterGroupAvatarChangeReceiver();
        }

        try {
            // Any exception while unregistering is printed rather than thrown, so onDestroy still
            // returns normally.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the adapter, so it may be called only after onActivityCreated.
     */
    public int getNumOfRows() {
        return messageHistorySeparatedListAdapter.getNumOfRows();
    }

    /**
     * Asks before clearing all history. "Yes" saves the model with saveDataToDB(true), deletes the
     * stored message history, cancels notification 104 and closes the dialog. The dialog field is
     * set from show(), so both buttons can close it through that field.
     */
    public void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialog=builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatORMManager.getInstance().saveDataToDB(true);
                ServiceFactory.getInstance().getMessageContentService().deleteMessageHistory(
                        getActivity());
                SystemServicesUtil.getInstance().getNotificationManager()
                        .cancel(104);
                MessageHistoryFragment.this.dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageHistoryFragment.this.dialog.dismiss();
            }
        }).setTitle(getString(R.string.clear_message_history_title))
                .setMessage(getString(R.string.clear_message_history_prompt)).show();
    }

    private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("IM Online Status Notification");
            // A missing extra reads as false, so only an explicit online state redraws the rows;
            // going offline redraws nothing here.
            boolean imOnline = intent.getBooleanExtra("key_im_online", false);
            if (imOnline)
                messageHistorySeparatedListAdapter.notifyDataSetChanged();
        }
    };

    public void connectIm(Intent intent) {
        // Login starts only when the service preference is on, a data connection is available and
        // IM is not already logged in, so repeated resumes do not start a second login.
        if (ZaldatiaPreference.isZaldatiaServiceOn(getActivity()) && NetworkUtils.isDataPlanAvailable()
                && !PresenceIMHandler.getInstance().isImLoggedIn()) {
            PresenceIMHandler.getInstance().startLogin();
        }
    }


    /**
     * Opens the selected history item.
     * <p/>
     * Type 7 opens the service update screen, anything else opens the chat window, or asks
     * for confirmation first while a message is being forwarded.
     *
     * @param comingFrom  Type of the selected item.
     * @param position    Position of list item selected.
     * @param chatHistory Items to pick from, or null to use the current chat history.
     */
    private void startActivity(int comingFrom, int position,
                               ArrayList<ChatORMManager.RemadeMessage> chatHistory) {

        ChatORMManager.RemadeMessage chatHistoryDataModelArrayListV = null;
        ChatMatrixCursorProvider chatMatrixCursorProvider = ChatMatrixCursorProvider.getInstance();
        // The provider's current list is always fetched, so there is a fallback when the caller
        // passes no list.
        ArrayList<ChatORMManager.RemadeMessage> chatHistoryv = chatMatrixCursorProvider.getChatHistory(isChat ? 0 : 1);

        // Uses the caller's list when one is given; onMyItemClick always passes null, so there the
        // adapter position indexes the provider's history directly.
        if (chatHistory != null && chatHistory.size() >= position) {
            chatHistoryDataModelArrayListV = chatHistory.get(position);
        } else {
            chatHistoryDataModelArrayListV = chatHistoryv.get(position);
        }


        // Type 7 rows open the service update screen instead of a chat; the dialed number is sent
        // under the "message_id" key and the delivery status under "seen".
        if (comingFrom == 7) {
            Intent serviceIntent = new Intent(getActivity(), ServiceUpdateScreen.class);
            serviceIntent.putExtra("message_id", chatHistoryDataModelArrayListV.getDialedNumber());
            serviceIntent.putExtra("seen", chatHistoryDataModelArrayListV.getDeliveryStatus());
            startActivity(serviceIntent);
        } else {

            // The thread's to-number is used below as the contact number, as the room name and as
            // the display name when no name is found.
            numberRemoveAvtar = chatHistoryDataModelArrayListV.getToNumber();


            ContactData data = ServiceFactory.getInstance().getContactsContentService()
                    .getContactData(getActivity(), chatHistoryDataModelArrayListV.getToNumber());
            // The address-book name wins; only when it is null or empty is a name taken from the
            // chat model, looked up by number with 1 for SMS threads and 0 for others.
            String name = data.getContactName();
            if (name == null || name.isEmpty()) {
                boolean smsType = chatHistoryDataModelArrayListV.isSMSType();
                ChatORMManager instance1 = ChatORMManager.getInstance();
                ChatORM chatORM = instance1.getChatORM(chatHistoryDataModelArrayListV.getToNumber(), ((smsType) ? 1 : 0));
                if (chatORM != null) {
                    name = chatORM.getContactName();
                    // Strips a MUC or IM server domain from an address-style name, so "team@" plus
                    // MUCUtil.MUC_DOMAIN becomes "team".
                    if (name.indexOf("@" + MUCUtil.MUC_DOMAIN) > -1) {
                        name = name.substring(0, name.indexOf("@" + MUCUtil.MUC_DOMAIN));
                    }
                    if (name.indexOf("@" + Zaldatia.context.getString(R.string.im_server)) > -1) {
                        name = name.substring(0, name.indexOf("@" + Zaldatia.context.getString(R.string.im_server)));
                    }

                }
            }
            Intent intent = new Intent(getActivity(), ImprovedChatWindow.class);
            intent.putExtra("message_id", chatHistoryDataModelArrayListV.getId());
            intent.putExtra("seen", chatHistoryDataModelArrayListV.getDeliveryStatus());
            // The thread's number is the last fallback, so the chat window always gets a non-empty
            // name when the number is non-empty.
            if (name == null || name.isEmpty()) {
                name = numberRemoveAvtar;
            }
            intent.putExtra("contact_name", name);
            intent.putExtra("contact_number", numberRemoveAvtar);
            boolean chat_status = false;
            // Only type 0 marks the chat as chat_status true; type 1 and every other type except 7
            // give false.
            if (comingFrom == 0) {
                chat_status = true;
            } else if (comingFrom == 1) {
                chat_status = false;
            }
            intent.putExtra("chat_status", chat_status);
            intent.putExtra("contact_id", -1L);
            intent.putExtra("sms_rate", "-1");
            intent.putExtra("from_recents", true);
            intent.putExtra("roomName", chatHistoryDataModelArrayListV.getToNumber());
            if (chatHistoryDataModelArrayListV.isGroupMsg()) {
                intent.putExtra("isGroupChat", true);
            } else {
                intent.putExtra("isGroupChat", false);
            }
            // In forward mode, rows that are not type 0 refuse an emoji-only forwarded message, or
            // a thread whose heading or number equals the lbl_landeto_world label. Each refusal
            // shows a toast and returns before any dialog or activity starts. All other rows get a
            // confirmation dialog.
            if (enableForwardFlow) {
                String forwardMsg = ZaldatiaPreference.getAppPrefs().getString("forward_msg", "");
                if (!chat_status) {
                    if (EmoticonHelper.getInstance(getActivity().getApplicationContext()).isEmojiString(
                            forwardMsg)) {
                        ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
                                "You can't forward this message to him/her.");
                        return;
                    } else if (chatHistoryDataModelArrayListV.getMessageHeading() != null
                            && chatHistoryDataModelArrayListV.getMessageHeading()
                            .equalsIgnoreCase(getActivity().getString(R.string.lbl_landeto_world))) {
                        ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
                                "You can't forward this message to him/her.");
                        return;

                    } else if (chatHistoryDataModelArrayListV.getToNumber() != null
                            && chatHistoryDataModelArrayListV.getToNumber()
                            .equalsIgnoreCase(getActivity().getString(R.string.lbl_landeto_world))) {
                        ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
                                "You can't forward this message to him/her.");
                        return;
                    }
                }
                askForForwardMessage(name, intent);
            }
            // In forward mode the chat opens only from the OK button of the confirmation dialog,
            // so it must not also be started here.
            if (!enableForwardFlow) {
                startActivity(intent);
            }

            // Normalises the stored number: dashes are removed, the result is converted to E.164
            // and a leading "+" is dropped. For example, if convertToE164 returns "+15550100", the
            // field ends up as "15550100".
            numberRemoveAvtar = ZaldatiaUtil.excludeDashesFromNumber(numberRemoveAvtar);
            numberRemoveAvtar = CallUtil.convertToE164(getActivity().getApplicationContext(), numberRemoveAvtar);
            numberRemoveAvtar = numberRemoveAvtar.startsWith("+") ? numberRemoveAvtar.substring(1) : numberRemoveAvtar;

        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethod = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // SHOW_IMPLICIT is only a request, so the keyboard may not appear; the view should have
        // input focus for it to take effect.
        inputMethod.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


    public void onComposeClicked(View v) {
        Intent intent;
        // Opens the contact picker in chat-selection mode, chosen by the
        // EXTRA_SELECT_CONTACT_TO_CHAT flag, so choosing a contact starts a conversation.
        intent = new Intent(getActivity(), InviteFriendSelectionScreen.class);
        intent.putExtra(IntentExtraKeys.EXTRA_SELECT_CONTACT_TO_CHAT, true);
        startActivity(intent);
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethod = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given view, so that view must be attached to a window
        // for the keyboard to close.
        inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onUpdateQueryComplete() {

    }

    private void setUri(String toNumber) {
        // Points a contact-data query at the row whose data_id equals the given number, with the
        // number passed as a bound argument rather than joined into the where text.
        uri = AppContactData.PhoenixContactData.CONTENT_URI;
        where = "data_id=? ";
        params = new String[]{toNumber};
    }


    @Override
    public void updatePackage(CheckBalanceResponse response) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Opens the participant selection for a new group chat when IM is connected,
     * otherwise shows that the chat server is not connected.
     *
     * @param v
     */
    public void onGroupchatClicked(View v) {
        // Starting a group chat needs a live IM session; without one only a "not connected" toast
        // is shown.
        if (PresenceIMHandler.getInstance().isImLoggedIn()) {
            Intent intent = new Intent(getActivity(), AddParticipantScreen.class);
            // The participant picker opens empty and is told the request comes from neither a
            // one-to-one chat nor the MUC settings screen.
            intent.putExtra("alreadySelectedParticipants", "");
            intent.putExtra("isFrom1to1chat", false);
            intent.putExtra("isFromMUCSettingScreen", false);
            startActivity(intent);
        } else {
            ToastNotificationUtil.showMessageToast(getActivity(),
                    getString(R.string.lbl_chat_server_not_connected));
        }
    }

    /**
     * A non-static inner class, so onChange reads the fragment's own isChat and adapter; changes
     * are delivered through the Handler given to the constructor, which onActivityCreated
     * supplies.
     */
    public class PhoenixMessageContentObserver extends ContentObserver {

        public PhoenixMessageContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            ChatMatrixCursorProvider instance = ChatMatrixCursorProvider.getInstance();
            ArrayList<ChatORMManager.RemadeMessage> list = instance.getChatHistory(isChat ? 0 : 1);

            // Like onORMChanged, the new list is applied only while the fragment is attached and
            // the adapter exists, because content changes can arrive after detach.
            if (getActivity() != null && messageHistorySeparatedListAdapter != null) {
                messageHistorySeparatedListAdapter.updateDataModel(list);
            }
        }

    }


    @Override
    public void doUpdate() {
        // Adapter-driven refresh; it goes through updateListView, which needs the adapter to
        // exist.
        updateListView();
    }

    /**
     * On click listener gives type and position of list item.
     *
     * @param comingFrom Type of list item.
     * @param position   Position of list item.
     */
    @Override
    public void onMyItemClick(int comingFrom, int position) {
        // Passing null makes startActivity read the item from the provider's current history list.
        startActivity(comingFrom, position, null);
    }

    @Override
    public void onMyItemClick(View view, int position) {

    }

    @Override
    public void onMyItemLongClick(View view, int position, String viewTag) {

    }

    @Override
    public void onMyItemLongClick(int comingFrom, int position) {
        // Deleting is not offered while a message is being forwarded, so a long press then does
        // nothing.
        if (!enableForwardFlow)
            askForThreadDelete(position);
    }

    /**
     * Confirms forwarding to the named thread. OK adds is_forward_msg=true to the prepared chat
     * intent and starts it, and Cancel only closes the dialog. The dialog is shown only if the
     * activity is not finishing, because showing a dialog on a closing window can fail.
     */
    private void askForForwardMessage(String name, final Intent intent) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(
                R.layout.dialog_message,
                null);

        TextView headingTextView = (TextView) view.findViewById(R.id.tv_dialog_heading);
        TextView messageTextView = (TextView) view.findViewById(R.id.tv_dialog_message);
        headingTextView.setText(getString(R.string.ask_for_forward_msg_heading));
        messageTextView.setText(
                getString(R.string.ask_for_forward_msg, name));
        final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(getActivity());

        zaldatiaDialog.setView(view);
        zaldatiaDialog.setLeftButton(getString(R.string.lbl_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        zaldatiaDialog.dismiss();
                    }
                });
        zaldatiaDialog.setRightButton(getString(R.string.lbl_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        zaldatiaDialog.dismiss();

                        intent.putExtra("is_forward_msg", true);
                        startActivity(intent);
                    }
                });
        if (!getActivity().isFinishing()) {
            zaldatiaDialog.show();
        }
    }

    private void askForThreadDelete(final int position) {
        ChatMatrixCursorProvider chatMatrixCursorProvider = ChatMatrixCursorProvider.getInstance();
        ArrayList<ChatORMManager.RemadeMessage> chatHistoryv =
                chatMatrixCursorProvider.getChatHistory(isChat ? 0 : 1);
        // Reads the row from the provider's current list by adapter position, so the two lists
        // must be in the same order.
        final ChatORMManager.RemadeMessage selectedChat = chatHistoryv.get(position);
        final String id = selectedChat.getToNumber();
        boolean smsType = selectedChat.isSMSType();
        ChatORMManager instance = ChatORMManager.getInstance();
        ChatORM chatORM = instance.getChatORM(id, ((smsType) ? 1 : 0));

        // The dialog heading is the chat model's contact name if a model entry exists for this
        // number and SMS flag, otherwise the raw number.
        String name = "";
        if (chatORM != null) {
            name = chatORM.getContactName();
        } else {
            name = selectedChat.getToNumber();
        }

        selectedChat.getToNumber();

        // Threads labelled with the lbl_landeto_world string instead show their message heading
        // when it is non-empty, or else their number.
        if ((selectedChat.getMessageHeading() != null && selectedChat.getMessageHeading()
                .equalsIgnoreCase(getActivity().getString(R.string.lbl_landeto_world)))
                || (selectedChat.getToNumber() != null && selectedChat.getToNumber()
                .equalsIgnoreCase(getActivity().getString(R.string.lbl_landeto_world)))) {
            if (selectedChat.getMessageHeading() != null && selectedChat.getMessageHeading().length() > 0) {
                name = selectedChat.getMessageHeading();
            } else {
                name = selectedChat.getToNumber();
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.view_simple_textview_left, null);
        view = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_delete, null);
        TextView headingTextView = (TextView) view.findViewById(R.id.tv_dialog_heading);
        headingTextView.setText(name);
        final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(getActivity());
        zaldatiaDialog.setView(view);
        // A single black Delete button; there is no cancel button.
        zaldatiaDialog.setSingleButtonWithColor(getActivity().getString(R.string.lbl_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatORMManager instance
                                = ChatORMManager.getInstance();
                        // Removes the thread by number, SMS flag (1 or 0) and number again, then
                        // calls onORMChanged directly so the list updates at once.
                        instance.removeEntry(id, ((selectedChat.isSMSType()) ? 1 : 0), selectedChat.getToNumber());
                        onORMChanged();
                        zaldatiaDialog.dismiss();
                    }
                }, Color.BLACK);
        if (!getActivity().isFinishing()) {
            zaldatiaDialog.show();
        }
    }

    /**
     * Because the flag is static, calling this on any instance switches every instance into
     * forward mode.
     */
    public void setForwardFlowEnabled() {
        enableForwardFlow = true;
    }

}
