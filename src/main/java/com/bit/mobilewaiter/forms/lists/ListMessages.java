/*
 * Shows the current user's messages fetched from the server and lets the user confirm one.
 * prepareList starts SendUserMessagesRequestTask, which loads the messages in the background and,
 * on success, attaches a new MessagesAdapter to the list. Tapping a row opens a dialog whose
 * confirm button runs SendConfirmUserMessageRequestTask with that row's message id. After a
 * successful confirmation, the task calls prepareList again, so the whole list is reloaded from
 * the server. Model change notifications are ignored, so the list changes only through these two
 * tasks.
 */
package com.bit.mobilewaiter.forms.lists;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.data.UserMessageData;

import java.util.Date;
import java.util.List;

public class ListMessages extends ListActivity {
    private ListView lvMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create messages");
        setContentView(R.layout.messages);

        //устанавливаем статус
        getSupportActionBar().setTitle(R.string.messages);
        statusUpdate(res.getString(R.string.messages));
        ((TextView) findViewById(R.id.lblMessages)).setText(status);

        lvMessages = (ListView) findViewById(R.id.lvMessages);
        // The id passed here comes from MessagesAdapter.getItemId, so it is the message's own id
        // rather than the row position.
        lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final long messageId = id;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.messages);
                // The negative button carries the confirm action and the positive button only
                // closes the dialog. Only the confirm button sends anything to the server.
                builder.setNegativeButton(R.string.confirm_message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                SendConfirmUserMessageRequestTask confirmUserMessageRequestTask =
                                        new SendConfirmUserMessageRequestTask(messageId);
                                confirmUserMessageRequestTask.execute();
                                Log.i(TAG, "click");
                            }
                        }).setPositiveButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        prepareList();
    }

    /**
     * Counts as empty when no adapter is attached yet, or when the attached adapter holds a null
     * or empty message list.
     */
    @Override
    protected boolean listEmpty() {
        return lvMessages.getAdapter() == null ||
                (((MessagesAdapter) lvMessages.getAdapter()).getMessageDataList() == null ||
                        ((MessagesAdapter) lvMessages.getAdapter()).getMessageDataList().isEmpty());
    }

    @Override
    protected void prepareList() {
        SendUserMessagesRequestTask userMessagesRequestTask = new SendUserMessagesRequestTask();
        userMessagesRequestTask.execute();
        // The fetch has only been started at this point, so this reflects whatever adapter is
        // already attached. The task calls showEmptyList again once the data arrives.
        showEmptyList();
    }

    /**
     * Model notifications do not refresh this list; new data comes only from the server request.
     */
    @Override
    public void dataChanged(int type) {
    }

    /**
     * Holds the list exactly as the request task returned it; the adapter is replaced on every
     * reload rather than updated.
     */
    private class MessagesAdapter extends BaseAdapter {
        private Context context;
        private List<UserMessageData> messageDataList;

        MessagesAdapter(Context context, List<UserMessageData> messageDataList) {
            this.context = context;
            this.messageDataList = messageDataList;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so getView, getItem and getItemId are never reached
            // for it.
            return messageDataList != null ? messageDataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return messageDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messageDataList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_message, null);
            }

            UserMessageData userMessageData = messageDataList.get(position);

            TextView vSource = (TextView) convertView.findViewById(R.id.textViewSource);
            vSource.setText(userMessageData.getSource());

            TextView vContent = (TextView) convertView.findViewById(R.id.textViewContent);
            vContent.setText(userMessageData.getContent());

            TextView vDatetime = (TextView) convertView.findViewById(R.id.textViewDatetime);
            Date datetime = userMessageData.getDatetime();
            // Shows the date and the time, each in ISO 8601 form, separated by a space.
            vDatetime.setText(BitUtils.Date2ISO8601DateStr(datetime) + " " + BitUtils.Date2ISO8601TimeStr(datetime));

            return convertView;
        }

        public List<UserMessageData> getMessageDataList() {
            return messageDataList;
        }

        public void setMessageDataList(List<UserMessageData> messageDataList) {
            this.messageDataList = messageDataList;
        }
    }

    //метод - получить список сообщений
    private class SendUserMessagesRequestTask extends AsyncTask<String, Void, Void> {
        /**
         * Stays null if the request throws; onPostExecute then returns before building an adapter.
         */
        List<UserMessageData> userMessages;
        String error = "";
        ProgressDialog dialog = new ProgressDialog(context);

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Runs off the UI thread and identifies the caller by device id and the model's
                // user id.
                userMessages = loader.userManager.getUserMessages(loader.getDeviceId(), model.getUserID());
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so error is non-empty
                // after any caught exception.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                e.printStackTrace();
            }
            return null;
        }

        //перед запросом
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(res.getString(R.string.messages_load));
            dialog.show();
        }

        //после получения
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            //обработка ошибок
            if (!error.isEmpty()) {
                // On failure, the toast shows the error and the previously attached adapter, if
                // any, stays in place.
                CustomToast(R.layout.bit_toast_light, context,
                        res.getString(R.string.error) + ": " + error, Toast.LENGTH_SHORT, BigSize).show();
                return;
            }
            //подключить список к списку
            lvMessages.setAdapter(new MessagesAdapter(context, userMessages));
            //отобразить пустой список
            showEmptyList();
            showDialog(0);
        }
    }

    /**
     * Sends the confirmation for one message. The id is fixed at construction from the tapped row.
     */
    private class SendConfirmUserMessageRequestTask extends AsyncTask<String, Void, Void> {
        long messageId;
        String error = "";
        ProgressDialog progressDialog = new ProgressDialog(context);

        SendConfirmUserMessageRequestTask(long messageId) {
            this.messageId = messageId;
        }


        @Override
        protected Void doInBackground(String... params) {

            try {
                // Runs in the background with the same device id and user id as the fetch, plus
                // the message id.
                loader.userManager.confirmUserMessage(loader.getDeviceId(), model.getUserID(), messageId);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(res.getString(R.string.server_request));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (!error.isEmpty()) {
                CustomToast(R.layout.bit_toast_light, context,
                        res.getString(R.string.error) + ": " + error, Toast.LENGTH_SHORT, BigSize).show();
                return;
            }
            // Reloads from the server, which starts a new SendUserMessagesRequestTask with its own
            // progress dialog.
            prepareList();
            //отобразить пустой список
            showEmptyList();
            showDialog(0);
        }
    }

}
