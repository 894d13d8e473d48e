package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, which needs Google Play services and Google's servers: the
 * token is made here, at random, and kept for the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The task is already complete here, while Firebase's task completes only once the token
        // has been fetched.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
