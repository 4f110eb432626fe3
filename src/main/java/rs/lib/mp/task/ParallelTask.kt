package rs.lib.mp.task

/** A CompositeTask whose children all start at once. */
class ParallelTask : CompositeTask() {
    /**
     * Every child is required, and any mode other than SUCCESSIVE starts at once.
     */
    fun add(task: Task) = add(task, true, "parallel")
}
