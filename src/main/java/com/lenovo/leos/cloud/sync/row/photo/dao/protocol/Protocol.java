/*
 * Names the string keys, module values, result codes and separator used by the photo data layer as
 * interface constants. They are implicitly public static final, so an implementing class can use
 * them unqualified.
 */
package com.lenovo.leos.cloud.sync.row.photo.dao.protocol;

public interface Protocol {

    /**
     * VALUE_RESULT_OK (0) and VALUE_RESULT_ERROR (1), declared below, are the two result codes
     * defined alongside this key.
     */
    public static final String KEY_RESULT = "result";

    public static final String KEY_UPLOAD = "upload";

    public static final String KEY_ERROR = "error";

    public static final String KEY_DOWN_URL = "downurl";

    public static final String KEY_URL = "url";

    public static final String KEY_PHOTO_ID = "photoid";

    public static final String KEY_ALBUM_ID = "albumid";

    /* ALBUM LIST */
    public static final String KEY_NAME = "name";

    public static final String KEY_COVER = "cover";

    public static final String KEY_COVER_ID = "coverId";

    public static final String KEY_PHOTO_COUNT = "photo_count";

    public static final String KEY_THUMBNAIL = "thumbnail";

    public static final String KEY_ID = "id";

    public static final String KEY_SIZE = "size";

    /**
     * KEY_PHOTO_LIST is "photolist" while KEY_ALBUM_PHOTO_LIST is "photo". They are distinct keys,
     * so swapping the constants changes which name is looked up.
     */
    public static final String KEY_PHOTO_LIST = "photolist";

    public static final String KEY_TOTAL = "total";

    public static final String KEY_ALBUM_LIST = "albumlist";

    public static final String KEY_ALBUM_PHOTO_LIST = "photo";

    public static final String KEY_ALBUM = "album";

    public static final String KEY_COUNT = "count";

    public static final String KEY_AUTO_CONFIG = "auto_config";

    public static final String KEY_AUTO_ENABLE = "enable";

    /**
     * The constant name says INTERNAL but its value is "interval", and any lookup uses the string,
     * not the name.
     */
    public static final String KEY_AUTO_INTERNAL = "interval";

    public static final String KEY_AUTO_MODULE = "module";

    public static final String KEY_START = "start";

    public static final String KEY_LINK = "link";

    public static final String KEY_END = "end";

    public static final String KEY_BOOT_IMAGE = "boot_image";

    public static final String KEY_PROMOTION_IMAGE = "promotion_image";

    public static final String KEY_FORCE_UPDATE = "force_update";

    public static final String KEY_FORCE_UPDATE_VALUE = "update";

    public static final String KEY_NETWORK_STRATEGY = "network_strategy";

    public static final int VALUE_RESULT_OK = 0;

    public static final int VALUE_RESULT_ERROR = 1;

    public static final String KEY_ALBUM_COUNT = "album_count";

    // value
    public static final String VAL_MODULE_CONTACT = "contact";

    public static final String VAL_MODULE_CALLLOG = "callhistory";

    public static final String VAL_MODULE_SMS = "sms";

    public static final String KEY_LIMIT = "limit";

    public static final String KEY_OFFSET = "offset";

    /**
     * Header names are uppercase, unlike the lowercase body keys above.
     */
    public static final String KEY_HEADER_NAME = "NAME";

    public static final String KEY_HEADER_ALBUM = "ALBUM";

    /**
     * A separator of one semicolon character.
     */
    public static final String VALUE_SEPRATOR = ";";

}
