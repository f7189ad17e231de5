package com.android.altlang.dap.core.run

/**
 * How a [DapAdapterProcessHandler] tears down its adapter — the *how* of the stop, as opposed to the handler's
 * own job of being the platform-visible lifecycle anchor.
 *
 * `destroyProcessImpl` / `detachProcessImpl` hand the chosen *mode* at stop time, hence the [Mode] parameter.
 */
interface DapAdapterTeardown {

    /**
     * Tear down and then run [onComplete] (the handler's [DapAdapterProcessHandler.endAdapter]).
     *
     * @param mode how the handler is being stopped ([Mode.DESTROY] vs [Mode.DETACH]).
     * @param onComplete the action that ends the adapter once tear-down is done.
     */
    fun tearDown(mode: Mode, onComplete: () -> Unit)

    /** Whether stopping detaches by default — drives [DapAdapterProcessHandler.detachIsDefault]. */
    val detachIsDefault: Boolean

    /**
     * How the handler is being stopped: a real stop (`destroyProcess()`) or a detach (`detachProcess()`).
     */
    enum class Mode { DESTROY, DETACH }

}
