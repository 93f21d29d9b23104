/*
 * Plain mutable holder for one selectable list row: an id, a string resource id for its title, an
 * item count and a checked flag.
 */
package com.lenovo.leos.cloud.sync.row.common;

public class SelectItem {
    public int id;
    public int titleId;
    public int count;
    public boolean checked;

    public SelectItem(int id, int titleId, int count, boolean checked) {
        super();
        this.id = id;
        this.titleId = titleId;
        this.count = count;
        this.checked = checked;
    }

    public SelectItem() {
        super();
    }

}
