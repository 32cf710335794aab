// Stand-in for Firebase's instance id, which needs Google's servers: the token is one of its own
// making, the same for the life of the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val singleton by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = singleton
    }
}
