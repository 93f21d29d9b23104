package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Bidirectional Map
 */
class Bimap<K, V> {
    private List<K> ks = new ArrayList<K>();
    private List<V> vs = new ArrayList<V>();

    /**
     * Keys and values stay paired by index and each stays unique. If both exist, nothing changes.
     * A known k with a new v replaces its v. A new k with a known v replaces its k.
     */
    public void add(K k, V v) {
        int kpos = ks.indexOf(k);
        int vpos = vs.indexOf(v);
        //k 与 v 均不存在, 则追加
        if ((kpos < 0) && (vpos < 0)) {
            ks.add(k);
            vs.add(v);
            //存在匹配的k
        } else if (kpos >= 0) {
            //如果 v 不存在, 则覆盖 k 对应的 v
            if (vpos < 0) {
                vs.set(kpos, v);
            }
            //仅仅存在v
        } else if ((vpos >= 0) && (kpos < 0)) {
            //v 匹配的k 值覆盖为k
            ks.set(vpos, k);
        }
    }

    /**
     * 尚未查到k 值 返回null
     */
    public V getV(K k) {
        // Linear lookup by equals.
        int kpos = ks.indexOf(k);
        if (kpos < 0) {
            return null;
        }
        return vs.get(kpos);
    }

    /**
     * 尚未查到v 值 返回null
     */
    public K getK(V v) {
        int vpos = vs.indexOf(v);
        if (vpos < 0) {
            return null;
        }
        return ks.get(vpos);
    }
}
