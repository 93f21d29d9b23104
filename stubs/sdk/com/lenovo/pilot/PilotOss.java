/*
 * Stand-in for the object storage SDK's client (com.lenovo.pilot.PilotOss): it stores objects
 * for real, as files under <java.io.tmpdir>/pilot-oss/<user>/<workspace>/<bucket>/.
 */
package com.lenovo.pilot;

import java.io.File;
import java.util.UUID;

public class PilotOss {

    private File userDir;

    PilotOss() {
    }

    /**
     * Logs in with a sign-in token "st~<serial>~<realm>~<userName>"; the user it names owns the
     * objects. The developer keys are not checked.
     */
    public void loginByLenovoST(String appId, String developerKid, String developerKey, String regionId, String st,
            String appSpecShape, String workspace) throws PilotException {
        String[] parts = st == null ? new String[0] : st.split("~", 4);
        if (parts.length != 4 || !"st".equals(parts[0]) || parts[3].isEmpty()) {
            throw new PilotException(401, "not a sign-in token");
        }
        File root = new File(System.getProperty("java.io.tmpdir"), "pilot-oss");
        userDir = new File(new File(root, parts[3]), workspace);
    }

    /** An object in bucket named objectName, or a new unique name when null; options: none here. */
    public PilotOssObjectBase createObject(String bucket, String objectName, Object options) throws PilotException {
        if (userDir == null) {
            throw new PilotException(401, "not logged in");
        }
        String name = objectName != null ? objectName : UUID.randomUUID().toString();
        return new PilotOssObjectBase(new File(new File(userDir, bucket), name));
    }
}
