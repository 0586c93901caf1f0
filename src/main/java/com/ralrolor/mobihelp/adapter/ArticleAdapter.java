/*
 * List adapter that shows one title per Article, keeping an ArticleViewHolder in each row's tag so
 * recycled rows skip the findViewById lookup.
 */
package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.model.Article;

import java.util.List;

/**
 * Adapter to populate the article details in the list
 * 
 */
public class ArticleAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Raw list; every access casts its elements to Article, and a null list reports a count of 0.
	 */
	private List articles;

	public ArticleAdapter(Context context, List articles) {
		this.context = context;
		this.articles = articles;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (articles != null) {
			return articles.size();
		} else {
			return 0;
		}
	}

	@Override
	public Article getItem(int position) {
		if (articles != null) {
			return (Article) articles.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the article's string id parsed as a long, so a non-numeric id throws
		// NumberFormatException.
		return Long.parseLong(((Article) articles.get(position)).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleViewHolder holder = null;
		// New rows are inflated with attachToRoot false because the list view attaches them
		// itself.
		if (convertView == null) {
			holder = new ArticleViewHolder();
			convertView = inflater.inflate(R.layout.mobihelp_listitem_article,
					parent, false);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.mobihelp_article_listitem_title);
			convertView.setTag(holder);
		} else {
			holder = (ArticleViewHolder) convertView.getTag();
		}
		// Reads from the list directly, so the title always matches the current position even for
		// a recycled row.
		String title = ((Article) articles.get(position)).getTitle();
		holder.titleView.setText(title);
		return convertView;
	}
}
