/*
 * Backs a list of strings and does not act on taps itself. Each tap becomes a message to the given
 * Handler, so the Handler's owner decides what selecting or deleting a row does.
 */
package com.brivozo.webapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the saved-login drop-down. A row tap sends MSG_SERVER_SELECTED with "sel_id", its delete
 * control MSG_SERVER_DEL_REQUEST with "del_id", both holding the row's position.
 */
public class UOptionAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The owner's list is kept by reference, so its changes appear after notifyDataSetChanged.
	 */
	private final ArrayList<String> list;
	private final Handler handler;

	public UOptionAdapter(Context context, ArrayList<String> list, Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so the ids of later rows shift when a row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed in. Listeners are set again on every call so
		// that a reused row reports its current position.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.option_item, parent, false);
		TextView text = convertView.findViewById(R.id.option_text);
		text.setText(list.get(position));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send(LoginActivity.MSG_SERVER_SELECTED, "sel_id", position);
			}
		});
		convertView.findViewById(R.id.option_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send(LoginActivity.MSG_SERVER_DEL_REQUEST, "del_id", position);
			}
		});
		return convertView;
	}

	private void send(int what, String key, int position) {
		// obtainMessage takes a message from the pool, already aimed at this handler. The position
		// goes in the data bundle, not arg1, so the receiver must read it by key.
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, position);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
