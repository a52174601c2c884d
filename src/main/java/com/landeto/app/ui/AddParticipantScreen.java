/*
 * Lets the user pick contacts marked zaldatia=1 in the local contact tables and add them to a
 * group chat, either by inviting them into an existing multi-user chat room or by starting a new
 * group through MUCGroupNameScreen. A raw SQL cursor over contact_names joined to contact_numbers
 * feeds AddParticipantsAdapter. Search text reruns the query and swaps the cursor, while checked
 * state lives in the adapter's hmChecked map, keyed by row _id, so it outlives each swap. Taps and
 * select-all change that map, and onClickNext reads it back through getSelectedEntries as
 * comma-separated numbers and names. Contact photos load only when scrolling stops, either from an
 * in-memory cache or on a two-thread executor. The launching intent must carry
 * alreadySelectedParticipants; numbers in it cannot be toggled by a tap and are never returned as
 * picks.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.MUCGroupNameScreen;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.AddParticipantsAdapter;
import com.landeto.app.widget.BtelDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.muc.MultiUserChat;

import resource.whitelabel.vender.AppVenderResource;

public class AddParticipantScreen extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ITaskListener<String> {

    private EditText searchText;
    /**
     * The current query result. getContactsCursor and updateCursor replace it. Selection reads,
     * taps and pre-selection all walk this same cursor and restore its position afterwards so the
     * adapter's row is not disturbed.
     */
    Cursor cursor = null;
    /**
     * Intent extra keys under which onClickNext hands the chosen numbers and names to
     * MUCGroupNameScreen.
     */
    public static String PARTICIPANT_NUMBERS = "participantNumbers";
    public static String PARTICIPANT_NAMES = "participantNames";
    AddParticipantsAdapter adapter;
    ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance; it is rebuilt on each onCreate and set to null in
     * onDestroy.
     */
    public static LruCache<String, Bitmap> mMemoryCache;
    public ExecutorService executorService;
    /**
     * Last values reported by onScroll; onScrollStateChanged uses visibleItemCount to know how
     * many child views need photos.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    int state;
    /**
     * Id of the managed progress dialog shown between the ITaskListener callbacks onPreExecute and
     * onTaskResult.
     */
    final public int DIALOG_CONNECTING = 1;
    Handler handler = new Handler();

    public AddParticipantScreen() {
        progressDialog =null;
        // Two worker threads run the ImageLoaderWorker jobs queued by displayImage; onDestroy
        // shuts the pool down.
        executorService = Executors.newFixedThreadPool(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_participant_layout);
        searchText = (EditText) findViewById(R.id.search_bar);
        TextView v = (TextView) findViewById(R.id.tvTopBarTitle);
        v.setText(getString(R.string.lbl_chat));
        // Maximum memory available to the VM, in kilobytes.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // With a 64 MB heap, memClass is 65536 and this cache allows 8192 KB of bitmaps.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            // Weighs each entry in the same kilobyte unit as cacheSize: a 100 by 100 ARGB_8888
            // bitmap has 400 row bytes, so it counts as 40000 / 1024 = 39.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in kilobytes.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        // getContactsCursor also stores its result in the cursor field, so this local and the
        // field refer to the same cursor.
        Cursor cursor = getContactsCursor(null);
        ListView lv = (ListView) findViewById(R.id.muc_contactlist);
        adapter = new AddParticipantsAdapter(this, cursor);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // An empty search becomes '%%', which matches every name and so brings back the full
            // list; typing o'n gives name like '%o''n%'.
            @Override
            public void afterTextChanged(Editable s) {
                // Escape single quotes so the search text stays inside the SQL literal.
                String text = "'%" + searchText.getText().toString().replace("'", "''") + "%'";

                if (text.length() >= 1) {

                    String where = "name like " + text;
                    updateCursor(where);
                }
            }
        });

        // Must run after the adapter and cursor are set up above, because it marks rows in the
        // adapter's checked map.
        markItemsPreSelected();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMemoryCache != null) {
            mMemoryCache = null;
        }
        // shutdown refuses new jobs but lets photo loads already queued run to the end.
        executorService.shutdown();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Builds the contact query and excludes the user's own number in + form, so username 123 is
     * compared as +123 against the data column. An optional condition is appended with AND as raw
     * SQL before the case-insensitive name sort, so callers must pass it already quoted.
     */
    private Cursor getContactsCursor(String condition) {

        UserInfo userInfo = ZaldatiaPreference.getUserInfo(this);
        String myNumber = userInfo.getUsername();
        if (!myNumber.startsWith("+")) {
            myNumber = "+" + myNumber;
        }
        // Only rows with zaldatia=1 are listed, joined from names to numbers by contact id and
        // sorted by name without regard to case.
        String query = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id AND zaldatia=1 AND data != '" + myNumber + "'";
        if (condition != null) {
            query = query + " AND " + condition;
        }
        query = query + " ORDER BY name COLLATE NOCASE";
        Logger.i("Query= " + query);

        DBWrapper dbWrapper = DBWrapper.getInstance(getApplicationContext());
        cursor = dbWrapper.executeRawQuery(query);
        return cursor;
    }

    /**
     * Reruns the same query with the search condition and hands the new cursor to the adapter.
     * Checked rows stay checked across searches because hmChecked is keyed by _id and the adapter
     * itself is kept.
     */
    private void updateCursor(String condition) {
        getIntent().getExtras().getString("contact_number");

        UserInfo userInfo = ZaldatiaPreference.getUserInfo(this);
        String myNumber = userInfo.getUsername();
        if (!myNumber.startsWith("+")) {
            myNumber = "+" + myNumber;
        }
        String query = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id AND zaldatia=1 AND data != '" + myNumber + "'";
        if (condition != null) {
            query = query + " AND " + condition;
        }
        query = query + " ORDER BY name COLLATE NOCASE";
        Logger.i("Query= " + query);
        DBWrapper dbWrapper = DBWrapper.getInstance(getApplicationContext());
        cursor = dbWrapper.executeRawQuery(query);
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }

    }

    public void onTopBarSearchClicked(View view) {

    }

    public void onTopBarBackClicked(View view) {
        finish();
    }

    /**
     * Collects the checked rows and rejects an empty selection. It then either invites the picks
     * into the existing room or opens MUCGroupNameScreen to set up a new one.
     */
    public void onClickNext(View view) {
        ArrayList<StringBuilder> dataArray = getSelectedEntries();
        String originalNumbers = dataArray.get(0).toString();

        String originalNames = dataArray.get(1).toString();
        if (originalNumbers.length() == 0 || originalNames.length() == 0) {
            ToastNotificationUtil.showMessageToast(this, getString(R.string.please_select_a_contact_first));
            return;
        }

        // getSelectedEntries adds a comma after every picked row except the cursor's last row, so
        // a trailing comma is left when the last row is not picked: with rows A, B, C and only A
        // and B checked, it gives A,B, which becomes A,B here.
        if (originalNames.endsWith(",")) {
            originalNames = originalNames.substring(0, originalNames.length() - 1);
        }
        
        if(originalNumbers.endsWith(",")){
            originalNumbers = originalNumbers.substring(0, originalNumbers.length() - 1);
        }

        String roomName;

        String numbers = originalNumbers;
        Bundle extras = getIntent().getExtras();
        boolean isFromMUCSettingScreen = extras.getBoolean("isFromMUCSettingScreen");
        // Coming from the room settings, contact_number holds the room JID. Invites need a live IM
        // connection; without one, only a toast is shown and the screen stays open.
        if (isFromMUCSettingScreen) {
            if (PresenceIMHandler.getInstance().isImLoggedIn()) {
                String roomjid = extras.getString("contact_number");
                String roomSubject = extras.getString("roomSubject");
                MultiUserChat muc = MUCUtil.getRoom(roomjid);
                InviteParticipantsTask taskInvite = new InviteParticipantsTask();
                // The argument order must match the casts in doInBackground: room, subject, then
                // the comma-separated numbers.
                taskInvite.execute(muc, roomSubject, numbers);
            } else {
                ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), getString(R.string.lbl_chat_server_not_connected));
            }
        } else {
            String groupName;
            // Group names of 30 characters or more are cut to their first 30 characters. The room
            // name is this text with spaces and commas removed and lower-cased, as the XMPP
            // server keeps room JIDs, plus the current time in milliseconds and the MUC domain,
            // e.g. "annbob1712345678901@" followed by MUCUtil.MUC_DOMAIN. The time suffix keeps
            // two rooms made from the same names apart.
            if (originalNames.length() >= 30) {
                groupName = originalNames.substring(0, 30);
            } else {
                groupName = originalNames;
            }
            roomName = groupName.replaceAll(" ", "");
            roomName = roomName.replaceAll(",", "").toLowerCase();
            roomName = roomName + java.lang.System.currentTimeMillis() + "@" + MUCUtil.MUC_DOMAIN;
            // The new room JID travels as both contact_number and roomName, with the chosen
            // numbers and the full name list under the participant keys.
            Intent smsactivity = new Intent(this, MUCGroupNameScreen.class);

            smsactivity.putExtra("message_id", "-1");
            smsactivity.putExtra("seen", "0");
            smsactivity.putExtra("contact_name", groupName);
            smsactivity.putExtra("contact_number", roomName);
            smsactivity.putExtra("chat_status", 1);
            smsactivity.putExtra("contact_id", -1);
            smsactivity.putExtra("sms_rate", "-1");
            smsactivity.putExtra("from_recents", true);
            smsactivity.putExtra(PARTICIPANT_NUMBERS, numbers);
            smsactivity.putExtra(PARTICIPANT_NAMES, originalNames);

            smsactivity.putExtra("roomName", roomName);
            smsactivity.putExtra("isGroupChat", true);
            smsactivity.putExtra("chat_status", true);
            startActivity(smsactivity);
            this.finish();
        }
    }

    private String getE164Numbers(String numbers) {
        StringBuilder builder = new StringBuilder();
        String num[] = numbers.split(",");
        for (int i = 0; i < num.length; i++) {
            builder.append(CallUtil.convertToE164(getApplicationContext(), num[i]));
            if (i != num.length) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Walks the whole current cursor, so only rows that match the current search are gathered,
     * even if other rows were checked earlier. A row counts when hmChecked maps its _id to true
     * and its number is not in alreadySelectedParticipants, compared ignoring case. Returns the
     * numbers at index 0 and the names at index 1, each comma-joined; both are empty when nothing
     * qualifies or the cursor is null.
     */
    private ArrayList<StringBuilder> getSelectedEntries() {

        String colname = "data";
        StringBuilder numberbuilder = new StringBuilder();
        StringBuilder namebuilder = new StringBuilder();
        ArrayList<StringBuilder> dataArray = new ArrayList<StringBuilder>();
        if (cursor != null) {
            int oldPos = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    String strid = cursor.getString(cursor.getColumnIndex("_id"));
                    if (adapter.hmChecked.containsKey(strid)) {
                        if (adapter.hmChecked.get(strid)) {
                            boolean isAlreadyRegisteredParticipants = false;
                            String data = cursor.getString(cursor.getColumnIndex(colname));
                            // This extra must be present, since split is called on it directly for
                            // every checked row.
                            String alreadParticipants = getIntent().getExtras().getString("alreadySelectedParticipants");
                            String[] alreadyParticipants = alreadParticipants.split(",");
                            for (int i = 0; i < alreadyParticipants.length; i++) {
                                if (alreadyParticipants[i].equalsIgnoreCase(data)) {
                                    isAlreadyRegisteredParticipants = true;
                                    break;
                                }
                            }

                            if (!isAlreadyRegisteredParticipants) {
                                numberbuilder.append(data);
                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                namebuilder.append(name);
                                if (!cursor.isLast()) {
                                    numberbuilder.append(",");
                                    namebuilder.append(",");
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Puts the cursor back where the adapter left it.
            cursor.moveToPosition(oldPos);
        }

        dataArray.add(0, numberbuilder);
        dataArray.add(1, namebuilder);

        return dataArray;

    }

    /**
     * The new state is the opposite of the box's current state; the adapter applies it to every
     * row, and then it is set on the box.
     */
    public void onSelectAllClick(View view) {

        CheckBox cb = (CheckBox) findViewById(R.id.cb_SelectAll);
        boolean cbState = false;

        if (!cb.isChecked()) {
            cbState = true;
        }

        adapter.selectAll(cbState);
        cb.setChecked(cbState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Logger.i("Item Clicked");
        int pos = cursor.getPosition();

        cursor.moveToPosition(position);
        String strId = cursor.getString(cursor.getColumnIndex("_id"));
        String colName = "data";
        String data = cursor.getString(cursor.getColumnIndex(colName));
        String alreadParticipants = getIntent().getExtras().getString("alreadySelectedParticipants");
        String[] alreadyParticipants = alreadParticipants.split(",");

        for (int i = 0; i < alreadyParticipants.length; i++) {
            if (alreadyParticipants[i].equalsIgnoreCase(data)) {
                return;
            }
        }

        Logger.i(data);

        if (adapter.hmChecked.containsKey(strId)) {
            boolean checkState = adapter.hmChecked.get(strId);
            adapter.hmChecked.put(strId, !checkState);
        } else {
            adapter.hmChecked.put(strId, true);
        }
        // Restores the cursor position and redraws the list so each checkbox matches the map.
        cursor.moveToPosition(pos);
        adapter.notifyDataSetChanged();

    }

    /**
     * Acts only when the screen was opened from a one-to-one chat. For each number in
     * alreadySelectedParticipants, it scans from the first row to the first row with that number,
     * flips that row's hmChecked entry, then rewinds for the next number. A number listed twice is
     * flipped back off. These rows show as checked, but onItemClick will not change them and
     * getSelectedEntries leaves them out.
     */
    private void markItemsPreSelected() {

        Bundle extras = getIntent().getExtras();
        boolean isFrom1to1Chat = extras.getBoolean("isFrom1to1chat");
        if (isFrom1to1Chat) {
            int pos = 0;
            if (cursor != null) {
                pos = cursor.getPosition();
            }
            String alreadParticipants = extras.getString("alreadySelectedParticipants");
            String[] alreadyParticipants = alreadParticipants.split(",");

            if (cursor != null && cursor.moveToFirst()) {

                for (int i = 0; i < alreadyParticipants.length; i++) {
                    do {
                        String number = cursor.getString(cursor.getColumnIndex("data"));
                        if (number.equalsIgnoreCase(alreadyParticipants[i])) {
                            String strId = cursor.getString(cursor.getColumnIndex("_id"));
                            if (adapter.hmChecked.containsKey(strId)) {
                                boolean checkState = adapter.hmChecked.get(strId);
                                adapter.hmChecked.put(strId, !checkState);
                            } else {
                                adapter.hmChecked.put(strId, true);
                            }
                            break;
                        }
                    } while (cursor.moveToNext());
                    cursor.moveToFirst();

                }

            }
            cursor.moveToPosition(pos);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == 0) {
            for (int i = 0; i < visibleItemCount; i++) {
                View vg = view.getChildAt(i);
                AddParticipantsAdapter.ViewHolder holder = (AddParticipantsAdapter.ViewHolder) vg.getTag();

                String id = holder.contactID;
                loadBitmap(id, holder.ivDP, holder.tvData.getText().toString());

            }
        }
    }

    /**
     * Cache keys drop a leading +, so +123 and 123 share one entry in Zaldatia's cache. A hit is
     * shown at once, and a miss queues a background load.
     */
    public void loadBitmap(String resId, ImageView imageView, String data) {

        String key;
        if (data.startsWith("+")) {
            key = data.substring(1);
        } else {
            key = data;
        }

        final String imageKey = key;

        final Bitmap bitmap = Zaldatia.getBitmapFromMemCache(imageKey);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {

            displayImage(imageView, resId, imageKey);
        }
    }

    /**
     * Wraps the view, id and key into a PhotoToLoad job for the two-thread pool.
     */
    private void displayImage(ImageView imageView, String resId, String imageKey) {

        PhotoToLoad p = new PhotoToLoad(imageView, resId, imageKey);
        executorService.execute(new ImageLoaderWorker(p));

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        this.firstVisibleItem = firstVisibleItem;
        this.totalItemCount = totalItemCount;
        this.visibleItemCount = visibleItemCount;

    }

    @Override
    public void onPreExecute() {
        showDialog(DIALOG_CONNECTING);

    }

    @Override
    public void onTaskResult(String t, Exception excep) {
        try {
            removeDialog(DIALOG_CONNECTING);
            if (excep == null) {
                showSuccessDialog();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case DIALOG_CONNECTING:
                dialog = ProgressDialog.show(this, getString(R.string.connecting), getString(R.string.please_wait));
                break;

            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * Pressing the single close button dismisses this dialog and also finishes the screen.
     */
    private void showSuccessDialog() {

        final BtelDialog btelDialog = new BtelDialog(this);
        TextView dialogView = new TextView(this);
        dialogView.setText("SMS Send");
        dialogView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogView.setPadding(10, 10, 10, 10);
        btelDialog.setView(dialogView);
        btelDialog.setSingleButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                btelDialog.dismiss();
                AddParticipantScreen.this.finish();
            }
        });
        btelDialog.show();
    }

    /**
     * Sends the room invitations off the main thread behind a loading dialog the user cannot
     * cancel, then finishes the screen once the work returns.
     */
    private class InviteParticipantsTask extends AsyncTask<Object, String, ArrayList<String>> {

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            try {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Finishes without checking the outcome; doInBackground always returns null, so result
            // carries nothing.
            AddParticipantScreen.this.finish();
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(AddParticipantScreen.this);
            progressDialog.setMessage(AddParticipantScreen.this.getString(R.string.str_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(Object... params) {

            MultiUserChat muc = (MultiUserChat) params[0];
            String roomSubject = (String) params[1];
            String originalNumbers = (String) params[2];
            MUCUtil.inviteUsersToJoinChatRoom(muc,roomSubject, originalNumbers);

            return null;
        }

    }
}
