/*
 * Stand-in for the cloud service's shared endpoints (see CloudServer): the app config, the
 * terminal config, task completion, feedback, the activation report and the app-data upload
 * config. Server-wide state is kept under user null, by the module names below.
 */
package stub.cloud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonApi {

    /** JSONObject answered by pimapi/getconfig.action. */
    public static final String APP_CONFIG = "appconfig";
    /** JSONObject answered by active/v1/terminalconfig. */
    public static final String TERMINAL_CONFIG = "terminalconfig";
    /** JSONObject answered by photoapi/v2/netdisk/config. */
    public static final String NETDISK_CONFIG = "netdiskconfig";
    /** JSONObject: task id to its award, {"awardtype","award"}. */
    public static final String TASKS = "tasks";
    /** Per user, Set of String: the ids of the tasks completed. */
    public static final String COMPLETED = "completed";
    /** List of JSONObject: the feedback bodies received. */
    public static final String FEEDBACK = "feedback";
    /** List of JSONObject: the activation reports received. */
    public static final String ACTIVATIONS = "activations";

    private static final Map<String, String> DEFAULTS = Map.of(
            APP_CONFIG, "{\"mobilePortalIndexUrl\":\"http://cloud.example/contact/mobile/index.shtml\"}",
            TERMINAL_CONFIG, "{\"result\":0,\"auto_config\":["
                    + "{\"module\":\"contact\",\"enable\":true,\"interval\":1440,\"network_strategy\":3},"
                    + "{\"module\":\"sms\",\"enable\":true,\"interval\":1440,\"network_strategy\":3},"
                    + "{\"module\":\"callhistory\",\"enable\":true,\"interval\":1440,\"network_strategy\":3}],"
                    + "\"boot_image\":{\"start\":\"\",\"end\":\"\",\"url\":\"\",\"network_strategy\":3},"
                    + "\"force_update\":{\"update\":false}}",
            NETDISK_CONFIG, "{\"upload_type\":2,\"keyid\":\"local\",\"key\":\"local\",\"appid\":\"local\"}",
            TASKS, "{\"5\":{\"awardtype\":1,\"award\":\"weibo follow\"}}");

    private CommonApi() {
    }

    public static void register(CloudServer server) {
        server.route("pimapi/getconfig.action", true, call -> call.json(stored(server, APP_CONFIG)));
        server.route("active/v1/terminalconfig", false, call -> call.json(stored(server, TERMINAL_CONFIG)));
        server.route("photoapi/v2/netdisk/config", true, call -> call.json(stored(server, NETDISK_CONFIG)));
        server.route("appapi/v1/completetask", true, call -> {
            String task = String.valueOf(call.json().getInt("task_id"));
            JSONObject award = stored(server, TASKS).optJSONObject(task);
            Set<String> done = server.state(call.user(), COMPLETED, HashSet::new);
            if (award == null) {
                call.json(new JSONObject().put("result", -1).put("error", "no task " + task));
            } else if (!done.add(task)) {
                call.json(new JSONObject().put("result", 1).put("error", "task " + task + " already completed"));
            } else {
                call.json(new JSONObject(award.toString()).put("result", 0));
            }
        });
        server.route("smsapi/feedback/api/submit", false, call -> {
            server.<List<JSONObject>>state(null, FEEDBACK, ArrayList::new).add(call.json());
            call.json(new JSONObject().put("result", 1));
        });
        server.route("report/activate.action", false, call -> {
            server.<List<JSONObject>>state(null, ACTIVATIONS, ArrayList::new).add(call.json());
            call.reply(200, new byte[0], null);
        });
    }

    /** The server-wide JSONObject kept as module (one of the above), first made from its default. */
    public static JSONObject stored(CloudServer server, String module) {
        return server.state(null, module, () -> {
            try {
                return new JSONObject(DEFAULTS.get(module));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
