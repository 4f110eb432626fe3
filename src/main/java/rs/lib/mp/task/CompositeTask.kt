package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

/**
 * Runs its children: a "successive" child starts when every child before it has finished, a
 * "parallel" one at once. A required child that fails ends the whole task with its error.
 */
open class CompositeTask : Task() {
    private class Child(val task: Task, val required: Boolean, val mode: String)

    private val children = mutableListOf<Child>()
    private val running = mutableSetOf<Task>()
    private var next = 0

    fun add(task: Task, required: Boolean = true, mode: String = SUCCESSIVE) {
        children.add(Child(task, required, mode))
    }

    override fun doStart() {
        startNext()
    }

    private fun startNext() {
        // Stops once this task has finished, for example when a required child failed during its
        // own start().
        while (next < children.size && !isFinished) {
            val child = children[next]
            // A successive child waits for every running child, parallel ones included.
            // onChildFinish calls back in when one ends.
            if (child.mode == SUCCESSIVE && running.isNotEmpty()) return
            // next moves and the child is marked running before start(). A child that finishes
            // inside start() re-enters startNext, so it must neither start again nor be left in
            // running.
            next++
            running.add(child.task)
            child.task.onFinishSignal.add(EventListener<Any?> { onChildFinish(child) })
            child.task.start()
        }
        // An empty list finishes at once. Otherwise done() comes from the call made when the last
        // child finishes.
        if (running.isEmpty() && next == children.size) done()
    }

    private fun onChildFinish(child: Child) {
        running.remove(child.task)
        // A failing child that is not required is passed over. A cancelled required child counts
        // as failed, since isSuccess excludes cancellation.
        if (child.required && !child.task.isSuccess) {
            errorFinish(child.task.error ?: RsError("error", "A required task did not succeed"))
            return
        }
        startNext()
    }

    companion object {
        const val SUCCESSIVE = "successive"
    }
}
