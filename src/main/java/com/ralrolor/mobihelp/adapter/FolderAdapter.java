/*
 * List adapter that shows one name per Folder, keeping a FolderViewHolder in each row's tag so
 * recycled rows reuse the looked-up TextView instead of searching the view tree again.
 */
package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.model.Folder;

import java.util.List;

/**
 * Adapter to populate the folder names in the list
 * 
 */
public class FolderAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private Context context;
	/**
	 * Raw list; every access casts its elements to Folder, and a null list reports a count of 0.
	 */
	private List folders;

	public FolderAdapter(Context context, List folders) {
		this.context = context;
		this.folders = folders;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (folders != null) {
			return folders.size();
		} else {
			return 0;
		}
	}

	@Override
	public Folder getItem(int position) {
		if (folders != null) {
			return (Folder) folders.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the folder's string id parsed as a long, so a non-numeric id throws
		// NumberFormatException.
		return Long.parseLong(((Folder) folders.get(position)).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FolderViewHolder holder = null;
		// New rows are inflated with attachToRoot false because the list view attaches them
		// itself.
		if (convertView == null) {
			holder = new FolderViewHolder();
			convertView = inflater.inflate(R.layout.mobihelp_listitem_folder,
					parent, false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.mobihelp_folder_listitem_title);
			convertView.setTag(holder);
		} else {
			holder = (FolderViewHolder) convertView.getTag();
		}
		// Read from the list on every bind, so a recycled row always shows the name for its new
		// position.
		String name = ((Folder) folders.get(position)).getName();
		holder.nameView.setText(name);
		return convertView;
	}

}
