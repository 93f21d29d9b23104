/*
 * Stand-in for the cloud service's contact endpoints (see CloudServer), under pimapi/v4/: the
 * comparison of the phone's checksums with what is stored, contact and group backup and restore,
 * photos, the changes since a version, the recycle bin of deleted contacts, and the security
 * app's black and white lists that travel with the contacts. Each user has a Book.
 */
package stub.cloud;

import static stub.cloud.Call.ok;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactApi {

    /** Per user, the Book. */
    public static final String BOOK = "contacts";
    /** The longest field value kept; a contact with a longer one is refused. */
    public static final int MAX_VALUE_LENGTH = 1024;

    private static final String ROOT = "pimapi/v4/";

    private ContactApi() {
    }

    /** What one user keeps. Each change raises version and stamps the changed entry with it. */
    public static final class Book {
        public long version;
        private long lastSid;
        public final Map<Long, Card> contacts = new LinkedHashMap<>();
        public final Map<Long, Category> groups = new LinkedHashMap<>();
        public final Map<Long, byte[]> photos = new HashMap<>();
        /** The security app's lists: "black_list" and "white_list". */
        public JSONObject safe = new JSONObject();

        /** A new contact, as a backup adds it. */
        public Card add(boolean starred, JSONArray fields, List<Long> groups) {
            Card card = new Card(++lastSid);
            card.created = version + 1;
            contacts.put(card.sid, card);
            card.set(this, starred, fields, groups, "add");
            return card;
        }

        /** A new contact with a name and phone numbers, as another phone would back it up. */
        public Card add(String givenName, String... phones) throws JSONException {
            JSONArray fields = new JSONArray().put(new JSONObject().put("t", "NAME").put("f", "-1")
                    .put("v", new JSONObject().put("givenName", givenName)));
            for (String phone : phones) {
                fields.put(new JSONObject().put("t", "PHONE").put("f", "MOBILE").put("v", phone));
            }
            return add(false, fields, new ArrayList<Long>());
        }

        public List<Card> live() {
            List<Card> live = new ArrayList<>();
            for (Card card : contacts.values()) {
                if (!card.deleted) {
                    live.add(card);
                }
            }
            return live;
        }

        long stamp() {
            return ++version;
        }
    }

    /** One contact: its fields as the phone sends them ({"t", "f", "v"}) and its groups' sids. */
    public static final class Card {
        public final long sid;
        public boolean starred;
        public JSONArray fields = new JSONArray();
        public List<Long> groups = new ArrayList<>();
        public boolean deleted;
        /** The last change: "add", "update" or "delete". */
        public String op;
        long created;
        long version;

        Card(long sid) {
            this.sid = sid;
        }

        void set(Book book, boolean starred, JSONArray fields, List<Long> groups, String op) {
            this.starred = starred;
            this.fields = fields;
            this.groups = groups;
            this.deleted = false;
            this.op = op;
            this.version = book.stamp();
        }

        public void delete(Book book) {
            deleted = true;
            op = "delete";
            version = book.stamp();
        }

        /** The first value of that type ("NAME" gives the parts joined), or "". */
        public String value(String type) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field != null && type.equals(field.optString("t"))) {
                    JSONObject parts = field.optJSONObject("v");
                    if (parts == null) {
                        return field.optString("v");
                    }
                    StringBuilder name = new StringBuilder();
                    for (String part : new String[] {"prefix", "givenName", "middleName", "familyName", "suffix"}) {
                        if (parts.optString(part).length() > 0) {
                            name.append(name.length() > 0 ? " " : "").append(parts.optString(part));
                        }
                    }
                    return name.toString();
                }
            }
            return "";
        }

        /**
         * {adler32, crc32} in decimal of the text the phone computes for a contact: its fields but
         * groups and photos, blank ones left out, as "TYPE:flag:text" lines sorted (a structured
         * value's text is its non-empty parts by key), then "star:" and "categorys:" with the
         * groups' sids in order, each followed by a space.
         */
        public String[] checksum() {
            List<String[]> lines = new ArrayList<>();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                String type = field.optString("t");
                Object value = field.opt("v");
                String text = text(value);
                boolean empty = value instanceof JSONObject && ((JSONObject) value).length() == 0;
                if (!"GROUP".equals(type) && !"IMAGE".equals(type) && text.trim().length() > 0 && !empty) {
                    lines.add(new String[] {type, field.optString("f"), text});
                }
            }
            Collections.sort(lines, (a, b) -> !a[0].equals(b[0]) ? a[0].compareTo(b[0])
                    : !a[1].equals(b[1]) ? a[1].compareTo(b[1]) : a[2].compareTo(b[2]));
            StringBuilder sb = new StringBuilder();
            for (String[] line : lines) {
                sb.append(line[0]).append(':').append(line[1]).append(':').append(line[2]).append('\n');
            }
            sb.append("star:").append(starred).append('\n').append("categorys:");
            List<Long> sorted = new ArrayList<>(groups);
            Collections.sort(sorted);
            for (Long group : sorted) {
                sb.append(group).append(' ');
            }
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            Adler32 adler = new Adler32();
            adler.update(bytes);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            return new String[] {String.valueOf(adler.getValue()), String.valueOf(crc.getValue())};
        }

        private static String text(Object value) {
            if (!(value instanceof JSONObject)) {
                return value == null || value == JSONObject.NULL ? "" : value.toString();
            }
            JSONObject json = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (java.util.Iterator<String> it = json.keys(); it.hasNext();) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (String key : keys) {
                if (json.optString(key).length() > 0) {
                    sb.append(sb.length() > 1 ? "," : "").append(JSONObject.quote(key)).append(':')
                            .append(JSONObject.quote(json.optString(key)));
                }
            }
            return sb.append('}').toString();
        }

        JSONObject toJson(boolean full) throws JSONException {
            JSONObject json = new JSONObject().put("sid", sid);
            if (full) {
                JSONArray cg = new JSONArray();
                for (Long group : groups) {
                    cg.put(String.valueOf(group));
                }
                json.put("st", starred).put("fs", fields).put("cg", cg);
            }
            return json;
        }
    }

    /** One contact group. */
    public static final class Category {
        public final long sid;
        public String title;
        public boolean deleted;

        Category(long sid, String title) {
            this.sid = sid;
            this.title = title;
        }
    }

    public static Book book(CloudServer server, String user) {
        return server.state(user, BOOK, Book::new);
    }

    public static void register(CloudServer server) {
        server.route(ROOT + "version.action", true,
                call -> call.json(ok().put("version", book(server, call.user()).version)));
        server.route(ROOT + "count.action", true,
                call -> call.json(ok().put("count", String.valueOf(book(server, call.user()).live().size()))));
        server.route(ROOT + "checksum.action", true, call -> {
            Book book = book(server, call.user());
            JSONObject request = call.json();
            JSONObject reply = ok();
            if (request.has("ct")) {
                reply.put("ct", compareContacts(book, request.getJSONArray("ct")));
            } else if (request.has("cg")) {
                reply.put("cg", compareGroups(book, request.getJSONArray("cg")));
            } else {
                reply.put("pt", comparePhotos(book, request.getJSONArray("pt")));
            }
            call.gzipJson(reply);
        });
        server.route(ROOT + "contactbackup.action", true,
                call -> call.gzipJson(backupContacts(book(server, call.user()), call.json().optJSONArray("ct"))));
        server.route(ROOT + "categorybackup.action", true,
                call -> call.gzipJson(backupGroups(book(server, call.user()), call.json().optJSONArray("cg"))));
        server.route(ROOT + "revert.action", true, call -> call.gzipJson(revert(book(server, call.user()), call.json())));
        server.route(ROOT + "querychange.action", true, call -> call.json(changes(book(server, call.user()),
                Long.parseLong(call.param("vc")), Boolean.parseBoolean(call.param("data")),
                Integer.parseInt(call.param("offset")), Integer.parseInt(call.param("limit")))));
        server.route(ROOT + "stream/photobackup.action", true, call -> {
            Book book = book(server, call.user());
            for (Map.Entry<String, byte[]> part : call.parts().entrySet()) {
                Card card = book.contacts.get(Long.parseLong(part.getKey()));
                if (card != null && !card.deleted) {
                    book.photos.put(card.sid, part.getValue());
                }
            }
            call.json(ok());
        });
        server.route(ROOT + "stream/photorevert.action", true, call -> {
            Book book = book(server, call.user());
            JSONArray metas = new JSONArray();
            ByteArrayOutputStream photos = new ByteArrayOutputStream();
            JSONArray sids = call.json().getJSONArray("pt");
            for (int i = 0; i < sids.length(); i++) {
                byte[] photo = book.photos.get(sid(sids.get(i)));
                if (photo != null) {
                    metas.put(new JSONObject().put("sid", String.valueOf(sid(sids.get(i)))).put("length", photo.length));
                    photos.write(photo);
                }
            }
            byte[] meta = metas.toString().getBytes(StandardCharsets.UTF_8);
            call.replyHeader("retLength", String.valueOf(meta.length));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(meta);
            photos.writeTo(body);
            call.bytes(body.toByteArray());
        });
        server.route(ROOT + "queryrecycle.action", true,
                call -> call.gzipJson(recycleBin(book(server, call.user()), call.json())));
        server.route(ROOT + "revertrecycle.action", true, call -> {
            Book book = book(server, call.user());
            JSONArray sids = call.json().getJSONArray("ct");
            for (int i = 0; i < sids.length(); i++) {
                Card card = book.contacts.get(sid(sids.get(i)));
                if (card != null && card.deleted) {
                    card.set(book, card.starred, card.fields, card.groups, "add");
                }
            }
            call.gzipJson(ok());
        });
        server.route(ROOT + "safe/backup.action", true, call -> {
            JSONObject lists = call.json();
            book(server, call.user()).safe = new JSONObject()
                    .put("black_list", lists.optJSONArray("black_list"))
                    .put("white_list", lists.optJSONArray("white_list"));
            call.gzipJson(ok());
        });
        server.route(ROOT + "safe/revert.action", true, call -> {
            JSONObject safe = book(server, call.user()).safe;
            call.gzipJson(ok().put("black_list", safe.optJSONArray("black_list"))
                    .put("white_list", safe.optJSONArray("white_list")));
        });
    }

    /** A sid as the phone sends it: a number or its text. */
    private static long sid(Object sid) {
        return Long.parseLong(String.valueOf(sid));
    }

    private static JSONObject section() throws JSONException {
        JSONObject section = new JSONObject();
        for (String list : new String[] {"c_add", "dup", "diff", "s_delete", "s_add"}) {
            section.put(list, new JSONArray());
        }
        return section;
    }

    /** The phone's contacts against the stored ones, by checksum (see compare). */
    private static JSONObject compareContacts(Book book, JSONArray entries) throws JSONException {
        return compare(entries, book.contacts, card -> card.deleted, card -> Arrays.asList(card.checksum()),
                entry -> Arrays.asList(entry.optString("adler"), entry.optString("crc")));
    }

    /** The same for groups, by title. */
    private static JSONObject compareGroups(Book book, JSONArray entries) throws JSONException {
        return compare(entries, book.groups, group -> group.deleted, group -> group.title,
                entry -> entry.optString("n"));
    }

    /**
     * The phone's entries against the stored items, matched by key. With a sid: gone here
     * (s_delete), another key (diff) or the same (nothing). Without: the key of a stored item no
     * entry names (the first such, dup, with its sid) or new (c_add). Stored items no entry names:
     * s_add.
     */
    private static <T> JSONObject compare(JSONArray entries, Map<Long, T> stored, Predicate<T> deleted,
            Function<T, Object> key, Function<JSONObject, Object> entryKey) throws JSONException {
        Map<Long, Object> live = new LinkedHashMap<>();
        for (Map.Entry<Long, T> item : stored.entrySet()) {
            if (!deleted.test(item.getValue())) {
                live.put(item.getKey(), key.apply(item.getValue()));
            }
        }
        JSONObject section = section();
        Set<Long> named = new HashSet<>();
        List<JSONObject> unnamed = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (!entry.has("sid")) {
                unnamed.add(entry);
                continue;
            }
            long sid = sid(entry.get("sid"));
            named.add(sid);
            if (!live.containsKey(sid)) {
                section.getJSONArray("s_delete").put(new JSONObject().put("sid", String.valueOf(sid)));
            } else if (!live.get(sid).equals(entryKey.apply(entry))) {
                section.getJSONArray("diff").put(new JSONObject().put("sid", String.valueOf(sid)));
            }
        }
        for (JSONObject entry : unnamed) {
            Long same = null;
            for (Map.Entry<Long, Object> item : live.entrySet()) {
                if (same == null && !named.contains(item.getKey()) && item.getValue().equals(entryKey.apply(entry))) {
                    same = item.getKey();
                }
            }
            if (same != null) {
                named.add(same);
                section.getJSONArray("dup")
                        .put(new JSONObject().put("cid", entry.getInt("cid")).put("sid", String.valueOf(same)));
            } else {
                section.getJSONArray("c_add").put(new JSONObject().put("cid", entry.getInt("cid")));
            }
        }
        for (Long sid : live.keySet()) {
            if (!named.contains(sid)) {
                section.getJSONArray("s_add").put(new JSONObject().put("sid", String.valueOf(sid)));
            }
        }
        return section;
    }

    /**
     * Photos by their length: none stored for a listed contact (s_delete), another length (diff);
     * stored ones of contacts not listed: s_add.
     */
    private static JSONObject comparePhotos(Book book, JSONArray entries) throws JSONException {
        JSONObject section = section();
        Set<Long> listed = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            long sid = sid(entry.get("sid"));
            listed.add(sid);
            byte[] photo = book.photos.get(sid);
            if (photo == null) {
                section.getJSONArray("s_delete").put(new JSONObject().put("sid", String.valueOf(sid)));
            } else if (photo.length != entry.optInt("len")) {
                section.getJSONArray("diff").put(new JSONObject().put("sid", String.valueOf(sid)));
            }
        }
        for (Card card : book.live()) {
            if (book.photos.containsKey(card.sid) && !listed.contains(card.sid)) {
                section.getJSONArray("s_add").put(new JSONObject().put("sid", String.valueOf(card.sid)));
            }
        }
        return section;
    }

    /**
     * Adds, updates and deletes contacts. A contact with no field or with a value longer than
     * MAX_VALUE_LENGTH is refused and its cid listed in error_ct.
     */
    private static JSONObject backupContacts(Book book, JSONArray ops) throws JSONException {
        JSONArray done = new JSONArray();
        JSONArray failed = new JSONArray();
        for (int i = 0; ops != null && i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            Card card = op.has("sid") ? book.contacts.get(sid(op.get("sid"))) : null;
            if ("delete".equals(op.optString("op"))) {
                if (card != null && !card.deleted) {
                    card.delete(book);
                    book.photos.remove(card.sid);
                }
                done.put(new JSONObject().put("sid", sid(op.get("sid"))).put("op", "delete"));
                continue;
            }
            JSONArray fields = op.optJSONArray("fs");
            if (!acceptable(fields)) {
                failed.put(new JSONObject().put("cid", String.valueOf(op.getInt("cid"))));
                continue;
            }
            List<Long> groups = new ArrayList<>();
            JSONArray cg = op.optJSONArray("cg");
            for (int g = 0; cg != null && g < cg.length(); g++) {
                groups.add(sid(cg.get(g)));
            }
            if (card == null) {
                card = book.add(op.optBoolean("st"), fields, groups);
            } else {
                card.set(book, op.optBoolean("st"), fields, groups, "update");
            }
            done.put(new JSONObject().put("cid", op.getInt("cid")).put("sid", card.sid).put("op", card.op));
        }
        return ok().put("ct", done).put("fails", failed.length()).put("error_ct", failed);
    }

    private static boolean acceptable(JSONArray fields) {
        if (fields == null || fields.length() == 0) {
            return false;
        }
        for (int i = 0; i < fields.length(); i++) {
            if (fields.optJSONObject(i).optString("v").length() > MAX_VALUE_LENGTH) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject backupGroups(Book book, JSONArray ops) throws JSONException {
        JSONArray done = new JSONArray();
        for (int i = 0; ops != null && i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            Category group = op.has("sid") ? book.groups.get(sid(op.get("sid"))) : null;
            JSONObject reply = new JSONObject().put("op", op.optString("op"));
            if ("delete".equals(op.optString("op"))) {
                if (group != null) {
                    group.deleted = true;
                    book.stamp();
                }
                done.put(reply.put("sid", sid(op.get("sid"))));
                continue;
            }
            if (group == null) {
                group = new Category(++book.lastSid, op.optString("n"));
                book.groups.put(group.sid, group);
                reply.put("op", "add");
            }
            group.title = op.optString("n");
            group.deleted = false;
            book.stamp();
            done.put(reply.put("cid", op.getInt("cid")).put("sid", group.sid));
        }
        return ok().put("cg", done);
    }

    /** The stored contacts ("ct") or groups ("cg") of those sids; gone ones as "delete". */
    private static JSONObject revert(Book book, JSONObject request) throws JSONException {
        JSONArray reply = new JSONArray();
        boolean groups = request.has("cg");
        JSONArray sids = groups ? request.getJSONArray("cg") : request.optJSONArray("ct");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            long sid = sid(sids.get(i));
            if (groups) {
                Category group = book.groups.get(sid);
                JSONObject entry = new JSONObject().put("sid", String.valueOf(sid));
                reply.put(group == null || group.deleted ? entry.put("op", "delete")
                        : entry.put("n", group.title).put("op", "add"));
            } else {
                Card card = book.contacts.get(sid);
                reply.put(card == null || card.deleted ? new JSONObject().put("sid", String.valueOf(sid)).put("op", "delete")
                        : card.toJson(true).put("sid", String.valueOf(sid)).put("op", card.op));
            }
        }
        return ok().put(groups ? "cg" : "ct", reply);
    }

    /**
     * The contacts changed since version vc: op 1 added, 2 changed, 3 deleted (then "delete" 1).
     * Ones added and deleted since are no change.
     */
    private static JSONObject changes(Book book, long vc, boolean data, int offset, int limit) throws JSONException {
        List<JSONObject> changes = new ArrayList<>();
        for (Card card : book.contacts.values()) {
            if (card.version > vc && !(card.deleted && card.created > vc)) {
                changes.add(new JSONObject().put("sid", String.valueOf(card.sid)).put("name", card.value("NAME"))
                        .put("phone", card.value("PHONE")).put("email", card.value("EMAIL"))
                        .put("op", card.deleted ? 3 : card.created > vc ? 1 : 2).put("delete", card.deleted ? 1 : 0));
            }
        }
        JSONObject reply = ok().put("count", changes.size());
        if (data) {
            reply.put("ct", new JSONArray(changes.subList(Math.min(offset, changes.size()),
                    (int) Math.min((long) offset + limit, changes.size()))));
        }
        return reply;
    }

    /**
     * The recycle bin: contacts deleted here (state 1), and those the phone lists as deleted on it
     * but kept here (state 0), latest first, whose name or phone holds the keyword.
     */
    private static JSONObject recycleBin(Book book, JSONObject request) throws JSONException {
        Set<Long> deletedOnPhone = new HashSet<>();
        JSONArray listed = request.optJSONArray("ct");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            deletedOnPhone.add(sid(listed.get(i)));
        }
        String keyword = request.optString("keyword");
        TreeMap<Long, JSONObject> bin = new TreeMap<>(Collections.reverseOrder());
        for (Card card : book.contacts.values()) {
            if ((card.deleted || deletedOnPhone.contains(card.sid))
                    && (card.value("NAME").contains(keyword) || card.value("PHONE").contains(keyword))) {
                bin.put(card.version, card.toJson(true).put("state", card.deleted ? 1 : 0)
                        .put("p", book.photos.containsKey(card.sid)));
            }
        }
        List<JSONObject> all = new ArrayList<>(bin.values());
        int offset = Math.min(request.optInt("offset"), all.size());
        int end = Math.min(offset + request.optInt("limit", all.size()), all.size());
        return ok().put("count", all.size()).put("ct", new JSONArray(all.subList(offset, end)));
    }
}
