package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapExecutionPlatform

enum class DapDetachPolicy {
    KILL,
    LEAVE_RUNNING,
    SUSPEND;

    companion object {
        /**
         * A launched debuggee is killed on detach; an attached process is left running.
         */
        fun defaultFor(kind: DapRequestKind): DapDetachPolicy =
            when (kind) {
                DapRequestKind.LAUNCH -> KILL
                DapRequestKind.ATTACH -> LEAVE_RUNNING
            }

        // On a device platform the remote process is left running; otherwise the request kind's
        // default from [defaultFor] applies.
        fun defaultFor(kind: DapRequestKind, platform: DapExecutionPlatform): DapDetachPolicy =
            if (platform is DapExecutionPlatform.Device) LEAVE_RUNNING else defaultFor(kind)
    }
}
