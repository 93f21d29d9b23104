package com.lenovo.leos.cloud.sync.row;

import android.content.Context;

import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudServer;

/**
 * The cloud stand-in for tests: started once, emptied for each test, the app pointed at it.
 */
public final class TestCloud {

    private TestCloud() {
    }

    /** The stand-in, holding nothing yet, with the app's setting pointing at it. */
    public static CloudServer start() throws Exception {
        CloudServer server = CloudServer.start();
        server.reset();
        return server;
    }

    /** start(), with userName signed in on the device through the sign-in stand-in's store. */
    public static CloudServer signIn(String userName) throws Exception {
        CloudServer server = start();
        RuntimeEnvironment.getApplication().getSharedPreferences(LocalUserStore.PREFS, Context.MODE_PRIVATE)
                .edit().putString(LocalUserStore.KEY_USER_NAME, userName).commit();
        return server;
    }
}
