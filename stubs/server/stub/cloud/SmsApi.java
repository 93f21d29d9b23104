/*
 * Stand-in for the cloud service's SMS and call-log endpoints (see CloudServer), below smsapi/:
 * pcs/v3/* for SMS, callhistory/api/* for call logs. Each user's messages and calls are kept as
 * the JSON records the app sends; checksums, restores, lists and counts are computed from them.
 * Months are yyyyMM in the JVM's default time zone, as the device groups them.
 */
package stub.cloud;

import static stub.cloud.Call.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmsApi {

    /** Per user, List of JSONObject: the messages kept, as answered (sid, address, date, ...). */
    public static final String SMS = "sms";
    /** Per user, List of JSONObject: the calls kept (number, date, type, duration, new, is_read). */
    public static final String CALLS = "calllog";
    /** Per user, List of String: the numbers of the SMS blacklist. */
    public static final String BLACKLIST = "smsblacklist";

    private static final String SMS_SID = "smssid";
    private static final String ROOT = "smsapi/";
    private static final String[] SMS_KEYS = {"address", "date", "status", "type", "subject", "body",
        "service_center", "locked", "read"};
    private static final String[] CALL_KEYS = {"number", "date", "type", "duration", "new", "is_read"};

    private SmsApi() {
    }

    public static void register(CloudServer server) {
        server.route(ROOT + "pcs/v3/checksum", true, call -> {
            JSONObject request = call.json();
            Set<String> phones = null;
            JSONArray list = request.optJSONArray("phonelist");
            if ("phone".equals(request.optString("type")) && list != null) {
                phones = new HashSet<>();
                for (int i = 0; i < list.length(); i++) {
                    phones.add(formatPhone(list.getString(i)));
                }
            }
            Set<String> only = phones;
            call.gzipJson(checksum(request, messages(server, call),
                    m -> only == null || only.contains(formatPhone(m.optString("address"))),
                    m -> formatPhone(m.optString("address")), SmsApi::formatPhone, true));
        });
        server.route(ROOT + "pcs/v3/backup", true, call -> {
            List<JSONObject> kept = messages(server, call);
            JSONArray data = call.json().getJSONArray("data");
            int added = 0;
            int updated = 0;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                JSONObject old = find(kept, SmsApi::smsUid, smsUid(item));
                if (old == null) {
                    int[] sid = server.state(call.user(), SMS_SID, () -> new int[1]);
                    kept.add(copy(item, SMS_KEYS).put("sid", ++sid[0]));
                    added++;
                } else if (old.optInt("locked") != item.optInt("locked") || old.optInt("read") != item.optInt("read")) {
                    old.put("locked", item.optInt("locked")).put("read", item.optInt("read"));
                    updated++;
                }
            }
            call.gzipJson(ok().put("add_num", added).put("update_num", updated));
        });
        server.route(ROOT + "pcs/v3/revert", true, call -> call.gzipJson(ok()
                .put("data", new JSONArray(inGroups(messages(server, call), call.json(), SmsApi::smsGroup,
                        SmsApi::formatPhone)))));
        server.route(ROOT + "pcs/v3/paging/revert", true, call -> {
            JSONObject request = call.json();
            List<JSONObject> found = inGroups(messages(server, call), request, SmsApi::smsGroup, SmsApi::formatPhone);
            int offset = request.optInt("offset");
            int end = Math.min(found.size(), offset + request.optInt("limit"));
            call.gzipJson(ok().put("continue", end < found.size())
                    .put("data", new JSONArray(found.subList(Math.min(offset, end), end))));
        });
        server.route(ROOT + "pcs/v3/nearsmslist", true, call -> {
            JSONObject request = call.json();
            List<JSONObject> found = select(messages(server, call), filter(request));
            found.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("date")).reversed());
            int offset = Math.min(request.optInt("offset"), found.size());
            int end = Math.min(found.size(), offset + request.optInt("limit"));
            JSONObject answer = ok().put("count", found.size())
                    .put("data", new JSONArray(found.subList(offset, end)));
            if ("true".equals(call.param("gzip"))) {
                call.gzipJson(answer);
            } else {
                call.json(answer);
            }
        });
        server.route(ROOT + "pcs/v3/phonelist", true, call -> {
            Map<String, JSONObject> conversations = new LinkedHashMap<>();
            List<JSONObject> kept = new ArrayList<>(messages(server, call));
            kept.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("date")).reversed());
            for (JSONObject m : kept) {
                JSONObject conversation = conversations.computeIfAbsent(formatPhone(m.optString("address")),
                        k -> newObject("address", m.optString("address"), "body", m.optString("body")));
                conversation.put("count", conversation.optInt("count") + 1);
            }
            call.json(ok().put("data", new JSONArray(conversations.values())));
        });
        server.route(ROOT + "pcs/v3/removesms", true, call -> {
            JSONObject request = call.json();
            Set<String> phones = strings(request.optJSONArray("phones"), true);
            Set<String> sids = strings(request.optJSONArray("sid"), false);
            Set<String> rejectSids = strings(request.optJSONArray("reject_sid"), false);
            Set<String> rejectPhones = strings(request.optJSONArray("reject_phone"), true);
            Predicate<JSONObject> filter = filter(request);
            List<JSONObject> kept = messages(server, call);
            int before = kept.size();
            kept.removeIf(m -> {
                String phone = formatPhone(m.optString("address"));
                String sid = String.valueOf(m.optInt("sid"));
                if (!filter.test(m)) {
                    return false;
                } else if (phones != null) {
                    return phones.contains(phone);
                } else if (sids != null) {
                    return sids.contains(sid);
                }
                return (rejectSids == null || !rejectSids.contains(sid))
                        && (rejectPhones == null || !rejectPhones.contains(phone));
            });
            call.json(ok().put("count", before - kept.size()));
        });
        server.route(ROOT + "pcs/v3/total", true, call -> call.json(
                newObject("result", "1", "data", String.valueOf(messages(server, call).size()))));
        server.route(ROOT + "pcs/v3/queryblacklist/sms", true, call -> call.json(ok()
                .put("data", new JSONArray(server.<List<String>>state(call.user(), BLACKLIST, ArrayList::new)))));

        server.route(ROOT + "callhistory/api/v2/checksum", true, call -> call.gzipJson(checksum(call.json(),
                calls(server, call), c -> true, c -> callPhone(c.optString("number")), SmsApi::callPhone, false)));
        server.route(ROOT + "callhistory/api/v2/backup", true, call -> {
            List<JSONObject> kept = calls(server, call);
            JSONArray data = call.json().getJSONArray("data");
            int added = 0;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                if (find(kept, SmsApi::callUid, callUid(item)) == null) {
                    kept.add(copy(item, CALL_KEYS));
                    added++;
                }
            }
            call.gzipJson(ok().put("add_num", added));
        });
        server.route(ROOT + "callhistory/api/v2/revert", true, call -> call.gzipJson(ok()
                .put("data", new JSONArray(inGroups(calls(server, call), call.json(),
                        c -> month(c) + "/" + callPhone(c.optString("number")), SmsApi::callPhone)))));
        server.route(ROOT + "callhistory/api/total", true, call -> call.json(
                newObject("result", "1", "data", String.valueOf(calls(server, call).size()))));
    }

    /** The SMS rule for phones: a leading +86 goes, then every non-digit, unless it starts with "-". */
    public static String formatPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return phone;
        }
        String formatted = phone.startsWith("+86") ? phone.substring(3) : phone;
        return phone.startsWith("-") ? formatted : formatted.replaceAll("[^\\d]", "");
    }

    private static String callPhone(String number) {
        return number.replace(" ", "");
    }

    private static List<JSONObject> messages(CloudServer server, Call call) {
        return server.state(call.user(), SMS, ArrayList::new);
    }

    private static List<JSONObject> calls(CloudServer server, Call call) {
        return server.state(call.user(), CALLS, ArrayList::new);
    }

    private static String smsUid(JSONObject m) {
        return formatPhone(m.optString("address")) + m.optLong("date") / 1000 * 1000 + m.optString("body")
                + m.optInt("type");
    }

    private static String callUid(JSONObject c) {
        return callPhone(c.optString("number")) + c.optLong("date") / 1000 + c.optInt("type");
    }

    private static String month(JSONObject record) {
        return new SimpleDateFormat("yyyyMM").format(new Date(record.optLong("date")));
    }

    private static String smsGroup(JSONObject m) {
        return month(m) + "/" + formatPhone(m.optString("address"));
    }

    /**
     * Compares the groups (month, phone) of the request with those of the records kept that pass
     * only: c_add the client has alone, s_add the cloud has alone, diff those whose count, date
     * sum or (with locked) dates of locked records differ. c_add and diff name the phones as the
     * client wrote them, s_add as phone() gives them; phones are matched through key().
     */
    private static JSONObject checksum(JSONObject request, List<JSONObject> kept, Predicate<JSONObject> only,
            Function<JSONObject, String> phone, Function<String, String> key, boolean locked) throws JSONException {
        Map<String, long[]> cloud = new TreeMap<>();
        Map<String, Set<Long>> cloudLocked = new TreeMap<>();
        for (JSONObject record : select(kept, only)) {
            String group = month(record) + "/" + phone.apply(record);
            long[] sums = cloud.computeIfAbsent(group, k -> new long[2]);
            sums[0]++;
            sums[1] += record.optLong("date");
            Set<Long> dates = cloudLocked.computeIfAbsent(group, k -> new HashSet<>());
            if (locked && record.optInt("locked") == 1) {
                dates.add(record.optLong("date"));
            }
        }
        Map<String, long[]> client = new TreeMap<>();
        Map<String, Set<Long>> clientLocked = new TreeMap<>();
        Map<String, List<String>> written = new TreeMap<>();
        JSONArray months = request.optJSONArray("data");
        for (int i = 0; months != null && i < months.length(); i++) {
            JSONObject month = months.getJSONObject(i);
            JSONArray entries = month.getJSONArray("data");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                String group = month.getString("month") + "/" + key.apply(entry.getString("phone"));
                long[] sums = client.computeIfAbsent(group, k -> new long[2]);
                sums[0] += entry.getLong("nums");
                sums[1] += entry.getLong("timesum");
                written.computeIfAbsent(group, k -> new ArrayList<>()).add(entry.getString("phone"));
                Set<Long> dates = clientLocked.computeIfAbsent(group, k -> new HashSet<>());
                JSONArray lockedDates = entry.optJSONArray("locked");
                for (int k = 0; lockedDates != null && k < lockedDates.length(); k++) {
                    dates.add(lockedDates.getLong(k));
                }
            }
        }
        Map<String, List<String>> cAdd = new TreeMap<>();
        Map<String, List<String>> diff = new TreeMap<>();
        Map<String, List<String>> sAdd = new TreeMap<>();
        for (Map.Entry<String, long[]> group : client.entrySet()) {
            long[] sums = cloud.get(group.getKey());
            Map<String, List<String>> into = sums == null ? cAdd
                    : sums[0] != group.getValue()[0] || sums[1] != group.getValue()[1]
                    || !cloudLocked.get(group.getKey()).equals(clientLocked.get(group.getKey())) ? diff : null;
            if (into != null) {
                into.computeIfAbsent(monthOf(group.getKey()), k -> new ArrayList<>())
                        .addAll(written.get(group.getKey()));
            }
        }
        for (String group : cloud.keySet()) {
            if (!client.containsKey(group)) {
                sAdd.computeIfAbsent(monthOf(group), k -> new ArrayList<>()).add(group.substring(7));
            }
        }
        return ok().put("c_add", groups(cAdd)).put("s_add", groups(sAdd))
                .put("diff", groups(diff));
    }

    private static String monthOf(String group) {
        return group.substring(0, 6);
    }

    private static JSONArray groups(Map<String, List<String>> byMonth) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, List<String>> month : byMonth.entrySet()) {
            array.put(newObject("month", month.getKey(), "phone", new JSONArray(month.getValue())));
        }
        return array;
    }

    /** The records of the groups {month, phone:[..]} the request's data names, oldest first. */
    private static List<JSONObject> inGroups(List<JSONObject> kept, JSONObject request,
            Function<JSONObject, String> group, Function<String, String> key) throws JSONException {
        Set<String> wanted = new HashSet<>();
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject month = data.getJSONObject(i);
            JSONArray phones = month.getJSONArray("phone");
            for (int j = 0; j < phones.length(); j++) {
                wanted.add(month.getString("month") + "/" + key.apply(phones.getString(j)));
            }
        }
        List<JSONObject> found = select(kept, r -> wanted.contains(group.apply(r)));
        found.sort(Comparator.comparingLong(r -> r.optLong("date")));
        return found;
    }

    /** The SMS list filter: keyword in the body, date within stime..etime, where given. */
    private static Predicate<JSONObject> filter(JSONObject request) {
        String keyword = request.optString("keyword");
        boolean window = request.has("stime") && request.has("etime");
        long start = request.optLong("stime");
        long end = request.optLong("etime");
        return m -> m.optString("body").contains(keyword)
                && (!window || m.optLong("date") >= start && m.optLong("date") <= end);
    }

    private static List<JSONObject> select(List<JSONObject> records, Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records) {
            if (test.test(record)) {
                found.add(record);
            }
        }
        return found;
    }

    private static JSONObject find(List<JSONObject> records, Function<JSONObject, String> uid, String wanted) {
        for (JSONObject record : records) {
            if (uid.apply(record).equals(wanted)) {
                return record;
            }
        }
        return null;
    }

    private static Set<String> strings(JSONArray array, boolean phones) throws JSONException {
        if (array == null) {
            return null;
        }
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(phones ? formatPhone(array.getString(i)) : array.getString(i));
        }
        return set;
    }

    private static JSONObject copy(JSONObject item, String[] keys) throws JSONException {
        JSONObject record = new JSONObject();
        for (String key : keys) {
            record.putOpt(key, item.opt(key));
        }
        return record;
    }

    private static JSONObject newObject(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
