/*
 * Stand-in for the cloud service's app endpoints (see CloudServer), below appapi/v3/: the APKs and
 * icons the app uploads are kept server-wide, each user's backup is the set of APK versions linked
 * to them, and the answers (backup check, query, count, removals) are computed from these. App
 * data goes to the object storage (the pilot stand-in's files, <java.io.tmpdir>/pilot-oss/<user>/
 * lecloud/appdata/), which the real storage reports to this server: it is read from there. The
 * download addresses handed out are absolute and served here.
 */
package stub.cloud;

import static stub.cloud.Call.ok;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppApi {

    /** Server-wide, Map of "<package>/<versionCode>" to Apk: every APK uploaded. */
    public static final String APKS = "apks";
    /** Server-wide, Map of package to byte[]: the last icon uploaded for it. */
    public static final String ICONS = "appicons";
    /** Per user, Map of package to TreeSet of Integer: the versions backed up (linked). */
    public static final String LINKS = "applinks";

    private static final String ROOT = "appapi/v3/";

    /** One uploaded APK, with what its upload headers told. */
    public static final class Apk {
        public String packageName;
        public int versionCode;
        public String versionName;
        public String name;
        public String chineseName;
        public String publicKey;
        public byte[] bytes;
        public String md5;
    }

    private AppApi() {
    }

    public static void register(CloudServer server) {
        server.route(ROOT + "backupcheck", true, call -> {
            JSONObject request = call.json();
            Map<String, TreeSet<Integer>> links = links(server, call.user());
            Map<String, File> data = request.optBoolean("datalist") ? dataObjects(call.user()) : Map.of();
            JSONObject answer = ok();
            JSONArray apps = request.optJSONArray("applist");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String pn = app.getString("package_name");
                int vc = app.getInt("version_code");
                TreeSet<Integer> linked = links.get(pn);
                Apk kept = apks(server).get(pn + "/" + vc);
                if (linked != null && linked.contains(vc)) {
                    JSONObject backuped = new JSONObject().put("pn", pn);
                    if (data.containsKey(pn)) {
                        backuped.put("dbt", String.valueOf(data.get(pn).lastModified()));
                    }
                    answer.append("backuped", backuped);
                } else if (linked != null && linked.last() > vc) {
                    answer.append("new_version", pn);
                } else if (kept != null && kept.md5.equals(app.optString("checksum"))) {
                    answer.append("exist", pn);
                } else {
                    answer.append("not_exist", pn);
                }
            }
            call.json(answer);
        });
        server.route(ROOT + "appupload", true, call -> {
            byte[] file = filePart(call);
            String length = call.header("Apk-Length");
            if (file == null || !"0".equals(call.header("Upload-Offset")) || length == null
                    || file.length != Long.parseLong(length)) {
                call.json(new JSONObject().put("result", 1).put("error", "the APK did not come whole"));
                return;
            }
            Apk apk = new Apk();
            apk.packageName = call.param("package_name");
            apk.versionCode = Integer.parseInt(call.param("version_code"));
            apk.versionName = call.header("Version-Name");
            apk.name = decode(call.header("Apk-Name"));
            apk.chineseName = decode(call.header("Apk-Name-zh-CN"));
            apk.publicKey = call.header("Apk-PublicKey");
            apk.bytes = file;
            apk.md5 = md5(file);
            apks(server).put(apk.packageName + "/" + apk.versionCode, apk);
            link(server, call.user(), apk);
            call.json(ok());
        });
        server.route(ROOT + "iconupload", true, call -> {
            byte[] icon = filePart(call);
            if (icon == null) {
                call.json(new JSONObject().put("result", 1).put("error", "no icon"));
                return;
            }
            server.<Map<String, byte[]>>state(null, ICONS, HashMap::new).put(call.param("package_name"), icon);
            call.json(ok());
        });
        server.route(ROOT + "applink", true, call -> {
            JSONArray apps = call.json().getJSONArray("applist");
            List<Apk> found = new ArrayList<>();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                Apk kept = apks(server).get(app.getString("package_name") + "/" + app.getInt("version_code"));
                if (kept == null || !kept.md5.equals(app.optString("checksum"))) {
                    call.json(new JSONObject().put("result", 1).put("error", "not kept: " + app));
                    return;
                }
                found.add(kept);
            }
            for (Apk apk : found) {
                link(server, call.user(), apk);
            }
            call.json(ok());
        });
        server.route(ROOT + "appquery", true, call -> {
            String base = server.root();
            boolean chinese = "zh-CN".equals(call.param("lang"));
            JSONArray apps = new JSONArray();
            for (Map.Entry<String, TreeSet<Integer>> linked : links(server, call.user()).entrySet()) {
                List<Apk> versions = new ArrayList<>();
                for (int vc : linked.getValue()) {
                    versions.add(apks(server).get(linked.getKey() + "/" + vc));
                }
                apps.put(entry(server, base, versions, chinese));
            }
            // Both lists always come: the app reads the data list even when it asked for none.
            JSONArray data = new JSONArray();
            if (Boolean.parseBoolean(call.param("dl"))) {
                for (Map.Entry<String, File> object : dataObjects(call.user()).entrySet()) {
                    Apk apk = apks(server).get(object.getKey() + "/" + properties(object.getValue())
                            .getProperty("callback_versionCode"));
                    if (apk != null) {
                        data.put(entry(server, base, Collections.singletonList(apk), chinese)
                                .put("data_url", base + ROOT + "appdata?owner=" + encode(call.user())
                                        + "&object=" + encode(object.getValue().getName()))
                                .put("data_size", object.getValue().length()));
                    }
                }
            }
            call.json(ok().put("applist", apps).put("datalist", data));
        });
        server.route(ROOT + "appcount", true, call ->
                call.json(ok().put("count", links(server, call.user()).size())));
        server.route(ROOT + "removelink", true, call -> {
            int count = 0;
            for (String pn : packages(call)) {
                count += links(server, call.user()).remove(pn) != null ? 1 : 0;
            }
            call.json(ok().put("count", count));
        });
        server.route(ROOT + "removedatalink", true, call -> {
            int count = 0;
            for (String pn : packages(call)) {
                boolean removed = false;
                for (File object : dataObjects(call.user(), pn)) {
                    removed |= object.delete() && new File(object.getPath() + ".properties").delete();
                }
                count += removed ? 1 : 0;
            }
            call.json(ok().put("count", count));
        });
        server.route(ROOT + "apk", false, call -> {
            Apk apk = apks(server).get(call.param("pn") + "/" + call.param("vc"));
            if (apk == null) {
                call.reply(404, new byte[0], null);
            } else {
                call.bytes(apk.bytes);
            }
        });
        server.route(ROOT + "icon", false, call -> {
            byte[] icon = server.<Map<String, byte[]>>state(null, ICONS, HashMap::new).get(call.param("pn"));
            if (icon == null) {
                call.reply(404, new byte[0], null);
            } else {
                call.reply(200, icon, "image/png");
            }
        });
        server.route(ROOT + "appdata", false, call -> {
            File object = null;
            for (File kept : dataObjects(call.param("owner")).values()) {
                object = kept.getName().equals(call.param("object")) ? kept : object;
            }
            if (object == null) {
                call.reply(404, new byte[0], null);
            } else {
                call.bytes(Files.readAllBytes(object.toPath()));
            }
        });
    }

    private static Map<String, Apk> apks(CloudServer server) {
        return server.state(null, APKS, HashMap::new);
    }

    private static Map<String, TreeSet<Integer>> links(CloudServer server, String user) {
        return server.state(user, LINKS, TreeMap::new);
    }

    private static void link(CloudServer server, String user, Apk apk) {
        links(server, user).computeIfAbsent(apk.packageName, k -> new TreeSet<>()).add(apk.versionCode);
    }

    /** One app of a query answer, as CloudAppInfo.fromJson reads it. */
    private static JSONObject entry(CloudServer server, String base, List<Apk> versions, boolean chinese)
            throws JSONException {
        Apk newest = versions.get(versions.size() - 1);
        JSONObject app = new JSONObject()
                .put("package_name", newest.packageName)
                .put("name", chinese && newest.chineseName != null ? newest.chineseName : newest.name)
                .put("public_key", newest.publicKey);
        if (server.<Map<String, byte[]>>state(null, ICONS, HashMap::new).containsKey(newest.packageName)) {
            app.put("icon_url", base + ROOT + "icon?pn=" + encode(newest.packageName));
        }
        for (Apk apk : versions) {
            // match: 0, installable; the query carries nothing about the device to judge it by.
            app.append("versions", new JSONObject()
                    .put("version_code", apk.versionCode)
                    .put("version_name", apk.versionName)
                    .put("size", apk.bytes.length)
                    .put("md5", apk.md5)
                    .put("url", base + ROOT + "apk?pn=" + encode(apk.packageName) + "&vc=" + apk.versionCode)
                    .put("match", 0));
        }
        return app;
    }

    /** The packages of a removal: {"applist":[{"pn":...}]}. */
    private static List<String> packages(Call call) throws JSONException {
        JSONArray apps = call.json().getJSONArray("applist");
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            packages.add(apps.getJSONObject(i).getString("pn"));
        }
        return packages;
    }

    /** The user's app data objects in the object storage, the newest for each package. */
    private static Map<String, File> dataObjects(String user) throws IOException {
        Map<String, File> newest = new TreeMap<>();
        for (File object : dataObjects(user, null)) {
            String pn = properties(object).getProperty("callback_packageName");
            if (!newest.containsKey(pn) || newest.get(pn).lastModified() < object.lastModified()) {
                newest.put(pn, object);
            }
        }
        return newest;
    }

    /** The user's app data objects of a package (any when null). */
    private static List<File> dataObjects(String user, String packageName) throws IOException {
        File bucket = new File(System.getProperty("java.io.tmpdir"), "pilot-oss/" + user + "/lecloud/appdata");
        List<File> objects = new ArrayList<>();
        File[] described = bucket.listFiles((dir, name) -> name.endsWith(".properties"));
        for (File properties : described == null ? new File[0] : described) {
            File object = new File(properties.getPath().substring(0, properties.getPath().length() - 11));
            String pn = properties(object).getProperty("callback_packageName");
            if (pn != null && object.isFile() && (packageName == null || packageName.equals(pn))) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** The values the app stored with an object (the storage's callback data). */
    private static Properties properties(File object) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(object.getPath() + ".properties")) {
            properties.load(in);
        }
        return properties;
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(Call call) {
        Map<String, byte[]> parts = call.parts();
        return parts == null ? null : parts.get("file");
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
