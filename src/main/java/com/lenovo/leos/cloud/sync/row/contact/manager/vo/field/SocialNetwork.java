package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * A social-network account (a vendor mimetype) as a String in data1. Its types have no Android
 * constants, so the flag (e.g. RENREN, KIXIN) is kept as a custom label: type 0 with the name in
 * data3.
 */
public class SocialNetwork extends Field {

    public SocialNetwork() {
        mimetype = MIMETYPE_SOCIALNETWORK;
    }
}
