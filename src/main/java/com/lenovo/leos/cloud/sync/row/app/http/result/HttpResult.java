package com.lenovo.leos.cloud.sync.row.app.http.result;

import org.json.JSONObject;

/**
 * Answer of the app cloud API: result 0 is success; the app also uses 1 (error), 2 (no local
 * space), 3 (network), 401 (unauthorized), 500 (server) and 501 (no cloud space).
 */
public class HttpResult {
    private int result = 1;
    private String error;
    private int count;

    /**
     * Reads "result", "error" and, for counting requests, "count".
     */
    public HttpResult parse(JSONObject json) throws Exception {
        result = json.getInt("result");
        error = json.optString("error", null);
        count = json.optInt("count");
        return this;
    }

    public static boolean isSuccessful(HttpResult result) {
        return result != null && result.getResult() == 0;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getCount() {
        return count;
    }
}
