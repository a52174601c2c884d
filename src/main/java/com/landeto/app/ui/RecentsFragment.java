/*
 * Shows the call log as one row per number, newest first, and lets the user open a contact card,
 * delete one number's history, or clear all history. Queries go through a QueryHandler whose
 * completion callback stores the returned cursor in myCursor and hands it to the adapter. The
 * click, long-click and dialog code then read rows from that same cursor by list position. A
 * content observer on the call log URI and a text watcher on the search bar both re-run the query,
 * so the list follows data changes and typed filters. onCreateView must run before
 * onActivityCreated, which uses context and searchText.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.listeners.OnRecentsItemSelectedListener;
import com.landeto.app.providers.CallLog;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.RecentsAdapter;
import com.landeto.app.widget.ZaldatiaDialog;
import com.zaldatia.sip.SipCallTerminationType;

/**
 * Implementation of the Recents module fragment.
 */
public class RecentsFragment extends BaseListFragment implements AdapterView.OnItemLongClickListener
{
    /** Required constants */
    private final static int DIALOG_DELETE_CALL_HISTORY_ALL = 100;
    private static final int MENU_ITEM_DELETE = 0;

    /** Required variables */
    private Context context;
    private EditText searchText;
    /**
     * Reassigned in onActivityCreated and again in every onResume; the content observer and the
     * search watcher call whichever instance was assigned last.
     */
    private QueryHandler queryHandler;

    /**
     * Re-runs the grouped call log query whenever the observed URI or any URI below it changes,
     * since it is registered with notifyForDescendants set to true.
     */
    public class PhoenixLogContentObserver extends ContentObserver
    {
        public PhoenixLogContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Once the selection is wrapped in parentheses, as SQLiteQueryBuilder does, this
            // string reads WHERE (1=1) GROUP BY (number), giving one row per number; the same
            // selection string is used by the other grouped queries here.
            queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI,
                    CallLog.PhoenixCallLog.projection,
                    "1=1) GROUP BY (number", null, "date desc");
        }
    }

    /**
     * Holds the observer instance created during registration in onActivityCreated.
     */
    private PhoenixLogContentObserver phoenixLogContentObserver;

    /** Required Objects */
    private Cursor myCursor = null;
    /**
     * Created with a null cursor and given each new cursor from onQueryComplete.
     */
    private RecentsAdapter recentsAdapter;
    public static final String TAG = "RecentsFragment";
    OnRecentsItemSelectedListener mListener;

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() 
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // The list position is used directly as the cursor row, which matches because the
            // adapter displays this same cursor.
            if (myCursor != null && myCursor.getCount() > 0)
            {
                myCursor.moveToPosition(position);
                String contactID = myCursor.getString(myCursor
                        .getColumnIndex("contact_id"));
                String callStatus = myCursor.getString(myCursor
                        .getColumnIndex("call_info"));
                boolean isAppUser = false;
                // A row whose call_info equals the lbl_free string, ignoring case, marks the
                // contact as an app user; any other value leaves it false.
                if (callStatus.equalsIgnoreCase(context.getString(R.string.lbl_free)))
                {
                    isAppUser = true;
                }
                // The displayed tvFrom text, not a cursor column, is what gets passed on under the
                // number extra key.
                TextView tvContactName = (TextView) v.findViewById(R.id.tvFrom);
                String contactName = tvContactName.getText().toString();
                if (contactName != null)
                {
                    launchContactCardActivity(contactID, contactName, isAppUser);
                }
            }
        }
    };

    private OnQueryComplete onQueryComplete = new OnQueryComplete()
    {
        @Override
        public void onUpdateQueryComplete()
        {            
        }
        
        // Setting myCursor together with the adapter keeps the click and delete handlers reading
        // the same rows the list shows.
        @Override
        public void cursorOnQueryComplete(Cursor cursor) 
        {
            myCursor = cursor;
            recentsAdapter.changeCursor(cursor);
        }
    };

    /**
     * Provides the thread on which the observer's onChange runs; messages sent to it are ignored.
     */
    private Handler phoenixLogHanlder = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = inflater.getContext();
        View view = inflater.inflate(R.layout.recents_fragment, container, false);
        searchText = (EditText) view.findViewById(R.id.search_bar);
        // With the options menu switched off here, the menu callbacks below run only if it is
        // switched on again.
        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public void onResume() 
    {
        // Runs on every resume, so the list reloads after returning from a contact card or call
        // screen; on first start this repeats the query already issued in onActivityCreated.
        queryHandler = new QueryHandler(context, onQueryComplete, true);
        queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI,
                CallLog.PhoenixCallLog.projection,
                "1=1) GROUP BY (number", null,
                "date desc");
        super.onResume();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The adapter starts empty; the first query result replaces its null cursor.
        recentsAdapter = new RecentsAdapter(context, null);
        setListAdapter(recentsAdapter);
        context.getContentResolver().registerContentObserver(CallLog.PhoenixCallLog.CONTENT_URI, true,
                phoenixLogContentObserver = new PhoenixLogContentObserver(phoenixLogHanlder));
        queryHandler = new QueryHandler(context, onQueryComplete, false);
        queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI,
                CallLog.PhoenixCallLog.projection,
                "1=1) GROUP BY (number", null,
                "date desc");

        getListView().setOnItemClickListener(listItemClickListener);
        getListView().setOnItemLongClickListener(this);
        // Every edit of the search bar issues a new query, whose result arrives through
        // onQueryComplete like any other.
        searchText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // Wraps the text in % wildcards for a substring match. Empty text gives "%%" of
                // length 2, so condition stays null; typing "98" gives "%98%" of length 4, which
                // becomes the bound argument.
                String searchString = "%" + searchText.getText().toString() + "%";
                String selection = "1=1) GROUP BY (number";
                String[] condition = null;
                if(searchString.length() > 2)
                {
                    condition = new String[] {searchString};
                    selection = "number like ?) GROUP BY (number";
                }
                // Uses detailsProjection rather than the projection used by the other queries, so
                // the cursor given to the adapter has those columns while a search is active.
                queryHandler.startQuery(1, null,
                        CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.detailsProjection,
                        selection,
                        condition,
                        "date desc");
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        if (phoenixLogContentObserver != null)
        {
            context.getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
            phoenixLogContentObserver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    } 

    /**
     * Opens the contact card with call history shown and the contact marked as not a favourite;
     * from is sent under the number extra key and from_contact_id under contact_id.
     */
    private void launchContactCardActivity(String from_contact_id, String from, boolean isAppUser)
    { 
        // start intent for contact detail page
        Intent intent = new Intent(getActivity().getApplicationContext(), ContactCard.class);
        intent.putExtra("show_call_history", true);
        intent.putExtra("is_favourite", "0");
        intent.putExtra("contact_id", from_contact_id);
        intent.putExtra("is_zaldatia_user", isAppUser);
        intent.putExtra(IntentExtraKeys.EXTRA_NUMBER, from);
        startActivity(intent);
    }
    
    /**
     * Starts the call prompt only when NetworkUtils reports a data plan, sending the number with
     * its dashes removed; otherwise it shows the gprs_wifi_not_available toast.
     */
    private void launchCallActivity(String number)
    {
        if(NetworkUtils.isDataPlanAvailable())
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), PromptOnCallActivity.class);
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, ZaldatiaUtil.excludeDashesFromNumber(number));
            intent.putExtra(getString(R.string.isbteluser_key), true);
            intent.putExtra("termination_type", SipCallTerminationType.BOTH.getValue());
            intent.putExtra("call_state", false);
            startActivity(intent);
        }
        else
        {
            ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(), getString(R.string.gprs_wifi_not_available));
        }
    }
    
    /**
     * Shows a delete dialog for the row at currPos, headed with that row's name column. The cursor
     * stays at currPos while the dialog is open and is moved back to its earlier position only
     * after Delete is pressed.
     */
    private void askToDeleteThread(final int currPos) 
    {
        if (myCursor != null)
        {
            final int previousPosition = myCursor.getPosition();
            myCursor.moveToPosition(currPos);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageView = layoutInflater.inflate(R.layout.dialog_delete, null);
            TextView headingTextView = (TextView)messageView.findViewById(R.id.tv_dialog_heading);
            String phoneName =  myCursor.getString(myCursor.getColumnIndex("name"));
            final String selectedNumber = myCursor.getString(myCursor.getColumnIndex("number"));
            headingTextView.setText(phoneName);
            final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(getActivity());
            zaldatiaDialog.setView(messageView);
            zaldatiaDialog.setSingleButtonWithColor(getActivity().getString(R.string.lbl_delete), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                    zaldatiaDialog.dismiss();
                    // Uses the number read from row currPos when the dialog opened.
                    String number = selectedNumber;
                    ServiceFactory.getInstance().getLogContentService().deleteCallHistory(getActivity(), number);
                    myCursor.moveToPosition(previousPosition);
                    dialog.dismiss();
                }
            }, Color.BLACK);
            
            // Skips showing the dialog when the activity is finishing, since its window may
            // already be gone.
            if(!getActivity().isFinishing())
            {
                zaldatiaDialog.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the clear item has its own action; every item is still passed on to super.
        switch (item.getItemId())
        {
            case R.id.item_clear_call_log:
                showClearAllHistoryDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by the host or by other fragments, so only the call_history_menu
        // entries remain.
        menu.clear();
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.call_history_menu, menu);
    }
    
    /**
     * Asks before clearing: Cancel only dismisses, while OK deletes all history through the log
     * content service and then dismisses.
     */
    public void showClearAllHistoryDialog() 
    {
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
        TextView headingTextView = (TextView)messageView.findViewById(R.id.tv_dialog_heading);
        TextView messageTextView = (TextView)messageView.findViewById(R.id.tv_dialog_message);
        headingTextView.setText(getString(R.string.clear_call_history_title));
        messageTextView.setText(getString(R.string.clear_call_history_confirmation));
        final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(getActivity());
        zaldatiaDialog.setView(messageView);
        zaldatiaDialog.setLeftButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                zaldatiaDialog.dismiss();
            }
        });
        zaldatiaDialog.setRightButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                ServiceFactory.getInstance().getLogContentService().deleteCallHistory(getActivity());
                zaldatiaDialog.dismiss();
            }
        });
        
        if(!getActivity().isFinishing())
        {
            zaldatiaDialog.show();
        }
    }
    
    /**
     * Returning true consumes the long press, so the item click listener does not also open the
     * contact card.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        askToDeleteThread(position);
        return true;
    }

    /**
     * Left empty; query results arrive through the onQueryComplete field instead.
     */
    @Override
    public void cursorOnQueryComplete(Cursor cursor)
    {
    }

}
