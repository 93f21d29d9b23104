/*
 * Contract for list rows that show a ListItem: update from an item, optionally with a Handler, and
 * prepare at a position with an InstallListener.
 */
package com.lenovo.leos.cloud.sync.row.app.layout;

import android.os.Handler;
import android.view.View;

public interface Updatable<T extends ListItem> {

	void update(T item);

	void update(T item, Handler h);

	void prepare(int position, InstallListener il);

	public interface InstallListener {
		void onInstall(Updatable<ListItem> updatable, ListItem listItem, View selfView);
	}
}
