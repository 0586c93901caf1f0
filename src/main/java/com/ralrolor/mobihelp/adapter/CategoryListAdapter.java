package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the folders of a FolderAdapter with a header row, made from headerLayout, before the first
 * folder of each category. Header rows can't be clicked; folder rows keep the folder's id.
 */
public class CategoryListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_FOLDER = 1;

	private final LayoutInflater inflater;
	private final int headerLayout;
	private final FolderAdapter folderAdapter;
	private List<CategoryHeader> headers = new ArrayList<CategoryHeader>();

	public CategoryListAdapter(Context context, int headerLayout, FolderAdapter folderAdapter) {
		this.inflater = LayoutInflater.from(context);
		this.headerLayout = headerLayout;
		this.folderAdapter = folderAdapter;
		folderAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Takes the headers for the folders now in the FolderAdapter's list and refreshes the rows.
	 */
	public void setHeaders(List<CategoryHeader> headers) {
		this.headers = headers;
		folderAdapter.notifyDataSetChanged();
	}

	/**
	 * The header shown at this row, or null for a folder row.
	 */
	private CategoryHeader headerAt(int position) {
		for (int i = 0; i < headers.size(); i++) {
			CategoryHeader header = headers.get(i);
			// Header i sits before its first folder, after the i headers placed above it.
			if (header.firstPosition + i == position) {
				return header;
			}
		}
		return null;
	}

	/**
	 * The folder index behind a folder row: the row less the headers placed above it.
	 */
	private int folderPosition(int position) {
		int above = 0;
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).firstPosition + i < position) {
				above++;
			}
		}
		return position - above;
	}

	@Override
	public int getCount() {
		return folderAdapter.getCount() + headers.size();
	}

	@Override
	public Object getItem(int position) {
		CategoryHeader header = headerAt(position);
		if (header != null) {
			return header;
		}
		return folderAdapter.getItem(folderPosition(position));
	}

	@Override
	public long getItemId(int position) {
		if (headerAt(position) != null) {
			return -1;
		}
		return folderAdapter.getItemId(folderPosition(position));
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return headerAt(position) != null ? TYPE_HEADER : TYPE_FOLDER;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return headerAt(position) == null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryHeader header = headerAt(position);
		if (header == null) {
			return folderAdapter.getView(folderPosition(position), convertView, parent);
		}
		if (convertView == null) {
			convertView = inflater.inflate(headerLayout, parent, false);
		}
		((TextView) convertView).setText(header.name);
		return convertView;
	}
}
